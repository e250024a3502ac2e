/*
 * Builds a dialog fragment whose arguments hold a title and up to three optional dates as epoch
 * milliseconds, and onCreateView reads them back to seed a DatePicker and a TimePicker. The caller
 * creates it with newInstance, registers a listener with setOnDateTimeSetListener, then shows it.
 * Set combines both pickers into one Date for the listener, Clear only signals the listener, and
 * both then dismiss. The listener lives in a plain field rather than the arguments, so a fragment
 * recreated by the system has none and its buttons only close the dialog.
 */
package com.melsalin.zala.helpers;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.melsalin.zala.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog with a date picker and a time picker. Set hands the picked moment to the listener, Clear
 * tells it to drop the date. Started through SimpleDateTimePicker.
 */
public class DateTimePicker extends DialogFragment {

    private static final String TAG = DateTimePicker.class.getSimpleName();
    private static final String ARG_TITLE = "title";
    /**
     * A missing key, not a sentinel value, stands for a null date, so onCreateView tests with
     * containsKey before reading the long.
     */
    private static final String ARG_INIT_DATE = "initDate";
    private static final String ARG_MIN_DATE = "minDate";
    private static final String ARG_SELECTED_DATE = "selectedDate";

    /**
     * DateTimeSet receives the picked moment with seconds and milliseconds zeroed, and
     * ClearDateTime carries no value.
     */
    public interface OnDateTimeSetListener {
        void DateTimeSet(Date date);

        void ClearDateTime();
    }

    /**
     * May be null, either because it was never set or because the fragment was recreated, so both
     * click handlers check it before calling.
     */
    private OnDateTimeSetListener mOnDateTimeSetListener;

    /**
     * The pickers open on selectedDate, or on initDate when nothing is selected yet; days before
     * minDate cannot be picked. Any date may be null.
     */
    public static DateTimePicker newInstance(CharSequence title, Date initDate, Date minDate, Date selectedDate) {
        DateTimePicker picker = new DateTimePicker();
        Bundle args = new Bundle();
        args.putCharSequence(ARG_TITLE, title);
        // Null dates are left out of the bundle instead of being stored as 0, which keeps a date
        // of 0 ms distinct from no date.
        if (initDate != null) {
            args.putLong(ARG_INIT_DATE, initDate.getTime());
        }
        if (minDate != null) {
            args.putLong(ARG_MIN_DATE, minDate.getTime());
        }
        if (selectedDate != null) {
            args.putLong(ARG_SELECTED_DATE, selectedDate.getTime());
        }
        picker.setArguments(args);
        return picker;
    }

    public void setOnDateTimeSetListener(OnDateTimeSetListener listener) {
        mOnDateTimeSetListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // getDialog() is null when the fragment is embedded as a plain view instead of shown as a
        // dialog, and then no title is set.
        if (getDialog() != null) {
            getDialog().setTitle(args.getCharSequence(ARG_TITLE));
        }
        View view = inflater.inflate(R.layout.date_time_picker_dialog, container, false);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_time_picker_date);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.date_time_picker_time);

        // Defaults to now in the device's zone, so with neither a selected nor an initial date the
        // pickers open on the current day, hour and minute.
        Calendar start = Calendar.getInstance();
        // The selected date wins over the initial one, so reopening shows the earlier choice
        // rather than the default.
        if (args.containsKey(ARG_SELECTED_DATE)) {
            start.setTimeInMillis(args.getLong(ARG_SELECTED_DATE));
        } else if (args.containsKey(ARG_INIT_DATE)) {
            start.setTimeInMillis(args.getLong(ARG_INIT_DATE));
        }
        // Only the date picker is limited, so on the minDate day itself any hour can still be
        // chosen, including times before minDate.
        if (args.containsKey(ARG_MIN_DATE)) {
            datePicker.setMinDate(args.getLong(ARG_MIN_DATE));
        }
        // Calendar.MONTH is zero-based just like DatePicker's month, so the value is passed
        // unchanged, and null means no change listener.
        datePicker.init(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), null);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        timePicker.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(start.get(Calendar.MINUTE));

        Button set = (Button) view.findViewById(R.id.date_time_picker_set);
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar picked = Calendar.getInstance();
                picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                // set(...) does not touch milliseconds, which getInstance() filled from the clock,
                // so they are cleared to make 15:30 come out as exactly 15:30:00.000.
                picked.set(Calendar.MILLISECOND, 0);
                if (mOnDateTimeSetListener != null) {
                    mOnDateTimeSetListener.DateTimeSet(picked.getTime());
                }
                dismiss();
            }
        });
        Button clear = (Button) view.findViewById(R.id.date_time_picker_clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnDateTimeSetListener != null) {
                    mOnDateTimeSetListener.ClearDateTime();
                }
                dismiss();
            }
        });
        return view;
    }

    /**
     * Closes the dialog if it is showing.
     */
    public void destroy() {
        // isAdded skips a picker that was never shown or is already gone, and
        // dismissAllowingStateLoss still works after the activity has saved its state.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
