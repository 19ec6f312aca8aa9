/*
 * Single activity that hosts every screen in R.id.container and owns the navigation bar, which
 * fragments set up through the title and button accessors. On creation it opens the first screen
 * according to the stored account and starts an update check. The back key goes to a double-press
 * exit when the back stack is empty, and otherwise to the fragment last passed to
 * setSelectedFragment.
 */
package com.daldavel.oil.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.daldavel.apponly_lib.APOUpdate;
import com.daldavel.oil.R;
import com.daldavel.oil.View.BackHandledFragment;
import com.daldavel.oil.View.BackHandledInterface;
import com.daldavel.oil.View.CarListFragment;
import com.daldavel.oil.View.FirstUseFragment;
import com.daldavel.oil.View.OilListFragment;
import com.daldavel.oil.util.OilDataStore;

public class MainActivity extends FragmentActivity implements
        BackHandledInterface {
    public static final String LAST_SELECTED_CAR_ID = "last_selected_car_id";
    public static final String TAG = "Oil_Android";

    private long mExitTime;

    private BackHandledFragment mBackHandledFragment;
    private TextView mTitleView;
    private ImageButton mBtnLeft;
    private ImageButton mBtnRight;

    private OilDataStore mOilDataStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come before initFragment, which reads the account from the store.
        mOilDataStore = OilDataStore
                .getInstance(getApplicationContext());
        initActionBar();
        initFragment();

        // 检测更新
        new APOUpdate(this).runUpdate();
    }

    private void initActionBar() {
        // Fragments fetch these views through the accessors below and replace their images and
        // listeners whenever they are shown.
        mTitleView = (TextView) findViewById(R.id.txt_title);

        mBtnLeft = (ImageButton) findViewById(R.id.btn_left);
        mBtnRight = (ImageButton) findViewById(R.id.btn_right);
    }

    public void setNavigatTitle(String title) {
        mTitleView.setText(title);
    }

    public ImageButton getNavigatLeftButton() {
        return mBtnLeft;
    }

    public ImageButton getNavigatRightButton() {
        return mBtnRight;
    }

    /**
     * 初始化Fragment
     *
     */
    private void initFragment() {
        String user = mOilDataStore.getUser();
        // 第一次使用
        if (user == null || mOilDataStore.isRestore()) {
            mOilDataStore.setIsRestore(false);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, FirstUseFragment.newInstance())
                    .commit();
        } else {
            int fav = mOilDataStore.getFavorCarIndex();
            // An index of zero or more selects that car and opens its oil list; a negative index
            // means no favorite, so the car list opens.
            if (fav >= 0) {
                mOilDataStore.setCurrentCarByIndex(fav);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, OilListFragment.newInstance())
                        .commit();
            } else {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, CarListFragment.newInstance())
                        .commit();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
                // Two presses within 2000 ms exit: a press at t stores t, then a press at t+1500
                // finishes, while one at t+2500 shows the toast again. mExitTime starts at 0, so
                // the first press always shows the toast.
                if ((System.currentTimeMillis() - mExitTime) > 2000) {
                    Toast.makeText(this, "再按一次返回键关闭程序", Toast.LENGTH_SHORT)
                            .show();
                    mExitTime = System.currentTimeMillis();
                } else {
                    finish();
                }
                return true;
            }

            // Reached only when the back stack has entries. If the fragment returns true this
            // method returns false without calling super; otherwise super's default back handling
            // runs.
            if (mBackHandledFragment == null
                    || !mBackHandledFragment.onBackPressed()) {
            } else {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setSelectedFragment(BackHandledFragment selectedFragment) {
        mBackHandledFragment = selectedFragment;
    }

}
