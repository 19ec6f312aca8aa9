/*
 * Drives the record screens of one stored car and checks the list rows, the form's derived fields
 * and the records the store ends up with. The list holds three fixed rows, with the car's row at
 * position 1, then one row per record from position 3, newest first. The store's own list is kept
 * in odometer order, lowest first.
 */
package com.daldavel.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.Spinner;

import com.daldavel.oil.View.AddOilFragment;
import com.daldavel.oil.View.OilListFragment;
import com.daldavel.oil.entity.OilEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The record list, and adding or editing a record. */
public class RecordJobsTest extends AppTest {

    private List<OilEntity> records() {
        return store().getCurCarEntity().carDataEntity.oilData;
    }

    @Test
    public void recordListShowsNewestFirstWithFiguresBetweenFullTanksAndDeletes() throws Exception {
        startOnRecords("京A00001", THREE_TANKS);
        assertTrue(screen() instanceof OilListFragment);
        assertEquals(6, list().getCount());
        assertEquals("车型未设置 车牌号: 京A00001 ", row(1));
        // The newest full tank has no later fill to measure against, so its figures are dashes.
        assertEquals("28 2014/03 里程: 2000公里 加油: 240.0元 --升/百公里 --元/公里 ", row(3));
        // Figures use the next full tank's litres over the distance to it: 30 L over 2000 − 1500 =
        // 500 km gives 6.00 per 100 km. At this record's own 320 / 40 = 8.00 per litre, that is
        // 0.48 per km.
        assertEquals("18 2014/03 里程: 1500公里 加油: 320.0元 6.00升/百公里 0.48元/公里 ", row(4));
        // Likewise 40 L over 500 km gives 8.00 per 100 km, and at 300 / 40 = 7.50 per litre that
        // is 0.60 per km. The day shown is DAY0, the 8th.
        assertEquals("08 2014/03 里程: 1000公里 加油: 300.0元 8.00升/百公里 0.60元/公里 ", row(5));

        tapRow(4);
        assertTrue(screen() instanceof AddOilFragment);
        assertEquals("1500", text(R.id.txtOdometer));
        click(R.id.btn_left);

        longPress(4, 1);
        clickText("确定删除？");
        assertEquals(5, list().getCount());
        // With the 1500 record gone, the next fill's 30 L now spans 1000 km, giving 3.00 per 100
        // km. At 7.50 per litre that is about 0.225 per km, shown as 0.22.
        assertEquals("08 2014/03 里程: 1000公里 加油: 300.0元 3.00升/百公里 0.22元/公里 ", row(4));
        // The total distance is now 2000 − 1000.
        assertEquals(1000, store().getCurCarEntity().summaryEntity.totalOdometer);
        assertEquals(View.GONE, activity.findViewById(R.id.noDataDesc).getVisibility());
    }

    @Test
    public void editOnTheCarRowDoesNothing() throws Exception {
        startOnRecords("京A00001", THREE_TANKS);
        // Menu item 0 on the car's own row leaves the list as it was.
        longPress(1, 0);
        assertTrue(screen() instanceof OilListFragment);
        assertEquals(6, list().getCount());
    }

    @Test
    public void emptyRecordListShowsTheHint() {
        startOnRecords("京A00001");
        // Three fixed rows and no records.
        assertEquals(3, list().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDataDesc).getVisibility());
    }

    @Test
    public void addRecordChecksItsFieldsAndKeepsOdometerOrder() {
        startOnRecords("京A00001", THREE_TANKS);
        click(R.id.btn_right);
        assertEquals("添加记录", title());
        // The unit price comes from the last record: 240 / 30.
        assertEquals("8.00", text(R.id.txtUnitPrice));

        click(R.id.txtDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Months count from 0 here, so 2 is March, which the field shows as 3.
        picker.updateDate(2014, 2, 13);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2014-3-13", text(R.id.txtDate));

        click(R.id.btn_right);
        assertEquals("请输入正确的里程表读数", ShadowToast.getTextOfLatestToast());
        type(R.id.txtOdometer, "1200");
        click(R.id.btn_right);
        assertEquals("请输入正确金额", ShadowToast.getTextOfLatestToast());

        // Unit price and quantity give the total.
        activity.findViewById(R.id.txtQuantity).requestFocus();
        type(R.id.txtQuantity, "10");
        // 10 L at 8.00 per litre.
        assertEquals("80.00", text(R.id.txtTotalPrice));
        // A new total with the quantity fixed gives the unit price.
        activity.findViewById(R.id.txtTotalPrice).requestFocus();
        type(R.id.txtTotalPrice, "75");
        // 75 spread over 10 L.
        assertEquals("7.50", text(R.id.txtUnitPrice));

        ((Spinner) activity.findViewById(R.id.spnOilType)).setSelection(2);
        activity.findViewById(R.id.radioNotfull).performClick();
        type(R.id.txtStation, "中石化");
        click(R.id.btn_right);
        assertTrue(screen() instanceof OilListFragment);
        assertEquals(4, records().size());
        // 1200 lies between 1000 and 1500, so the new record lands second in the odometer-ordered
        // list.
        OilEntity added = records().get(1);
        assertEquals(1200, added.kilometer);
        assertEquals(2, added.oilType);
        assertEquals(75f, added.totalPrice, 0.001);
        assertEquals(false, added.isFull);
        assertEquals("中石化", added.station);
        // The 13th is five days after DAY0; only whole days are compared.
        assertEquals(DAY0 / 86400 + 5, added.date / 86400);
    }

    @Test
    public void addRecordRefusesAMissingQuantity() {
        startOnRecords("京A00001");
        click(R.id.btn_right);
        type(R.id.txtOdometer, "1200");
        type(R.id.txtTotalPrice, "75");
        click(R.id.btn_right);
        // A total alone is refused when the quantity is missing.
        assertEquals("请输入正确的加油量", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editRecordMovesItByOdometerAndCancelAsks() {
        startOnRecords("京A00001", THREE_TANKS);
        tapRow(5);
        type(R.id.txtOdometer, "2500");
        click(R.id.btn_left);
        assertEquals("放弃已输入的内容吗？", dialogMessage());
        // The negative button keeps the edit, which the save then stores.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(R.id.btn_right);
        // Moved from 1000 to 2500 km, the record goes last and keeps its money.
        assertEquals(1500, records().get(0).kilometer);
        assertEquals(2500, records().get(2).kilometer);
        assertEquals(300f, records().get(2).totalPrice, 0.001);
    }
}
