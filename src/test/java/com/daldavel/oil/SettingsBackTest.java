package com.daldavel.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.daldavel.oil.View.AddOilFragment;
import com.daldavel.oil.View.CarListFragment;
import com.daldavel.oil.View.SettingsFragment;
import com.daldavel.oil.View.WebFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings on this phone, and the Back key. */
public class SettingsBackTest extends AppTest {

    private void startOnSettings() {
        store().setUser(user);
        store().setPwd("old");
        start();
        click(R.id.btn_left);
        assertTrue(screen() instanceof SettingsFragment);
    }

    private WebView openCreatePasswordPage() {
        click(R.id.buttonCreatePwd);
        assertTrue(screen() instanceof WebFragment);
        WebView web = (WebView) screen().getView().findViewById(R.id.webView);
        assertEquals("http://app-host.example/mobi/safe?user=" + user.replace("@", "%40"), shadowOf(web).getLastLoadedUrl());
        return web;
    }

    @Test
    public void settingsCheckTheEmailAndStoreANewPassword() {
        startOnSettings();
        assertEquals(user, text(R.id.etEmail));
        assertEquals("old", text(R.id.etPwd));

        click(R.id.buttonForgetPwd);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvForgetPwd).getVisibility());

        type(R.id.etEmail, "not-an-email");
        click(R.id.btn_right);
        assertEquals("请输入正确的电子邮件地址", dialogMessage());

        WebView web = openCreatePasswordPage();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app-host.example/mobi/safe?newpwd=n%40w1&x=1");
        idle();
        assertEquals("n@w1", store().getPwd());
        assertTrue(screen() instanceof SettingsFragment);
        assertEquals("n@w1", text(R.id.etPwd));

        type(R.id.etEmail, user);
        type(R.id.etPwd, "second");
        click(R.id.btn_left);
        assertEquals("放弃已输入的内容吗？", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(R.id.btn_right);
        assertEquals("second", store().getPwd());
        assertEquals(user, store().getUser());
        assertTrue(screen() instanceof CarListFragment);
    }

    @Test
    public void backTwiceWithinTwoSecondsClosesTheFirstScreen() {
        start();
        back();
        assertEquals("再按一次返回键关闭程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackInThePageThenLeavesIt() {
        startOnSettings();
        WebView web = openCreatePasswordPage();
        // The WebView shadow keeps no history of its own: the pages' loads are played here.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app-host.example/mobi/help");
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        back();
        assertTrue(screen() instanceof WebFragment);
        assertEquals("http://app-host.example/mobi/safe?user=" + user.replace("@", "%40"), web.getUrl());
        back();
        assertTrue(screen() instanceof SettingsFragment);
    }

    @Test
    public void backAsksOnAChangedRecordFormAndSettings() {
        startOnRecords("京A00001");
        click(R.id.btn_right);
        type(R.id.txtOdometer, "1200");
        back();
        assertEquals("放弃已输入的内容吗？", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(screen() instanceof AddOilFragment);

        click(R.id.btn_left);
        click(R.id.btn_left);
        type(R.id.etPwd, "changed");
        back();
        assertTrue(screen() instanceof SettingsFragment);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
