/*
 * Holds the settings for a DateTimePicker dialog and shows it later. make only stores the title,
 * initial date, minimum date, selected due date, listener and FragmentManager. show then builds
 * the dialog, attaches the listener and displays it under the tag "fragDateTime". destroy may be
 * called at any time and acts only once show has created the dialog.
 */
package com.melsalin.zala.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.Date;

public class SimpleDateTimePicker {

    private FragmentManager mFragmentManager;
    private CharSequence mDialogTitle;
    private Date mInitDate;
    private Date mSelectedDueDate;
    private Date mMinDate;
    private DateTimePicker.OnDateTimeSetListener mOnDateTimeSetListener;
    /**
     * Null until show runs, which is why destroy checks it first.
     */
    DateTimePicker mDateTimePicker;

    private SimpleDateTimePicker(CharSequence dialogTitle, Date initDate, DateTimePicker.OnDateTimeSetListener callback, FragmentManager fm, Date mSelectedDueDate, Date mMinDate) {

        FragmentTransaction ft = fm.beginTransaction();
        // This is the same tag that show uses, so it finds an earlier dialog from this helper.
        Fragment prev = fm.findFragmentByTag("fragDateTime");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        this.mDialogTitle = dialogTitle;
        this.mInitDate = initDate;
        this.mOnDateTimeSetListener = callback;
        this.mFragmentManager = fm;
        this.mSelectedDueDate = mSelectedDueDate;
        this.mMinDate = mMinDate;
    }

    public static SimpleDateTimePicker make(CharSequence dialogTitle, Date initDate, DateTimePicker.OnDateTimeSetListener callback, FragmentManager fm, Date mSelectedDueDate, Date mMinDate) {
        return new SimpleDateTimePicker(dialogTitle, initDate, callback, fm, mSelectedDueDate, mMinDate);
    }

    public void show() {
        // newInstance takes the minimum date before the selected due date, the reverse of make's
        // parameter order.
        mDateTimePicker = DateTimePicker.newInstance(this.mDialogTitle, this.mInitDate, this.mMinDate, this.mSelectedDueDate);
        mDateTimePicker.setOnDateTimeSetListener(mOnDateTimeSetListener);
        mDateTimePicker.show(this.mFragmentManager, "fragDateTime");
    }

    public void destroy() {
        // Any exception from tearing down the dialog is printed and swallowed, so destroy never
        // throws.
        try {
            if (mDateTimePicker != null)
                mDateTimePicker.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
