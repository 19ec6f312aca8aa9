/*
 * Form for creating a fuel record for the current car, or for editing the record at a given index
 * in its oil data. onCreateView fills the fields from mNewOilEntity, which is built from the
 * stored record or fresh. It also links unit price, total and quantity so that typing in one of
 * them recomputes another. Saving validates the form into mNewOilEntity, then adds or updates it
 * in OilDataStore and recalculates costs. Cancelling or the back key compares the form with what
 * is stored and asks before discarding changes.
 */
package com.daldavel.oil.View;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daldavel.oil.R;
import com.daldavel.oil.activity.MainActivity;
import com.daldavel.oil.entity.CarEntity;
import com.daldavel.oil.entity.OilEntity;
import com.daldavel.oil.util.Common;
import com.daldavel.oil.util.OilDataStore;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 添加新的加油记录
 */
public class AddOilFragment extends BackHandledFragment {

	private Spinner mOilTypeCtrl;
	private EditText mOdometerCtrl;
	private RadioButton mFullCtrl;
	private RadioButton mNotFullCtrl;
	private EditText mStationCtrl;
	private EditText mCommentCtrl;
	private EditText mTotalPriceCtrl;
	private EditText mQuantityCtrl;
	private EditText mUnitPriceCtrl;
	
	/**
	 * Negative means a new record; otherwise this is an index into the current car's oilData.
	 */
	private int mRecordIndex; // 本记录在list中的索引

	private OilEntity mNewOilEntity;

	/**
	 * mCurEditText marks the field the user is typing in, so only its watcher recomputes;
	 * mLastEditText is the previous field left holding a positive number, and its value stays
	 * fixed during recomputation.
	 */
	private EditText mCurEditText;// 当前操作的文本框
	private EditText mLastEditText;// 上次改变了值的文本框

	/**
	 * Stores the record index directly on the new instance; a negative index opens a blank record.
	 */
	public static AddOilFragment newInstance(int oilIndex) {
		AddOilFragment fragment = new AddOilFragment();
		fragment.mRecordIndex = oilIndex;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_add, container,
				false);
		
		OilDataStore ods = OilDataStore.getInstance();
		// Edit mode starts from the stored record at that index, which checkChanged later compares
		// against.
		if (mRecordIndex < 0) {
			mNewOilEntity = OilEntity.newInstance();
		} else {
			CarEntity carEntity = ods.getCurCarEntity();
			OilEntity oilEntity = carEntity.carDataEntity.oilData
					.get(mRecordIndex);
			mNewOilEntity = OilEntity.newInstance(oilEntity);
		}

		final TextView txtDate = (TextView) rootView.findViewById(R.id.txtDate);
		txtDate.setText(Common.timestampToString(mNewOilEntity.date));

		Calendar c = Calendar.getInstance();
		// Dates are stored in seconds, hence the multiply by 1000L to reach milliseconds; the long
		// literal makes the product a long.
		c.setTime(new Date(mNewOilEntity.date * 1000L));

		final Dialog dialog = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker dp, int year, int month,
							int dayOfMonth) {
						// DatePicker months start at 0, so month + 1 gives the displayed month:
						// March arrives as 2 and shows as 3.
						txtDate.setText(new StringBuilder().append(year)
								.append("-").append(month + 1).append("-")
								.append(dayOfMonth));
						// Calendar.set(year, month, day) leaves the current hour and minute in
						// place, so the stored date carries the time of day at which it was
						// picked.
						Calendar c = Calendar.getInstance();
						c.set(year, month, dayOfMonth);
						mNewOilEntity.date = Common.dateToTimestamp(c.getTime());
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));

		txtDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.show();
			}
		});

		mOdometerCtrl = (EditText) rootView.findViewById(R.id.txtOdometer);
		// A zero reading leaves the field blank rather than showing 0.
		if (mNewOilEntity.kilometer > 0)
			mOdometerCtrl.setText(new StringBuilder().append(mNewOilEntity.kilometer).toString());

		mOilTypeCtrl = (Spinner) rootView.findViewById(R.id.spnOilType);

		String[] oilTypes = getResources().getStringArray(R.array.oil_type);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, oilTypes);
		mOilTypeCtrl.setAdapter(adapter);
		mOilTypeCtrl.setSelection(mNewOilEntity.oilType);

		mUnitPriceCtrl = (EditText) rootView.findViewById(R.id.txtUnitPrice);
		// Unit price is derived, not stored: a total of 300 over a quantity of 50 gives 6. A new
		// record borrows the unit price from the last entry in the car's list, if that entry has a
		// quantity.
		if (mNewOilEntity.quantity > 0)
			mUnitPriceCtrl.setText(Common.round2(mNewOilEntity.totalPrice / mNewOilEntity.quantity));
		else{
			List<OilEntity> oilData = ods.getCurCarEntity().carDataEntity.oilData;
			if (oilData.size() > 0){
				OilEntity oilEntity = oilData.get(oilData.size()-1);
				if (oilEntity.quantity > 0)
					mUnitPriceCtrl.setText(Common.round2(oilEntity.totalPrice / oilEntity.quantity));
			}
		}
		
		// Only the three amount fields get the linked listeners; odometer, station and comment do
		// not.
		addEditTextEvent(mUnitPriceCtrl);

		mTotalPriceCtrl = (EditText) rootView.findViewById(R.id.txtTotalPrice);
		if (mNewOilEntity.totalPrice > 0)
			mTotalPriceCtrl.setText(Common.round2(mNewOilEntity.totalPrice));
		addEditTextEvent(mTotalPriceCtrl);

		mQuantityCtrl = (EditText) rootView.findViewById(R.id.txtQuantity);
		if (mNewOilEntity.quantity > 0)
			mQuantityCtrl.setText(Common.round2(mNewOilEntity.quantity));
		addEditTextEvent(mQuantityCtrl);

		mFullCtrl = (RadioButton) rootView.findViewById(R.id.radioIsfull);
		mNotFullCtrl = (RadioButton) rootView.findViewById(R.id.radioNotfull);
		if (mNewOilEntity.isFull) {
			mFullCtrl.setChecked(true);
			mNotFullCtrl.setChecked(false);
		} else {
			mFullCtrl.setChecked(false);
			mNotFullCtrl.setChecked(true);
		}

		mStationCtrl = (EditText) rootView.findViewById(R.id.txtStation);
		mStationCtrl.setText(mNewOilEntity.station);

		mCommentCtrl = (EditText) rootView.findViewById(R.id.txtComment);
		mCommentCtrl.setText(mNewOilEntity.comment);

		initNavigationBar();
		
		return rootView;
	}

	/**
	 * Wires one of the three amount fields: focus tracking decides which field drives the
	 * recalculation, and the text watcher rewrites one of the other two.
	 */
	private void addEditTextEvent(final EditText et) {
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mCurEditText = et;
				} else {
					// Losing focus with a positive value marks this field as the last one filled;
					// an empty or zero field leaves mLastEditText unchanged.
					float num = getCtrlFloatValue(et);
					if (num > 0)
						mLastEditText = et;
				}
			}
		});
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Text set by code on the other fields also fires their watchers, but those fields
				// are not mCurEditText, so recomputation does not bounce between fields.
				if (mCurEditText == et) {
					float num = getCtrlFloatValue(et);
					if (num <= 0)
						return;
					// Whichever other field was filled last stays fixed, and the third is derived.
					// Example: if quantity 40 was filled last, typing a total of 280 sets the unit
					// price to 280 / 40 = 7; if unit price 7 was filled last, typing 280 sets the
					// quantity to 40.
					if (et == mTotalPriceCtrl) {
						if (mLastEditText == mQuantityCtrl) {
							float quantity = getCtrlFloatValue(mQuantityCtrl);
							if (quantity > 0)
								mUnitPriceCtrl.setText(Common.round2(num / quantity));
						} else {
							float unit = getCtrlFloatValue(mUnitPriceCtrl);
							if (unit > 0)
								mQuantityCtrl.setText(Common.round2(num / unit));
						}
					} else if (et == mQuantityCtrl) {
						if (mLastEditText == mTotalPriceCtrl) {
							float total = getCtrlFloatValue(mTotalPriceCtrl);
							if (total > 0)
								mUnitPriceCtrl.setText(Common.round2(total / num));
						} else {
							float unit = getCtrlFloatValue(mUnitPriceCtrl);
							mTotalPriceCtrl.setText(Common.round2(num * unit));
						}
					} else if (et == mUnitPriceCtrl) {
						if (mLastEditText == mQuantityCtrl) {
							float quantity = getCtrlFloatValue(mQuantityCtrl);
							mTotalPriceCtrl
									.setText(Common.round2(num * quantity));
						} else {
							float total = getCtrlFloatValue(mTotalPriceCtrl);
							mQuantityCtrl.setText(Common.round2(total / num));
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Any unparsable text, including an empty field or a lone '.', yields 0, which callers treat
	 * as no value through their > 0 checks.
	 */
	private float getCtrlFloatValue(EditText et) {
		float num = 0;
		try {
			num = Float.parseFloat(et.getText().toString());
		} catch (Exception e) {
		}
		return num;
	}

	/**
	 * Uses the same fallback for whole numbers: '12.5' does not parse and gives 0, which then
	 * fails the odometer check on save.
	 */
	private int getCtrlIntValue(EditText et) {
		int num = 0;
		try {
			num = Integer.parseInt(et.getText().toString());
		} catch (Exception e) {
		}
		return num;
	}

	// 初始化导航条
	private void initNavigationBar() {
		((MainActivity) getActivity()).setNavigatTitle("添加记录");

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
				onGoBack();
			}
		});
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSaveButtonClick();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Consumes the back key and sends it through the same unsaved-changes check as the cancel
	 * button.
	 */
	@Override
	public boolean onBackPressed() {
		onGoBack();
		return true;
	}

	/**
	 * With showNotice true, the checks run in this order: odometer from 1 to 1e9, then total and
	 * quantity above 0 up to 1e9, then a full or not-full choice. The first failure shows a toast,
	 * focuses that field where there is one, and returns false before the entity is touched. With
	 * showNotice false every check is skipped, and the parsed values, 0 for bad text, are copied
	 * in.
	 */
	private boolean setValueToNewEntity(boolean showNotice) {
		int odometer = getCtrlIntValue(mOdometerCtrl);
		if (showNotice && (odometer < 1 || odometer > 1000000000)) {
			Toast.makeText(getActivity(), "请输入正确的里程表读数", Toast.LENGTH_SHORT).show();
			mOdometerCtrl.requestFocus();
			return false;
		}
		float totalPrice = getCtrlFloatValue(mTotalPriceCtrl);
		if (showNotice && (totalPrice <= 0 || totalPrice > 1000000000)) {
			Toast.makeText(getActivity(), "请输入正确金额", Toast.LENGTH_SHORT).show();
			mTotalPriceCtrl.requestFocus();
			return false;
		}
		float quantity = getCtrlFloatValue(mQuantityCtrl);
		if (showNotice && (quantity <= 0 || quantity > 1000000000)) {
			Toast.makeText(getActivity(), "请输入正确的加油量", Toast.LENGTH_SHORT)
					.show();
			mQuantityCtrl.requestFocus();
			return false;
		}
		if (showNotice && !mFullCtrl.isChecked() && !mNotFullCtrl.isChecked()) {
			Toast.makeText(getActivity(), "请选择是否加满", Toast.LENGTH_SHORT)
					.show();
			return false;
		}

		// Date is not set here: the picker writes it.
		mNewOilEntity.oilType = mOilTypeCtrl.getSelectedItemPosition();
		mNewOilEntity.kilometer = odometer;
		mNewOilEntity.totalPrice = totalPrice;
		mNewOilEntity.quantity = quantity;
		mNewOilEntity.isFull = mFullCtrl.isChecked();
		mNewOilEntity.station = mStationCtrl.getText().toString();
		mNewOilEntity.comment = mCommentCtrl.getText().toString();
		return true;
	}

	private void onSaveButtonClick() {
		if (!setValueToNewEntity(true))
			return;
		
		OilDataStore ods = OilDataStore.getInstance();
		// Both the add and the update are followed by the store's cost recalculation.
		if (mRecordIndex < 0) {
			ods.addOilData(mNewOilEntity);
			ods.reCalcOilCost();
		} else {
			ods.updateOilData(mRecordIndex,mNewOilEntity);
			ods.reCalcOilCost();
		}
		Toast.makeText(getActivity(), R.string.save, Toast.LENGTH_LONG).show();
		getActivity().getSupportFragmentManager().popBackStack();
	}

	/**
	 * Returns true when leaving would lose something; as a side effect, it writes the form into
	 * mNewOilEntity without validation.
	 */
	private boolean checkChanged() {
		setValueToNewEntity(false);

		// For a new record, any positive number or a non-empty station or comment counts as
		// content; the oil type, date and full flag alone do not.
		if (mRecordIndex < 0) {
			// 检查是否有内容
			if (mNewOilEntity.kilometer > 0
					|| mNewOilEntity.totalPrice > 0
					|| mNewOilEntity.quantity > 0
					|| mNewOilEntity.station.length() > 0
					|| mNewOilEntity.comment.length() > 0)
				return true;
		} else {
			// 检查是否改变
			OilEntity oilEntity = OilDataStore.getInstance().getCurCarEntity().carDataEntity.oilData
					.get(mRecordIndex);
			// For an edit, every field, the date included, is compared with the stored record, and
			// the floats are compared exactly with ==.
			if (!(oilEntity.date == mNewOilEntity.date
					&& oilEntity.kilometer == mNewOilEntity.kilometer
					&& oilEntity.oilType == mNewOilEntity.oilType
					&& oilEntity.totalPrice == mNewOilEntity.totalPrice
					&& oilEntity.quantity == mNewOilEntity.quantity
					&& oilEntity.isFull == mNewOilEntity.isFull
					&& oilEntity.station.equals(mNewOilEntity.station) && oilEntity.comment
						.equals(mNewOilEntity.comment)))
				return true;
		}

		return false;
	}

	/**
	 * Pops straight back when nothing would be lost, and otherwise asks; No closes the dialog and
	 * keeps the form.
	 */
	private void onGoBack() {
		if (checkChanged()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.cancel);
			builder.setTitle(R.string.cancel_tit);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getActivity().getSupportFragmentManager()
									.popBackStack();
						}
					});
			builder.setNegativeButton(R.string.no, null);
			builder.create().show();
		} else {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}
}
