package com.daldavel.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.daldavel.oil.View.AddOilFragment;
import com.daldavel.oil.View.CarListFragment;
import com.daldavel.oil.View.FirstUseFragment;
import com.daldavel.oil.View.WebFragment;
import com.daldavel.oil.entity.CarEntity;
import com.daldavel.oil.util.OilDataStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * First use, deleting and renaming a car, upload and download, the update check and settings,
 * through the sync and update stand-in.
 */
public class SyncJobsTest extends AppTest {

    /** Uploads cars with three tanks each from another install, then starts a fresh one. */
    private void onServer(String owner, String... plates) throws Exception {
        store().setUser(owner);
        for (String plate : plates) {
            car(plate, THREE_TANKS);
            final boolean[] done = { false };
            store().syncDataWithServer(true, new OilDataStore.OnSyncDataListener() {
                @Override
                public void onFinished(String msg) {
                    done[0] = true;
                }

                @Override
                public void onFailed(String message) {
                    throw new AssertionError(message);
                }
            });
            waitUntil(() -> done[0]);
        }
        freshInstall();
    }

    /** The plates the server holds for the user, as a fresh install downloads them. */
    private List<String> serverPlates() throws Exception {
        freshInstall();
        final boolean[] done = { false };
        store().downloadAllDataFromServer(new OilDataStore.OnDownloadAllDataListener() {
            @Override
            public void onFinished() {
                done[0] = true;
            }

            @Override
            public void onFailed(String message) {
                throw new AssertionError(message);
            }
        }, user);
        waitUntil(() -> done[0]);
        List<String> plates = new ArrayList<String>();
        for (CarEntity car : store().getCarList()) {
            plates.add(car.carNumber);
        }
        return plates;
    }

    private void waitForDialog(final String message) throws Exception {
        waitUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && message.equals(dialogMessage());
        });
    }

    @Test
    public void firstUseStoresTheUserAndDownloadsTheirCars() throws Exception {
        onServer(user, "京B00001", "京B00002");
        start();
        type(R.id.editText1, "driver");
        click(R.id.buttonDownloadAlldata);
        waitForDialog("请输入正确的电子邮件地址");
        assertTrue(screen() instanceof FirstUseFragment);

        type(R.id.editText1, " " + user + " ");
        click(R.id.buttonDownloadAlldata);
        waitUntil(() -> screen() instanceof CarListFragment);
        assertEquals(user, store().getUser());
        assertEquals(2, list().getCount());
        assertTrue(row(0).contains("京B00001 行驶: 21天 花费: 560.00元 0.56元/公里 7.00升/百公里"));
    }

    @Test
    public void deletingACarTellsTheServer() throws Exception {
        onServer(user, "京B00001", "京B00002");
        serverPlates();
        store().setUser(user);
        start();
        longPress(0, 1);
        clickText("确定删除？");
        waitUntil(() -> serverPlates().size() == 1);
        assertEquals("京B00002", serverPlates().get(0));
    }

    @Test
    public void aNewPlateIsRenamedHereAndOnTheServer() throws Exception {
        onServer(user, "京B00001");
        serverPlates();
        store().setUser(user);
        start();
        longPress(0, 0);
        type(R.id.txtCarNum, "京b00009");
        click(R.id.btn_right);
        waitUntil(() -> screen() instanceof CarListFragment);
        assertTrue(row(0).contains("车牌号: 京B00009"));
        assertEquals("[京B00009]", serverPlates().toString());
    }

    @Test
    public void recordsUploadedFromOneInstallDownloadOnAnother() throws Exception {
        startOnRecords("京B00001", THREE_TANKS);
        click(R.id.btnCloud);
        clickText("上传数据");
        waitForDialog("上传成功");

        freshInstall();
        startOnRecords("京B00001");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDataDesc).getVisibility());
        click(R.id.btnCloud);
        clickText("下载数据");
        waitUntil(() -> list().getCount() == 6);
        assertEquals(View.GONE, activity.findViewById(R.id.noDataDesc).getVisibility());
        assertTrue(row(4).contains("里程: 1500公里 加油: 320.0元 6.00升/百公里"));
        tapRow(4);
        assertTrue(screen() instanceof AddOilFragment);
    }

    @Test
    public void downloadingACarTheServerLacksShowsItsMessage() throws Exception {
        startOnRecords("京B00003");
        click(R.id.btnCloud);
        clickText("下载数据");
        waitForDialog("服务器上没有这辆车的数据");
    }

    @Test
    public void updateCheckAboutAndSponsor() throws Exception {
        startOnRecords("京B00001");
        click(R.id.btnAction);
        clickText("检查升级");
        waitForDialog("已经是最新版本");

        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 0;
        click(R.id.btnAction);
        clickText("检查升级");
        waitForDialog("发现新版本 1，现在更新吗？");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://app-host.example/download/com.daldavel.oil.apk", intent.getDataString());

        click(R.id.btnAction);
        clickText("关于我们");
        assertEquals("http://fuel.vendor.example/mobi/about?user=" + user.replace("@", "%40"), loadedUrl());
        click(R.id.btn_left);
        click(R.id.btnAction);
        clickText("赞助");
        assertEquals("http://fuel.vendor.example/mobi/sponsor?user=" + user.replace("@", "%40"), loadedUrl());
    }

    private String loadedUrl() {
        assertTrue(screen() instanceof WebFragment);
        return shadowOf((WebView) screen().getView().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void aChangedEmailDownloadsThatUsersCars() throws Exception {
        String other = "other." + user;
        onServer(other, "京B00001");
        store().setUser(user);
        start();
        assertEquals(0, list().getCount());
        click(R.id.btn_left);
        type(R.id.etEmail, other);
        click(R.id.btn_right);
        waitUntil(() -> screen() instanceof CarListFragment);
        assertEquals(other, store().getUser());
        assertEquals(1, list().getCount());
        assertTrue(row(0).contains("京B00001"));
    }
}
