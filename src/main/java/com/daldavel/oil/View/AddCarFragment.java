/*
 * Screen for adding a car or editing one already in OilDataStore's car list; the index given to
 * newInstance picks the mode, and a negative index means a new car. mCarEntity holds the values
 * being edited, and mOldCarEntity holds the stored car they were read from. The name row opens
 * SelectCarFragment with mCarEntity, and the navigation bar's right and left buttons lead to
 * saving or cancelling. Saving a new car adds it to the store. Saving an edit writes a changed
 * carId and name at once, then renames the plate through the store's callback before leaving.
 */
package com.daldavel.oil.View;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.daldavel.oil.R;
import com.daldavel.oil.activity.MainActivity;
import com.daldavel.oil.entity.CarEntity;
import com.daldavel.oil.util.Common;
import com.daldavel.oil.util.OilDataStore;

import java.util.Locale;

/**
 * 添加新车
 */
public class AddCarFragment extends BackHandledFragment {
	/**
	 * Plate input; its text is read only when saving or cancelling and is not copied into
	 * mCarEntity while typing.
	 */
	private TextView mTxtNumberCtrl;

	private CarEntity mCarEntity; // 要保存的车辆信息
	/**
	 * Read from the list only in edit mode; every use of it sits in a branch for a non-negative
	 * mCarIndex.
	 */
	private CarEntity mOldCarEntity; // 原有的车辆信息
	private int mCarIndex; // 本车在list中的索引
	
	/**
	 * Stores the index directly on the instance field; a negative value opens the add mode.
	 */
	public static AddCarFragment newInstance(int carIndex) {
		AddCarFragment fragment = new AddCarFragment();
		fragment.mCarIndex = carIndex;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_new_car, container,
				false);
		// Kept across view rebuilds: when this fragment returns from the back stack its view is
		// inflated again, but this field still holds the entity being edited.
		if (mCarEntity == null)
			mCarEntity = CarEntity.newInstance();
		mTxtNumberCtrl = (TextView) rootView.findViewById(R.id.txtCarNum);

		TextView txtCarName = (TextView) rootView.findViewById(R.id.txtCarName);
		OilDataStore ods = OilDataStore.getInstance();

		// Any negative index becomes -1, so -5 and -1 both mean a new car.
		if (mCarIndex < 0) {
			mCarIndex = -1;
		} else {
			// Copies from the stored car only while carId is still 0, so a rebuilt view keeps the
			// values already in mCarEntity instead of reloading the stored ones.
			if (mCarEntity.carId == 0) {
				mOldCarEntity = ods.getCarList().get(mCarIndex);
				mCarEntity.carId = mOldCarEntity.carId;
				mCarEntity.carName = mOldCarEntity.carName;
				mCarEntity.carNumber = mOldCarEntity.carNumber;
			}
		}

		mTxtNumberCtrl.setText(mCarEntity.carNumber);
		txtCarName.setText(mCarEntity.carName);

		txtCarName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hands mCarEntity to the selection screen and keeps this fragment on the back
				// stack, so popping returns here and onCreateView runs again.
				SelectCarFragment selectView = SelectCarFragment
						.newInstance(mCarEntity);
				FragmentTransaction transaction = getActivity()
						.getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in_right,
						R.anim.slide_out_right, R.anim.slide_in_left,
						R.anim.slide_out_left);
				transaction.replace(R.id.container, selectView);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});

		initNavigationBar();
		return rootView;
	}

	// 初始化导航条
	private void initNavigationBar() {
		if (mCarIndex >= 0)
			((MainActivity) getActivity()).setNavigatTitle("爱车信息");
		else
			((MainActivity) getActivity()).setNavigatTitle("添加新车");

		ImageButton btnLeft = ((MainActivity) getActivity())
				.getNavigatLeftButton();
		ImageButton btnRight = ((MainActivity) getActivity())
				.getNavigatRightButton();

		btnLeft.setImageResource(R.drawable.btn_cancel_style);
		btnRight.setImageResource(R.drawable.btn_save_style);

		btnLeft.setVisibility(View.VISIBLE);
		btnRight.setVisibility(View.VISIBLE);

		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelButtonClick();
			}
		});
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSaveButtonClick();
			}
		});
	}

	/**
	 * Does not consume the back key, so the unsaved-changes prompt is reached only from the cancel
	 * button.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	private void onSaveButtonClick() {
		// Trims and uppercases with a fixed English locale, so ' ab123 ' becomes 'AB123' whatever
		// the device language.
		mCarEntity.carNumber = mTxtNumberCtrl.getText().toString().trim().toUpperCase(Locale.ENGLISH);
		OilDataStore ods = OilDataStore.getInstance();

		if (mCarIndex < 0) {
			// An empty or taken plate is refused. Editing refuses them only as a new plate, a taken
			// one through the store.
			if (mCarEntity.carNumber.length() < 1)
				Toast.makeText(getActivity(), "请输入正确的车牌号", Toast.LENGTH_SHORT)
						.show();
			else if (ods.isExistCarNumber(mCarEntity.carNumber)) {
				Common.showDialog(getActivity(), "账户下已经存在相同的车牌，不能重复添加");
			} else {
				ods.addNewCar(mCarEntity);
				getActivity().getSupportFragmentManager().popBackStack();
			}
		} else {
			// A changed car model is saved and copied onto the old entity first, so it stays
			// stored even if the plate step below returns early or fails.
			if (mOldCarEntity.carId != mCarEntity.carId) {
				ods.saveCarInfo(mOldCarEntity.carNumber, mCarEntity.carName, mCarEntity.carId);
				mOldCarEntity.carName = mCarEntity.carName;
				mOldCarEntity.carId = mCarEntity.carId;
			}
			// Plates differing only in case, such as 'ab123' and 'AB123', count as unchanged and
			// lead straight back.
			if (!mOldCarEntity.carNumber.equalsIgnoreCase(mCarEntity.carNumber)) {
				if (mCarEntity.carNumber.length() < 1) {
					Toast.makeText(getActivity(), "请输入正确的车牌号", Toast.LENGTH_SHORT).show();
					return;
				}
				OilDataStore.OnUpdateCarNumberListener listener = new OilDataStore.OnUpdateCarNumberListener() {
					private void saveCarNumber() {
						mOldCarEntity.carNumber = mCarEntity.carNumber;
						// 返回
						goBack();
					}
					
					@Override
					public void onFinished() {
						saveCarNumber();
					}

					@Override
					public void onFailed(String msg) {
						// A plate already here is refused before the old one changes: the car keeps
						// it and the screen stays. A later failure keeps the plate changed here.
						if (ods.isExistCarNumber(mOldCarEntity.carNumber))
							Common.showDialog(getActivity(), msg);
						else
							saveCarNumber();
					}
				};
				ods.updateCarNumber(mOldCarEntity.carNumber, mCarEntity.carNumber, listener);
			} else {// 返回
				getActivity().getSupportFragmentManager().popBackStack();
			}
		}


	}

	private void onCancelButtonClick() {

		// Normalized the same way as in saving, so the comparison below matches what a save would
		// store.
		String txtNumber = mTxtNumberCtrl.getText().toString().trim().toUpperCase(Locale.ENGLISH);

		// A new car with no plate and no name leaves silently, and so does an edited car whose
		// model and plate are unchanged; everything else asks first.
		if (mCarIndex < 0) {
			if ((txtNumber == null || txtNumber.length() < 1)
					&& (mCarEntity.carName == null || mCarEntity.carName.length() < 1)) {
				// 返回
				getActivity().getSupportFragmentManager().popBackStack();
				return;
			}
		} else {
			if (mOldCarEntity.carId == mCarEntity.carId && mOldCarEntity.carNumber.equalsIgnoreCase(txtNumber)) {
				// 返回
				getActivity().getSupportFragmentManager().popBackStack();
				return;
			}
		}

		// Confirmation dialog: Yes pops the back stack, while No, with its null listener, only
		// closes the dialog and keeps the form.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.cancel);
		builder.setTitle(R.string.cancel_tit);
		// 添加yes button
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 返回
						getActivity().getSupportFragmentManager()
								.popBackStack();
					}
				});
		// 添加no button
		builder.setNegativeButton(R.string.no, null);
		// 创建一个带以上两个按钮的dialog并显示
		builder.create().show();
	}
}
