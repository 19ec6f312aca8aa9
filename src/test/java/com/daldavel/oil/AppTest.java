/*
 * Base for the app's end-to-end tests. Before each test it makes sure one server process is
 * running for the whole JVM, forgets the store and database singletons, and deletes the database,
 * so every test starts like a new install. Helpers fill the store the way the app does or write an
 * old-format database, start MainActivity, and drive it with taps, typing and the Back key. After
 * each step they run the main looper, so the screens settle before assertions read rows, texts and
 * dialogs.
 */
package com.daldavel.oil;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldavel.oil.activity.MainActivity;
import com.daldavel.oil.entity.CarEntity;
import com.daldavel.oil.entity.OilEntity;
import com.daldavel.oil.util.DBHelper;
import com.daldavel.oil.util.OilDataStore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * Runs the app as its launcher starts it, with the sync and update stand-in (stubs/) as the HTTP
 * proxy, so the app's own URLs reach it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** A user of this test alone, since the stand-in keeps its data for the whole run. */
    protected final String user = "u" + System.nanoTime() + "@example.com";
    /** 2014-03-08 12:00 UTC, in seconds. */
    protected static final int DAY0 = 1394280000;
    /** Three full tanks: day, km, litres, money, full (1). */
    protected static final float[][] THREE_TANKS = { { 0, 1000, 40, 300, 1 }, { 10, 1500, 40, 320, 1 }, { 20, 2000, 30, 240, 1 } };
    /**
     * Set by start(); null until a test calls it.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * With both singletons dropped and oil.db deleted, the next store() call builds them afresh on
     * an empty database.
     */
    @Before
    public void freshInstall() throws Exception {
        startStub();
        restartProcess();
        RuntimeEnvironment.getApplication().deleteDatabase("oil.db");
    }

    /** As after the app's process ended: the singletons go, the database stays. */
    protected static void restartProcess() throws Exception {
        // Nulls the private static caches through reflection, as a new process would start with
        // them empty. The database file stays, so data written earlier is found again.
        setStatic(OilDataStore.class, "mInstance");
        setStatic(DBHelper.class, "mInstance");
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs once per JVM: the proxy port property doubles as the sign that the server is already
     * up. synchronized stops two callers from starting two servers.
     */
    private static synchronized void startStub() throws Exception {
        if (System.getProperty("http.proxyPort") != null) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Launches the server's single source file with the same java the tests run on. Error
        // output is merged into stdout so one reader sees every line.
        final Process stub = new ProcessBuilder(java, "stubs/SyncServer.java", "0", "1").redirectErrorStream(true).start();
        // The server process ends with the test JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        String line = out.readLine();
        // Skips earlier output until the line announcing the port. The port is that line's last
        // word, so "listening on 53117" gives 53117.
        while (!line.startsWith("listening on ")) {
            line = out.readLine();
        }
        // These proxy properties apply to the whole JVM.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ') + 1));
    }

    protected OilDataStore store() {
        return OilDataStore.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Adds a car with these records (day, km, litres, money, full) as the app stores them. */
    protected void car(String plate, float[]... records) {
        store().addNewCar(CarEntity.newInstance(plate));
        // The new car is last in the list; making it current sends the records below to it.
        store().setCurrentCarByIndex(store().getCarList().size() - 1);
        for (float[] record : records) {
            OilEntity oil = OilEntity.newInstance();
            // Day offsets count whole days from DAY0: day 10 of THREE_TANKS is 1394280000 + 864000
            // = 1395144000.
            oil.date = DAY0 + (int) record[0] * 86400;
            oil.kilometer = (int) record[1];
            oil.quantity = record[2];
            oil.totalPrice = record[3];
            oil.isFull = record[4] == 1;
            store().addOilData(oil);
        }
        // Recalculated once after the last record, so the figures cover all of them.
        store().reCalcOilCost();
    }

    /** The old app's database: tbl_oil(key, val) with this user, password "old" and data. */
    protected void oldVersion(String dataKey, String data) {
        // Written directly with SQLite, bypassing DBHelper, so the file has only the old table.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("oil.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table tbl_oil (key text, val text)");
        String sql = "insert into tbl_oil values (?, ?)";
        db.execSQL(sql, new Object[] { "user", user });
        db.execSQL(sql, new Object[] { "pwd", "old" });
        db.execSQL(sql, new Object[] { dataKey, data });
        // Version 1 is below DBHelper's version 2. DBHelper.restoreDB therefore reports the file
        // as still to be moved over, and opening it through the helper runs onUpgrade, which adds
        // the new tables.
        db.setVersion(1);
        db.close();
    }

    protected MainActivity start() {
        // setup() runs create, start and resume; idle() then runs whatever those posted to the
        // main looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run until the condition holds, e.g. while a request is answered. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds. Between checks it sleeps 20 ms and runs the main looper, so
        // work posted there gets handled.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected String title() {
        return text(R.id.txt_title);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String dialogMessage() {
        // String.valueOf turns a dialog without a message into the text "null" rather than
        // throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Starts on the records of a stored user's only car, its favourite. */
    protected void startOnRecords(String plate, float[]... records) {
        store().setUser(user);
        car(plate, records);
        store().setFavorCarIndex(0);
        start();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps the view showing this text, e.g. a button of an action sheet. */
    protected void clickText(String text) {
        // Searches from the window's decor view, so it also finds views added over the content,
        // such as an action sheet.
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // Buttons are TextViews, so they match too. isShown skips views hidden by themselves or by
        // a parent, and the first match in depth-first order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Sets the text directly, without focus or a keyboard; text watchers on the field still run.
     */
    protected void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected ListView list() {
        return (ListView) screen().getView().findViewById(R.id.list_view);
    }

    /** The row's text views, as the list shows them. */
    protected String row(int position) {
        StringBuilder text = new StringBuilder();
        // Builds a fresh row view from the adapter with no view to reuse, so the row need not be
        // on screen.
        collect(list().getAdapter().getView(position, null, list()), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            // Each text is followed by one space, which is why the expected rows end with a space.
            text.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** A long press on the row, then the context menu's item (0 edit, 1 delete). */
    protected void longPress(int position, int menuItem) throws Exception {
        // performLongPress is not public, so it is called through reflection with the row's view,
        // its position, and the position again as the id.
        Method press = AbsListView.class.getDeclaredMethod("performLongPress", View.class, int.class, long.class);
        press.setAccessible(true);
        press.invoke(list(), list().getAdapter().getView(position, null, list()), position, (long) position);
        idle();
        // Treats the latest alert dialog as the menu and picks the item by its position.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItem);
        idle();
    }

    protected void back() {
        // Sends both halves of the key press, as a real Back key does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    protected void tapRow(int position) {
        // No view is passed and the id equals the position, so the list's listeners must go by
        // position.
        list().performItemClick(null, position, position);
        idle();
    }
}
