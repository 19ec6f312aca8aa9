/*
 * Drives the car screens through MainActivity, with cars put straight into the store, then checks
 * what the lists show and what the store holds. The model page is played by handing the web view
 * client a URL whose query carries the model's name and id.
 */
package com.daldavel.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.daldavel.oil.View.AddCarFragment;
import com.daldavel.oil.View.CarListFragment;
import com.daldavel.oil.View.OilListFragment;
import com.daldavel.oil.View.SelectCarFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The car list, adding and editing a car, picking its model. */
public class CarJobsTest extends AppTest {

    @Test
    public void carListShowsEachCarsFiguresOpensAndDeletes() throws Exception {
        store().setUser(user);
        car("京A00001", THREE_TANKS);
        car("京A00002");
        start();
        // Traced from THREE_TANKS: days 0 to 20 count as 21. Money after the first full tank, 320
        // + 240 = 560, over 2000 − 1000 = 1000 km gives 0.56 per km. Litres 40 + 30 = 70 over
        // those 1000 km give 7.00 per 100 km.
        assertEquals("车型未设置 车牌号: 京A00001 行驶: 21天 花费: 560.00元 0.56元/公里 7.00升/百公里 ", row(0));
        // A car without records shows zeros and dashes in place of its figures.
        assertEquals("车型未设置 车牌号: 京A00002 行驶: 0天 花费: 0元 --元/公里 --升/百公里 ", row(1));

        tapRow(1);
        assertTrue(screen() instanceof OilListFragment);
        // Opening a car also makes it the favourite.
        assertEquals("京A00002", store().getCurCarEntity().carNumber);
        assertEquals(1, store().getFavorCarIndex());

        click(R.id.btn_left);
        // Back on the car list, menu item 1 deletes the second car and then the first, each
        // confirmed on the action sheet.
        longPress(1, 1);
        clickText("确定删除？");
        longPress(0, 1);
        clickText("确定删除？");
        assertEquals(0, list().getCount());
        assertEquals(0, store().getCarList().size());
        // With no cars left, the hint shows.
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.noDataDesc).getVisibility());
    }

    @Test
    public void addCarTrimsAndUpperCasesThePlateAndRefusesEmptyOrTaken() {
        store().setUser(user);
        start();
        click(R.id.btn_right);
        assertEquals("添加新车", title());
        click(R.id.btn_right);
        // Saving with an empty plate only warns; the screen stays.
        assertEquals("请输入正确的车牌号", ShadowToast.getTextOfLatestToast());

        // Surrounding spaces are dropped and letters upper-cased before saving.
        type(R.id.txtCarNum, " jb123 ");
        click(R.id.btn_right);
        assertTrue(screen() instanceof CarListFragment);
        assertTrue(row(0).contains("车牌号: JB123"));

        click(R.id.btn_right);
        type(R.id.txtCarNum, "JB123");
        click(R.id.btn_right);
        assertEquals("账户下已经存在相同的车牌，不能重复添加", dialogMessage());

        click(R.id.btn_left);
        assertEquals("放弃已输入的内容吗？", dialogMessage());
        // The positive button drops the input and returns to the list, which still has one car.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list().getCount());
    }

    @Test
    public void editCarRefusesAnEmptyPlateOrOneAnotherCarHas() throws Exception {
        store().setUser(user);
        car("沪C11111");
        car("沪C22222", THREE_TANKS);
        start();
        // Menu item 0 edits the first car.
        longPress(0, 0);
        type(R.id.txtCarNum, " ");
        click(R.id.btn_right);
        assertEquals("请输入正确的车牌号", ShadowToast.getTextOfLatestToast());
        assertEquals("爱车信息", title());

        type(R.id.txtCarNum, "沪C22222");
        click(R.id.btn_right);
        assertEquals("账户下已经存在相同的车牌，不能重复添加", dialogMessage());
        assertEquals("爱车信息", title());

        click(R.id.btn_left);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Cancelling left both cars as they were, figures included.
        assertEquals("车型未设置 车牌号: 沪C11111 行驶: 0天 花费: 0元 --元/公里 --升/百公里 ", row(0));
        assertEquals("车型未设置 车牌号: 沪C22222 行驶: 21天 花费: 560.00元 0.56元/公里 7.00升/百公里 ", row(1));
    }

    /** Plays the car-model page choosing this model. */
    private void pickModel(String encodedName, int id) {
        click(R.id.txtCarName);
        assertTrue(screen() instanceof SelectCarFragment);
        WebView web = (WebView) screen().getView().findViewById(R.id.webView);
        assertEquals("http://fuel.vendor.example/mobi/selectcar/", shadowOf(web).getLastLoadedUrl());
        // A URL with mycar and carid parameters ends the pick. The name arrives percent-encoded,
        // with + for a space, and the car-name field shows it decoded.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://fuel.vendor.example/mobi/selectcar/?mycar=" + encodedName + "&carid=" + id);
        idle();
        assertTrue(screen() instanceof AddCarFragment);
    }

    @Test
    public void pickedModelGoesIntoTheNewCar() {
        store().setUser(user);
        start();
        click(R.id.btn_right);
        type(R.id.txtCarNum, "JB123");
        pickModel("%E5%A4%A7%E4%BC%97+%E6%9C%97%E9%80%B8", 42);
        assertEquals("大众 朗逸", text(R.id.txtCarName));
        assertEquals("JB123", text(R.id.txtCarNum));
    }

    @Test
    public void editCarSavesTheNewModelAgainAndAgainAndAsksBeforeDroppingIt() {
        startOnRecords("京A00001", THREE_TANKS);
        // Two rounds, so the second pick must replace the first on a car already saved.
        for (int id : new int[] { 11, 12 }) {
            tapRow(1);
            assertEquals("爱车信息", title());
            pickModel("%E6%8D%B7%E8%BE%BE" + id, id);
            click(R.id.btn_left);
            assertEquals("放弃已输入的内容吗？", dialogMessage());
            // The negative button keeps editing, so the save that follows still has the picked
            // model.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            click(R.id.btn_right);
            assertEquals(id, store().getCarList().get(0).carId);
            assertTrue(screen() instanceof OilListFragment);
            // The car row now starts with the picked model's name.
            assertEquals("捷达" + id + " 车牌号: 京A00001 ", row(1));
            assertEquals(6, list().getCount());
        }
    }
}
