package com.daldavel.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldavel.oil.View.CarListFragment;
import com.daldavel.oil.View.FirstUseFragment;
import com.daldavel.oil.View.OilListFragment;
import com.daldavel.oil.entity.CarEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screen MainActivity starts on. The README's start command runs this test. */
public class StartTest extends AppTest {

    private void show() {
        System.out.println("标题: " + title() + "  界面: " + screen().getClass().getSimpleName());
    }

    @Test
    public void startsWithFirstUseWhenNoUserIsStored() throws Exception {
        start();
        show();
        assertTrue(screen() instanceof FirstUseFragment);
        assertEquals("欢迎使用", title());
        // The update check ran quietly: the stand-in's newest version is the installed one.
        Thread.sleep(500);
        idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startsWithTheFavouriteCarsRecords() {
        store().setUser(user);
        store().addNewCar(CarEntity.newInstance("京A00001"));
        store().addNewCar(CarEntity.newInstance("京A00002"));
        store().setFavorCarIndex(1);
        start();
        show();
        assertTrue(screen() instanceof OilListFragment);
        assertEquals("京A00002", store().getCurCarEntity().carNumber);
    }

    @Test
    public void startsWithTheCarListWithoutAFavourite() {
        store().setUser(user);
        store().addNewCar(CarEntity.newInstance("京A00001"));
        start();
        show();
        assertTrue(screen() instanceof CarListFragment);
        assertEquals("爱车列表", title());
    }
}
