/*
 * Builds its view in code from the theme's ActionSheet attributes and lays it over the activity's
 * content view. show() copies the builder's settings into the new fragment's fields. A tap on any
 * button reports it and removes the sheet. A tap on the dimmed area removes it as a cancel, but
 * only when the builder allowed that. Every removal calls onDismiss; for a non-cancel button this
 * comes after onOtherButtonClick.
 */
package com.daldavel.oil.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.daldavel.oil.R;

/**
 * A list of buttons over a dimmed screen, shown from the bottom: the other buttons, then cancel.
 * Its look comes from the activity's theme (R.styleable.ActionSheet), so callers apply
 * R.style.ActionSheetStyleIOS7 first. getTag() gives the tag the builder set.
 */
public class ActionSheet extends Fragment implements View.OnClickListener
{
	/**
	 * Tag of the cancel button. The other buttons carry their position in the titles array, from 0
	 * upward, so they never share this value.
	 */
	private static final int CANCEL_INDEX = -1;

	/**
	 * Builder.show() sets these before the fragment is added, and onCreateView reads them.
	 */
	private String mCancelButtonTitle;
	private String[] mOtherButtonTitles;
	private boolean mCancelableOnTouchOutside;
	private ActionSheetListener mListener;

	public interface ActionSheetListener
	{
		void onDismiss(ActionSheet actionSheet, boolean isCancel);
		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(fragmentManager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Values come from the activity's theme. A theme without these attributes gives null
		// drawables, and the sizes fall back to the defaults passed below.
		Context context = getActivity();
		TypedArray a = context.obtainStyledAttributes(R.styleable.ActionSheet);

		FrameLayout root = new FrameLayout(context);
		// Alpha 136 of 255, about half, dims what lies beneath.
		root.setBackgroundColor(Color.argb(136, 0, 0, 0));
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCancelableOnTouchOutside) {
					dismiss(true);
				}
			}
		});

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		// Without this, a tap on the panel's padding or gaps would reach the root's listener and
		// close the sheet as if the user had tapped outside.
		panel.setClickable(true);
		panel.setBackgroundDrawable(a.getDrawable(R.styleable.ActionSheet_actionSheetBackground));
		int padding = a.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetPadding, 0);
		panel.setPadding(padding, padding, padding, padding);

		// Each other button stands alone, spaced apart, on the single-button background.
		int spacing = a.getDimensionPixelSize(R.styleable.ActionSheet_otherButtonSpacing, 0);
		// Only the first button gets no top margin: three titles give 0, spacing, spacing. An
		// empty array leaves only the cancel button.
		for (int i = 0; i < mOtherButtonTitles.length; i++) {
			Button button = createButton(a, mOtherButtonTitles[i], i,
					R.styleable.ActionSheet_otherButtonSingleBackground, R.styleable.ActionSheet_otherButtonTextColor);
			addButton(panel, button, i > 0 ? spacing : 0);
		}
		Button cancel = createButton(a, mCancelButtonTitle, CANCEL_INDEX,
				R.styleable.ActionSheet_cancelButtonBackground, R.styleable.ActionSheet_cancelButtonTextColor);
		addButton(panel, cancel, a.getDimensionPixelSize(R.styleable.ActionSheet_cancelButtonMarginTop, 0));
		// Recycled only after the last read, since createButton reads from it too.
		a.recycle();

		root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		return root;
	}

	private Button createButton(TypedArray a, String title, int index, int background, int textColor) {
		Button button = new Button(getActivity());
		button.setText(title);
		button.setTag(index);
		button.setBackgroundDrawable(a.getDrawable(background));
		button.setTextColor(a.getColor(textColor, Color.BLACK));
		// Size in pixels from the theme, or else the button's own default size, which is already
		// in pixels.
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.ActionSheet_actionSheetTextSize, button.getTextSize()));
		button.setOnClickListener(this);
		return button;
	}

	private void addButton(LinearLayout panel, Button button, int marginTop) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = marginTop;
		panel.addView(button, params);
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		if (index != CANCEL_INDEX && mListener != null) {
			mListener.onOtherButtonClick(this, index);
		}
		// Any button closes the sheet, but only the cancel button counts as a cancel.
		dismiss(index == CANCEL_INDEX);
	}

	private void dismiss(boolean isCancel) {
		// The commit only queues the removal, so onDismiss runs before the sheet has actually left
		// the screen.
		getFragmentManager().beginTransaction().remove(this).commit();
		if (mListener != null) {
			mListener.onDismiss(this, isCancel);
		}
	}

	public static class Builder
	{
		private final FragmentManager mFragmentManager;
		private String mCancelButtonTitle;
		/**
		 * Empty rather than null, so a sheet without other titles builds just its cancel button.
		 */
		private String[] mOtherButtonTitles = new String[0];
		private boolean mCancelableOnTouchOutside = true;
		private ActionSheetListener mListener;
		private String mTag;

		private Builder(FragmentManager fragmentManager) {
			mFragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			mCancelButtonTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			mOtherButtonTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			mCancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mListener = listener;
			return this;
		}

		public Builder setTag(String tag) {
			mTag = tag;
			return this;
		}

		/**
		 * Adds the sheet over android.R.id.content under mTag, so getTag() and findFragmentByTag
		 * can find it. The commit runs later, so the sheet's view exists only once the main thread
		 * has carried out the transaction.
		 */
		public ActionSheet show() {
			ActionSheet sheet = new ActionSheet();
			sheet.mCancelButtonTitle = mCancelButtonTitle;
			sheet.mOtherButtonTitles = mOtherButtonTitles;
			sheet.mCancelableOnTouchOutside = mCancelableOnTouchOutside;
			sheet.mListener = mListener;
			mFragmentManager.beginTransaction().add(android.R.id.content, sheet, mTag).commit();
			return sheet;
		}
	}
}
