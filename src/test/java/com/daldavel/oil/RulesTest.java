package com.daldavel.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.daldavel.oil.entity.CarEntity;
import com.daldavel.oil.entity.OilEntity;

import org.junit.Test;

import java.util.List;

/** The rules the screens rest on: fuel use between full tanks, the summary, odometer order. */
public class RulesTest extends AppTest {

    private static final String NOT_FULL_BETWEEN = "0,1000,40,0,300,1\n" + 5 * 86400 + ",1200,20,0,160,0\n" + 10 * 86400 + ",1500,25,0,200,1\n";

    private void assertFuelUse(float[] perRecord, float avgOilCost, float costPerKm) {
        store().setCurrentCarByIndex(0);
        CarEntity car = store().getCurCarEntity();
        for (int i = 0; i < perRecord.length; i++) {
            assertEquals(perRecord[i], car.carDataEntity.oilData.get(i).oilCost, 0.001);
        }
        assertEquals(11, car.summaryEntity.dateCount);
        assertEquals(500, car.summaryEntity.totalOdometer);
        assertEquals(avgOilCost, car.summaryEntity.avgOilCost, 0.001);
        assertEquals(costPerKm, car.summaryEntity.avgPriceAvgOdometer, 0.001);
    }

    @Test
    public void fuelAddedAfterAFullTankCountsForItsInterval() {
        car("京A00001", new float[] { 0, 1000, 40, 300, 1 }, new float[] { 5, 1200, 20, 160, 0 }, new float[] { 10, 1500, 25, 200, 1 });
        // 45 litres over 500 km; the first tank is not counted.
        assertFuelUse(new float[] { 9, 9, 0 }, 9, 0.72f);
    }

    @Test
    public void theOtherRuleCountsTheFirstFullTankInstead() {
        oldVersion("data1", NOT_FULL_BETWEEN);
        // 60 litres over 500 km; the last tank is not counted.
        assertFuelUse(new float[] { 12, 12, 0 }, 12, 0.92f);
    }

    @Test
    public void noSummaryWithoutTwoRecordsOrWithoutDistance() {
        car("京A00001", new float[] { 0, 1000, 40, 300, 1 });
        car("京A00002", new float[] { 0, 1000, 40, 300, 1 }, new float[] { 3, 1000, 40, 300, 1 });
        for (CarEntity car : store().getCarList()) {
            assertNull(car.summaryEntity);
        }
    }

    @Test
    public void carListShowsYearsMonthsAndTenThousands() {
        store().setUser(user);
        car("京A00001", new float[] { 0, 1000, 40, 300, 1 }, new float[] { 399, 21000, 1500, 12345, 1 });
        start();
        assertEquals("车型未设置 车牌号: 京A00001 行驶: 1年1个月零5天 花费: 1.23万元 0.62元/公里 7.50升/百公里 ", row(0));
    }

    @Test
    public void recordsStayInOdometerOrder() {
        car("京A00001", THREE_TANKS);
        OilEntity same = OilEntity.newInstance();
        same.kilometer = 1500;
        assertEquals(2, store().addOilData(same));
        OilEntity first = OilEntity.newInstance();
        first.kilometer = 500;
        assertEquals(0, store().addOilData(first));

        OilEntity edited = OilEntity.newInstance(first);
        edited.station = "中石油";
        assertEquals(0, store().updateOilData(0, edited));
        edited = OilEntity.newInstance(first);
        edited.kilometer = 3000;
        assertEquals(4, store().updateOilData(0, edited));
        assertEquals(-1, store().updateOilData(9, edited));

        List<OilEntity> records = store().getCurCarEntity().carDataEntity.oilData;
        int[] expected = { 1000, 1500, 1500, 2000, 3000 };
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], records.get(i).kilometer);
        }
        assertEquals("中石油", records.get(4).station);
    }
}
