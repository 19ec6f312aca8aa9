package com.daldavel.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.daldavel.oil.View.CarListFragment;
import com.daldavel.oil.View.FirstUseFragment;
import com.daldavel.oil.entity.OilEntity;

import org.junit.Test;

import java.util.List;

/** The upgrade from the old version, and the old line format it reads. */
public class UpgradeTest extends AppTest {

    private List<OilEntity> oldRecords(String data) {
        oldVersion("data", data);
        store().setCurrentCarByIndex(0);
        return store().getCurCarEntity().carDataEntity.oilData;
    }

    @Test
    public void oldDatabaseBecomesOneCarOnceAndFirstUseShows() throws Exception {
        oldVersion("data", DAY0 + ",1000,40,1,300,1\n" + (DAY0 + 864000) + ",1500,40,0,320,1\n");
        start();
        assertTrue(screen() instanceof FirstUseFragment);
        assertEquals(user, text(R.id.editText1));
        assertEquals(user, store().getUser());
        assertEquals("old", store().getPwd());
        assertEquals(1, store().getCarList().size());
        assertEquals("", store().getCarList().get(0).carNumber);
        store().setCurrentCarByIndex(0);
        assertEquals(2, store().getCurCarEntity().carDataEntity.oilData.size());
        assertEquals(1, store().getCurCarEntity().carDataEntity.oilData.get(0).oilType);

        // The next start finds the data moved and no old version left.
        restartProcess();
        start();
        assertTrue(screen() instanceof CarListFragment);
        assertEquals(1, store().getCarList().size());
    }

    @Test
    public void oldLinesSkipCommentsAndShortLinesUnescapeTextAndSortByOdometer() {
        List<OilEntity> records = oldRecords("# saved by the old app\n"
                + (DAY0 + 864000) + ",1500,40.5,0,320.5,0\n"
                + DAY0 + ",1000,40,1,300,1,Sinopec <8> Shell,early<E>late\n"
                + "1,2,3\n");
        assertEquals(2, records.size());
        OilEntity first = records.get(0);
        assertEquals(1000, first.kilometer);
        assertEquals(DAY0, first.date);
        assertEquals("Sinopec & Shell", first.station);
        assertEquals("early\nlate", first.comment);
        assertTrue(first.isFull);
        OilEntity second = records.get(1);
        assertEquals(40.5f, second.quantity, 0.001);
        assertEquals(320.5f, second.totalPrice, 0.001);
        assertEquals(false, second.isFull);
        assertEquals("", second.station);
    }

    @Test
    public void aBrokenOldLineLosesTheRecordsButKeepsTheCar() {
        assertEquals(0, oldRecords(DAY0 + ",1000,40,1,300,1\nx,1500,40,0,320,1\n").size());
    }
}
