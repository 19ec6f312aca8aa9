/*
 * Shows the stored cars as a list and routes from it to the other screens: a tap opens that car's
 * oil records, a long press opens an edit/delete menu, and the two navigation bar buttons open
 * settings or the add-car form. onCreateView loads the car list from OilDataStore, hands the same
 * List to CarAdapter and sets up the listeners. Each later screen replaces this one on the back
 * stack, so coming back rebuilds the view and reloads the list. The long-pressed row index is kept
 * in mSelectedItemIndex and carried through the context menu into the delete confirmation sheet,
 * whose callback removes the car from the store and from the shown list.
 */
package com.daldavel.oil.View;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.daldavel.oil.R;
import com.daldavel.oil.activity.MainActivity;
import com.daldavel.oil.entity.CarEntity;
import com.daldavel.oil.util.ActionSheet;
import com.daldavel.oil.util.Common;
import com.daldavel.oil.util.OilDataStore;

import java.util.List;

public class CarListFragment extends BackHandledFragment implements ActionSheet.ActionSheetListener{

	/**
	 * Shared by reference with mAdapter, so removing an entry here and then calling
	 * notifyDataSetChanged updates the rows; list positions equal indexes in this list.
	 */
	private List<CarEntity>mCarList;
	private CarAdapter mAdapter;
	private TextView mNoDataTextView;
	
	final private int MENU_EDIT = 1;
	final private int MENU_DEL = 2;
	/**
	 * Position of the last long-pressed row, -1 until one happens; read by the Edit item and later
	 * by the delete confirmation, so it must still point at the same car when the sheet is
	 * answered.
	 */
	private int mSelectedItemIndex = -1;
			
	public CarListFragment(){
		super();	
	}
	
    public static CarListFragment newInstance() {
       return new CarListFragment();
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// Runs on every view creation, including a return from a screen pushed above this one, so
		// the favor car index is reset to -1 whenever the list is shown and is set again only by a
		// tap.
		OilDataStore ods = OilDataStore.getInstance(getActivity().getApplicationContext());
		ods.setFavorCarIndex(-1);
		
		mCarList = ods.getCarList();
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(
				R.layout.fragment_car_list, container, false);
		final ListView listView = (ListView) rootView.findViewById(R.id.list_view);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The ListView has no header rows, so the tapped position is used directly as the
				// car's index in the store; the no-argument getInstance is reached only after the
				// context form above has run.
				OilDataStore.getInstance().setCurrentCarByIndex(position);
				ods.setFavorCarIndex(position);
				
				OilListFragment oilView = OilListFragment.newInstance();
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left);
		        transaction.replace(R.id.container, oilView);
		        // On the back stack, Back pops the oil list and recreates this fragment's view,
		        // running onCreateView again.
		        transaction.addToBackStack(null);
		        transaction.commit();
		        
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				mSelectedItemIndex = position;
				// Registering here hooks the list to this fragment's onCreateContextMenu;
				// returning false leaves the long press unconsumed, so the ListView goes on to
				// open that menu for the row.
				registerForContextMenu(listView);
				return false;
			}
		});
		
		initNavigationBar();
		
		mAdapter = new CarAdapter(getActivity(), mCarList);
		listView.setAdapter(mAdapter);
		mNoDataTextView = (TextView) rootView.findViewById(R.id.noDataDesc);
		
		checkNoData();
		return rootView;
	}

	/**
	 * Called after the first load and after each delete, so the hint appears as soon as the last
	 * car is removed.
	 */
	private void checkNoData()
	{
		if (mCarList.size() < 1){
			mNoDataTextView.setVisibility(View.VISIBLE);
		}else{
			mNoDataTextView.setVisibility(View.GONE);
		}
	}

	private void initNavigationBar()
	{
    	((MainActivity)getActivity()).setNavigatTitle("爱车列表");
    	
		// These buttons belong to MainActivity and are shared by screens, so each screen sets
		// their image, visibility and listener again; FirstUseFragment hides them.
		ImageButton btnLeft = ((MainActivity)getActivity()).getNavigatLeftButton();
		ImageButton btnRight = ((MainActivity)getActivity()).getNavigatRightButton();
		
    	btnLeft.setImageResource(R.drawable.btn_setting_style);
    	btnRight.setImageResource(R.drawable.btn_add_style);
    	
    	btnLeft.setVisibility(View.VISIBLE);
    	btnRight.setVisibility(View.VISIBLE);

    	
    	btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left);
		        transaction.replace(R.id.container, SettingsFragment.newInstance());
		        transaction.addToBackStack(null);
		        transaction.commit();
			}
		});
    	
    	btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left);
		        // Passes -1 rather than a car index, unlike the Edit menu item, which passes the
		        // long-pressed position.
		        transaction.replace(R.id.container, AddCarFragment.newInstance(-1));
		        transaction.addToBackStack(null);
		        transaction.commit();
			}
		});
	}
	
	public void onResume()
	{
		super.onResume();
    }

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
	    menu.setHeaderTitle("操作");
		// The ids MENU_EDIT and MENU_DEL are what onContextItemSelected switches on.
		menu.add(Menu.NONE, MENU_EDIT, 0, "编辑");
		menu.add(Menu.NONE, MENU_DEL, 0, "删除");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		if (mSelectedItemIndex < 0 && mSelectedItemIndex > mCarList.size())
			return true;
		switch (item.getItemId()) {
			case MENU_EDIT:
			{	
				AddCarFragment carView = AddCarFragment.newInstance(mSelectedItemIndex);
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left);
				transaction.replace(R.id.container, carView);
				transaction.addToBackStack(null);
				transaction.commit();
			}
				break;
			case MENU_DEL:
			{
				// The activity theme is set before the builder is created, so the sheet built from
				// this activity can use that style.
				getActivity().setTheme(R.style.ActionSheetStyleIOS7);
				// Nothing is deleted here; the tag "delete_item" and this fragment as listener
				// route the answer to onOtherButtonClick, and touches outside the sheet do not
				// dismiss it.
				ActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
		                  .setCancelButtonTitle("取消")
		                  .setOtherButtonTitles("确定删除？")
		                  .setCancelableOnTouchOutside(false)
		                  .setListener(this)
		                  .setTag("delete_item")
		                  .show();

				
			}
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Renders one row per car, keeping an ItemHolder as the row view's tag so the findViewById
	 * lookups run only when a row is first inflated and recycled rows reuse them.
	 */
	private class CarAdapter extends BaseAdapter
	{
		private List<CarEntity> carList;
		private LayoutInflater li;
		
		public CarAdapter(Context context, List<CarEntity> carList)
		{
		    super();
		    this.carList = carList;
		    li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	
		public int getCount() {
		    return carList.size();
		}
	
		public Object getItem(int position) {
		    return null;
		}
	
		public long getItemId(int position) {
		    return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			ItemHolder theHolder;
			if (v == null)
			{
				v = li.inflate(R.layout.car_list_item, null);
			
				theHolder = new ItemHolder();
				theHolder.txtCarName = (TextView)v.findViewById(R.id.txtCarName);
				theHolder.txtCarNum = (TextView)v.findViewById(R.id.txtCarNumber);
				
				theHolder.oilCost = (TextView)v.findViewById(R.id.oilCost);
				theHolder.moneyCost = (TextView)v.findViewById(R.id.moneyCost);
				theHolder.totalDays = (TextView)v.findViewById(R.id.totalDays);
				theHolder.totalMoney = (TextView)v.findViewById(R.id.totalMoney);
			
				v.setTag(theHolder);
			}
			else
				theHolder = (ItemHolder)v.getTag();
		
			CarEntity car = carList.get(position);
			theHolder.txtCarName.setText((car.carName == null || car.carName.length() < 1) ? "车型未设置" : car.carName);
			theHolder.txtCarNum.setText((car.carNumber == null || car.carNumber.length() < 1) ? "车牌号未设置" : "车牌号: " + car.carNumber);
			
			// A car without a summary shows zero days and zero money, and "--" for both
			// per-distance costs.
			if (car.summaryEntity == null){
				String strTotalDays = "行驶: " + "<font color=\"#000000\">" + 0 + "</font>" + "天";
				theHolder.totalDays.setText(Html.fromHtml(strTotalDays));
				
				String strTotalMoney = "花费: " + "<font color=\"#000000\">" + 0 + "</font>" + "元";
				theHolder.totalMoney.setText(Html.fromHtml(strTotalMoney));
				
				String strMoneyCost = "<font color=\"#e66700\">" + "--" + "</font>" + "元/公里";
				theHolder.moneyCost.setText(Html.fromHtml(strMoneyCost));
				
				String strOilCost = "<font color=\"#e66700\">" + "--" + "</font>" + "升/百公里";
				theHolder.oilCost.setText(Html.fromHtml(strOilCost));
			}
			else{
				// Splits the day count with 365-day years and 30-day months: 400 days gives 1 year
				// with 35 left, then 1 month and 5 days, shown as 1年1个月零5天; 29 days gives only
				// 29天.
				int year = car.summaryEntity.dateCount / 365;
				int day = car.summaryEntity.dateCount % 365;
				int month = day / 30;
				day = day % 30;
				String strTotalDays = "行驶: " + (year > 0 ? year + "年" : "") + (month > 0 ? month + "个月零" : "") + day + "天";
				theHolder.totalDays.setText(strTotalDays);
				
				// Totals of 10000 or more are shown in units of ten thousand: 25000 becomes round2
				// of 2.5 with 万元, while 9800 keeps 元.
				String strMoney = car.summaryEntity.totalPrice >= 10000.0f ? Common.round2(car.summaryEntity.totalPrice / 10000.0f) + "万元"
																			: Common.round2(car.summaryEntity.totalPrice) + "元";
				String strTotalMoney = "花费: " + strMoney;
				theHolder.totalMoney.setText(Html.fromHtml(strTotalMoney));
				
				String strMoneyCost = "<font color=\"#e66700\">" + Common.round2(car.summaryEntity.avgPriceAvgOdometer) + "</font>" + "元/公里";
				theHolder.moneyCost.setText(Html.fromHtml(strMoneyCost));
				
				String strOilCost = "<font color=\"#4aa500\">" + Common.round2(car.summaryEntity.avgOilCost) + "</font>" + "升/百公里";
				theHolder.oilCost.setText(Html.fromHtml(strOilCost));
			}
			
			return v;
		}
	
		class ItemHolder
		{
			TextView txtCarName;
			TextView txtCarNum;
			
			TextView totalDays;
			TextView totalMoney;
			TextView moneyCost;
			TextView oilCost;
		}
    }

	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) 
	{
		if (actionSheet.getTag().equals("delete_item"))
		{
			// Index 0 is the sheet's only other button, the delete confirmation; the car is
			// removed from the store by its car number, then from mCarList at the same index,
			// before the adapter redraws.
			if (index == 0) //确定删除
			{
				CarEntity car = mCarList.get(mSelectedItemIndex);
				OilDataStore.getInstance().delCarByCarNumber(car.carNumber);
				mCarList.remove(mSelectedItemIndex);
				mAdapter.notifyDataSetChanged();
				
				checkNoData();
			}
		}
	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) 
	{	
		
	}

	@Override
	public boolean onBackPressed() 
	{
		// Returns false, so this fragment does not claim the back press.
		return false;
	}
}
