/*
 * Shows the fuel records of the store's current car in a list and sends each user action on it to
 * another screen or to the shared OilDataStore singleton. List positions 0 to 2 are not records,
 * and positions from 3 onward show the oilData list in reverse order. Taps, the context menu and
 * three action sheets (cloud sync, app actions, delete confirmation) end either in a fragment
 * replacement that is added to the back stack or in a store call. After a store call the adapter
 * is refreshed and the empty-state text is checked again.
 */
package com.daldavel.oil.View;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.daldavel.apponly_lib.APOUpdate;
import com.daldavel.oil.R;
import com.daldavel.oil.activity.MainActivity;
import com.daldavel.oil.entity.CarDataEntity;
import com.daldavel.oil.entity.CarEntity;
import com.daldavel.oil.util.ActionSheet;
import com.daldavel.oil.util.Common;
import com.daldavel.oil.util.OilDataStore;

public class OilListFragment extends BackHandledFragment
        implements ActionSheet.ActionSheetListener {

    public static OilListFragment newInstance() {
        return new OilListFragment();
    }

    /**
     * Replaces the container with the add/edit screen for the record at this oilData index, with
     * slide animations, and adds it to the back stack so Back returns here. The add button passes
     * -1 instead of a record index.
     */
    private void openAddOilFragment(int index) {
        AddOilFragment addView = AddOilFragment.newInstance(index);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left);
        transaction.replace(R.id.container, addView);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private OilListAdapter mAdapter;
    /**
     * Data of the current car, used by every position-to-index calculation and by checkNoData. It
     * is reassigned after a download reloads the store's data.
     */
    private CarDataEntity mCarDataEntity;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_oil_list, container, false);

        ListView listView = (ListView)rootView.findViewById(R.id.list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 and 2 ignore taps.
                if (position == 0 || position == 2) {
                    return;
                }
                // Position 1 opens the car editor for the store's current car index.
                if (position == 1) {
                    int carIndex = OilDataStore.getInstance().getCurCarIndex();
                    AddCarFragment carView = AddCarFragment.newInstance(carIndex);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left);
                    transaction.replace(R.id.container, carView);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    // Rows from position 3 show oilData backwards. With 5 records, position 3 maps
                    // to index 5-0-1 = 4 and position 7 maps to index 5-4-1 = 0.
                    int index = mCarDataEntity.oilData.size() - (position -3) - 1;
                    openAddOilFragment(index);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Saves the pressed position for onContextItemSelected and for the delete that
                // follows its confirmation. Returning false leaves the long press unconsumed, so
                // the list can go on to show the context menu.
                mSelectedItemIndex = position;
                registerForContextMenu(listView);
                return false;
            }
        });

        // Offers upload and download; the chosen button reaches onOtherButtonClick under the tag
        // "for_button_cloud".
        ImageButton btnCloud = (ImageButton)rootView.findViewById(R.id.btnCloud);
        btnCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setTheme(R.style.ActionSheetStyleIOS7);
                ActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("上传数据", "下载数据")
                        .setCancelableOnTouchOutside(false).setListener(OilListFragment.this)
                        .setTag("for_button_cloud").show();
            }
        });
        // Offers update check, about page and sponsor page, routed by the tag "for_button_action".
        ImageButton btnAction = (ImageButton)rootView.findViewById(R.id.btnAction);
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setTheme(R.style.ActionSheetStyleIOS7);
                ActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("检查升级", "关于我们", "赞助")
                        .setCancelableOnTouchOutside(false).setListener(OilListFragment.this)
                        .setTag("for_button_action").show();
            }
        });

        initNavigationBar();

        // The adapter and checkNoData both depend on this car entity, so it must be read before
        // either is used.
        OilDataStore ods = OilDataStore.getInstance();
        CarEntity carEntity = ods.getCurCarEntity();
        mCarDataEntity = carEntity.carDataEntity;
        mAdapter = new OilListAdapter(getActivity(), carEntity);
        listView.setAdapter(mAdapter);
        mNoDataTextView = (TextView)rootView.findViewById(R.id.noDataDesc);
        checkNoData();
        return rootView;
    }
    /**
     * Shows the no-data text only when the car has zero records. Call it after any change to
     * oilData.
     */
    private void checkNoData() {
        if (mCarDataEntity.oilData.size() < 1) {
            mNoDataTextView.setVisibility(View.VISIBLE);
        } else {
            mNoDataTextView.setVisibility(View.GONE);
        }
    }
    private TextView mNoDataTextView;
    /**
     * The navigation buttons belong to the activity and are shared by the screens, so this sets
     * their icons, visibility and listeners each time the view is created.
     */
    private void initNavigationBar() {
        ((MainActivity)getActivity()).setNavigatTitle("油耗记录");
        ImageButton btnLeft = ((MainActivity)getActivity()).getNavigatLeftButton();
        ImageButton btnRight = ((MainActivity)getActivity()).getNavigatRightButton();
        btnLeft.setImageResource(R.drawable.btn_car_style);
        btnRight.setImageResource(R.drawable.btn_add_style);
        btnLeft.setVisibility(View.VISIBLE);
        btnRight.setVisibility(View.VISIBLE);

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the back stack is empty, this screen is the root, so the car list replaces
                // it without a back-stack entry. Otherwise the back stack is popped.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() < 1) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
                    transaction.replace(R.id.container, CarListFragment.newInstance());
                    transaction.commit();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddOilFragment(-1);
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, so this fragment does not consume Back.
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Item ids shared by onCreateContextMenu and onContextItemSelected.
     */
    private final int MENU_EDIT = 1;
    private final int MENU_DEL = 2;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle("操作");
        menu.add(Menu.NONE, MENU_EDIT, 0, "编辑");
        menu.add(Menu.NONE, MENU_DEL, 0, "删除");
    }

    /**
     * Last long-pressed list position; it stays -1 until the first long press.
     */
    private int mSelectedItemIndex = -1;
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only positions 3 through size+2 are records. With 5 records that is 3 to 7, and anything
        // else, including the -1 default, is ignored.
        if (mSelectedItemIndex < 3 || mSelectedItemIndex >= mCarDataEntity.oilData.size() + 3) {
            return false;
        }
        switch (item.getItemId()) {
            case MENU_EDIT:
                int index = mCarDataEntity.oilData.size() - (mSelectedItemIndex - 3) - 1;
                openAddOilFragment(index);
                return true;
            case MENU_DEL:
                // This only asks for confirmation. The record is removed later in
                // onClickDeleteMenu, when button 0 of the "for_delete_item" sheet is pressed.
                getActivity().setTheme(R.style.ActionSheetStyleIOS7);
                ActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("确定删除？")
                        .setCancelableOnTouchOutside(true).setListener(this)
                        .setTag("for_delete_item").show();
                return true;

        }

        return true;
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }
    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // Dispatches on the tag given when each sheet was built. The index is the button's
        // position in setOtherButtonTitles, so reordering the titles there requires reordering
        // these cases.
        String tag = actionSheet.getTag();

        if (tag.equalsIgnoreCase("for_delete_item")) {
            if (index == 0) {
                onClickDeleteMenu();
            }
        } else if (tag.equalsIgnoreCase("for_button_cloud")) {
            switch (index) {
                case 0:
                    onClickUploadMenu();
                    break;
                case 1:
                    onClickDownloadMenu();
                    break;
            }
        } else if (tag.equalsIgnoreCase("for_button_action")) {

            switch (index) {
                case 0:
                    onClickCheckUpdateMenu();
                    break;
                case 1:
                    onClickAboutMenu();
                    break;
                case 2:
                    onClickPayMenu();
                    break;

            }
        }




    }
    private void onClickCheckUpdateMenu() {
        new APOUpdate(getActivity()).runUpdate(true);
    }
    private void onClickDeleteMenu() {

        OilDataStore ods = OilDataStore.getInstance();
        // Applies the same reverse mapping as the tap handler, to the position saved at the long
        // press.
        int oilIndex = mCarDataEntity.oilData.size() - (mSelectedItemIndex - 3) - 1;
        ods.deleteOilData(oilIndex);
        // The store recalculates costs before the adapter redraws, so the list shows the figures
        // that remain after the removal.
        ods.reCalcOilCost();
        mAdapter.notifyDataSetChanged();
        checkNoData();
    }
    /**
     * Uploads by passing true to syncDataWithServer. Either outcome closes the progress dialog,
     * and the message is shown only if this fragment is still visible when the listener fires.
     */
    private void onClickUploadMenu() {
        final OilProgressDialog dialog = OilProgressDialog.newInstance(getActivity(), "正在同步数据，请稍候...");
        OilDataStore.OnSyncDataListener listener = new OilDataStore.OnSyncDataListener() {
            @Override
            public void onFinished(String msg) {
                dialog.dismiss();
                if (OilListFragment.this.isVisible()) {
                    Common.showDialog(getActivity(), msg);
                }
            }

            @Override
            public void onFailed(String msg) {
                dialog.dismiss();
                if (OilListFragment.this.isVisible()) {
                    Common.showDialog(getActivity(), msg);
                }
            }
        };
        dialog.show();
        OilDataStore.getInstance().syncDataWithServer(true, listener);
    }
    /**
     * Downloads by passing false. On success it reloads the current car and re-reads
     * mCarDataEntity from the store, so the index maths and the empty check use the new data.
     * Success shows no message, and a failure message is shown only while visible.
     */
    private void onClickDownloadMenu() {
        final OilProgressDialog dialog = OilProgressDialog.newInstance(getActivity(), "数据同步进行中，请稍候...");
        OilDataStore.OnSyncDataListener listener = new OilDataStore.OnSyncDataListener() {
            @Override
            public void onFinished(String msg) {
                dialog.dismiss();
                OilDataStore.getInstance().reloadCurrentCarData();
                mCarDataEntity = OilDataStore.getInstance().getCurCarEntity().carDataEntity;
                mAdapter.notifyDataSetChanged();
                checkNoData();
            }

            @Override
            public void onFailed(String msg) {
                dialog.dismiss();
                if (isVisible()) {
                    Common.showDialog(getActivity(), msg);
                }

            }
        };
        dialog.show();
        OilDataStore.getInstance().syncDataWithServer(false, listener);
        Log.i("dev","download start");
    }
    /**
     * Opens the sponsor page in a WebFragment on the back stack, passing the store's user as a
     * query value.
     */
    private void onClickPayMenu() {

        // URI-encoding keeps characters such as & or spaces in the user name from breaking the
        // query string.
        String url = "http://fuel.vendor.example/mobi/sponsor?user=" + Uri.encode(OilDataStore.getInstance().getUser());
        WebFragment webView = WebFragment.newInstance(url);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left);
        transaction.replace(R.id.container, webView);
        transaction.addToBackStack(null);
        transaction.commit();

    }
    /**
     * Opens the about page the same way as the sponsor page.
     */
    private void onClickAboutMenu() {
        String url = "http://fuel.vendor.example/mobi/about?user=" + Uri.encode(OilDataStore.getInstance().getUser());
        WebFragment webView = WebFragment.newInstance(url);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left);
        transaction.replace(R.id.container, webView);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
