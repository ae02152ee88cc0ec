/*
 * Builds a start-time picker from hour, minute and optional AM/PM NumberPickers that offers times
 * on the hour or half hour. The private init sets the ranges for the device's 12- or 24-hour
 * setting; a public init overload or reset then loads a time, and getHourOfDay and getMinuteOfHour
 * read it back as a 24-hour hour and 0 or 30 minutes. A time given to reset is kept in Hour24 and
 * Minute and takes precedence over the scheduler's start period on later init calls. In 12-hour
 * mode a listener flips AM/PM when the hour wheel crosses between 11 and 12.
 */
package com.kh.planning;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.lang.ref.WeakReference;

public class PlanStartClockPicker extends LinearLayout {
    /**
     * NumberPicker wraps only when it holds more values than its wheel shows at once, so the 00/30
     * pair is repeated three times; every index still reads as 00 or 30, e.g. index 3 gives 30.
     */
    private static final String[] MinutePickerSource = new String[]{"00", "30", "00", "30", "00", "30"};
    private static final int AmIndex = 0;
    private static final int PmIndex = 1;
    /**
     * Static, so it is rebuilt from string resources by every instance's init and shared by all of
     * them; AmIndex and PmIndex index into it.
     */
    private static String[] AmPmPickerSource;
    private NumberPicker HourPicker;
    private NumberPicker MinutePicker;
    private NumberPicker AmPmPicker;
    private View WholeView;

    /**
     * Hour24 and Minute stay -1 until reset stores a time; once set, init(scheduler, dateType)
     * uses them instead of the scheduler.
     */
    private int Hour24 = -1;
    private int Minute = -1;

    public PlanStartClockPicker(Context ct) {
        super(ct);
        init();
    }

    public PlanStartClockPicker(Context ct, AttributeSet attrs) {
        super(ct, attrs);
        init();
    }

    public PlanStartClockPicker(Context ct, AttributeSet attrs, int style) {
        super(ct, attrs, style);
        init();
    }

    private void init() {
        AmPmPickerSource = new String[]{getResources().getString(R.string.time_am),
                                            getResources().getString(R.string.time_pm)};
        // Keeps focus away from the pickers, so their values change by scrolling rather than by
        // typing into them.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        LayoutInflater inf = LayoutInflater.from(getContext());
        WholeView = inf.inflate(R.layout.plan_start_clock_picker, null);
        addView(WholeView);

        AmPmPicker = (NumberPicker) WholeView.findViewById(R.id.plan_start_clock_pam_picker);
        AmPmPicker.setOnTouchListener(new DisableParentEventTouchListener(this));

        MinutePicker = (NumberPicker) WholeView.findViewById(R.id.plan_start_clock_minute_picker);
        MinutePicker.setOnTouchListener(new DisableParentEventTouchListener(this));
        MinutePicker.setDisplayedValues(MinutePickerSource);
        MinutePicker.setMinValue(0);
        MinutePicker.setMaxValue(MinutePickerSource.length - 1);
        MinutePicker.setWrapSelectorWheel(true);

        HourPicker = (NumberPicker) WholeView.findViewById(R.id.plan_start_clock_hour_picker);
        HourPicker.setOnTouchListener(new DisableParentEventTouchListener(this));
        boolean is24Hour = DateFormat.is24HourFormat(getContext());
        // In 24-hour mode the hour wheel runs 0 to 23 and AM/PM is hidden; otherwise it runs 1 to
        // 12 and the AM/PM picker carries the half of the day.
        if (is24Hour) {
            HourPicker.setMinValue(0);
            HourPicker.setMaxValue(23);
            AmPmPicker.setVisibility(View.GONE);

        } else {
            HourPicker.setMinValue(1);
            HourPicker.setMaxValue(12);
            AmPmPicker.setDisplayedValues(AmPmPickerSource);
            AmPmPicker.setMinValue(0);
            AmPmPicker.setMaxValue(AmPmPickerSource.length - 1);
        }
        HourPicker.setWrapSelectorWheel(true);

    }

    /**
     * Minutes are not rounded here: only exactly 30 selects 30, so 45 shows 00.
     */
    public void init(int hourOfDay, int minuteOfHour) {
        boolean is24Hour = DateFormat.is24HourFormat(getContext());
        setHourPickerValue(hourOfDay, is24Hour);
        setExactMinutePickerValue(minuteOfHour);
    }

    /**
     * The range is narrowed to index 0 before the one-entry label array is set, so no index points
     * past the labels; getMinuteOfHour then returns 0.
     */
    public void setSingleMinuteValue() {
        MinutePicker.setWrapSelectorWheel(false);
        MinutePicker.setMinValue(0);
        MinutePicker.setMaxValue(0);
        MinutePicker.setDisplayedValues(new String[]{"00"});
    }

    /**
     * The scheduler is consulted only when reset has not stored a minute, so a null scheduler is
     * allowed once reset has run.
     */
    public void init(PeriodScheduler scheduler, int dateType) {
        PeriodScheduler.SchedulePeriod period = null;
        if (Minute > -1) {
            setMinutePickerValue(Minute);

        } else {
            // When the stored minute is used, period stays null here, so the hour below also comes
            // from Hour24.
            period = scheduler.getStartDate(dateType);
            if (period != null) {
                setMinutePickerValue(period.StartMinute);
            }
        }
        boolean is24Hour = DateFormat.is24HourFormat(getContext());
        if (Hour24 >= 0) {
            setHourPickerValue(Hour24, is24Hour);

        } else if (period != null){
            setHourPickerValue(period.StartHour, is24Hour);
        }
        // NumberPicker keeps one change listener, so this replaces any hour listener set earlier
        // through setOnHourChangedListener.
        if (!is24Hour) {
            HourPicker.setOnValueChangedListener(new HourPickerChangeListener(this));
        }
    }

    /**
     * Maps a 24-hour value onto the 12-hour wheels: 13 becomes 1 PM, 12 becomes 12 PM, 0 becomes
     * 12 AM and 9 stays 9 AM. In 24-hour mode the value is set unchanged.
     */
    private void setHourPickerValue(int hourOfDay, boolean is24Hour) {
        if (!is24Hour) {
            if (hourOfDay > 12) {
                AmPmPicker.setValue(PmIndex);
                HourPicker.setValue(hourOfDay - 12);

            } else {
                if (hourOfDay == 12) {
                    AmPmPicker.setValue(PmIndex);
                } else {
                    AmPmPicker.setValue(AmIndex);
                }

                if (hourOfDay == 0) {
                    HourPicker.setValue(12);
                } else {
                    HourPicker.setValue(hourOfDay);
                }
            }

        } else {
            HourPicker.setValue(hourOfDay);
        }
    }

    /**
     * Rounds down to the half hour: 0 to 29 select 00 and 30 or more select 30; only the first two
     * indices are ever set.
     */
    private void setMinutePickerValue(int minuteOfHour) {
        if (minuteOfHour < 30) {
            MinutePicker.setValue(0);

        } else {
            MinutePicker.setValue(1);
        }
    }

    private void setExactMinutePickerValue(int minuteOfHour) {
        if (minuteOfHour == 30) {
            MinutePicker.setValue(1);

        } else {
            MinutePicker.setValue(0);
        }
    }

    public void reset(int hourOfDay, int minuteOfHour) {
        // Rejects hours outside 0 to 23, then rounds the minute down to 0 or 30; e.g. reset(18,
        // 45) stores 18 and 30 and shows 6, PM, 30 on a 12-hour device.
        Helper.assertTrue(hourOfDay >= 0 && hourOfDay < 24);

        Hour24 = hourOfDay;
        if (minuteOfHour < 30) {
            Minute = 0;

        } else {
            Minute = 30;
        }
        // The null scheduler is never dereferenced, because Minute was just set.
        init(null, PeriodScheduler.DateTypeToday);
    }

    /**
     * Inverse of setHourPickerValue: 12 AM gives 0, 1 to 11 PM give 13 to 23, 12 PM stays 12, and
     * other AM hours stay as shown.
     */
    public int getHourOfDay() {
        int pickHour = HourPicker.getValue();

        if (!DateFormat.is24HourFormat(getContext())) {
            if (AmPmPicker.getValue() == AmIndex) {
                if (pickHour == 12)
                    pickHour = 0;

            } else {
                if (pickHour < 12) {
                    pickHour += 12;
                }
            }
        }
        return pickHour;
    }

    public int getMinuteOfHour() {
        // Reads the label under the selected index, so any of the six indices yields 0 or 30.
        return Integer.parseInt(MinutePickerSource[MinutePicker.getValue()]);
    }

    /**
     * Each picker holds one listener, so these setters replace any set earlier.
     */
    public void setOnHourChangedListener(NumberPicker.OnValueChangeListener intf) {
        HourPicker.setOnValueChangedListener(intf);
    }

    public void setOnMinuteChangedListener(NumberPicker.OnValueChangeListener intf) {
        MinutePicker.setOnValueChangedListener(intf);
    }

    public void setOnAmPmChangedListener(NumberPicker.OnValueChangeListener intf) {
        AmPmPicker.setOnValueChangedListener(intf);
    }

    private static class HourPickerChangeListener implements NumberPicker.OnValueChangeListener {
        private WeakReference<PlanStartClockPicker> OwnerRef;

        public HourPickerChangeListener(PlanStartClockPicker picker) {
            OwnerRef = new WeakReference<PlanStartClockPicker>(picker);
        }

        @Override
        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
            PlanStartClockPicker picker = OwnerRef.get();
            if (picker != null) {
                // Only a step between 11 and 12, in either direction, flips the half of the day; 1
                // minus the value swaps index 0 and 1, so 11 AM scrolled up becomes 12 PM.
                // Wrapping between 12 and 1 leaves AM/PM alone.
                if ((newVal == 12 && oldVal == 11) || (oldVal == 12 && newVal == 11)) {
                    picker.AmPmPicker.setValue(1 - picker.AmPmPicker.getValue());
                }
            }
        }
    }

    private static class DisableParentEventTouchListener implements View.OnTouchListener {
        private WeakReference<PlanStartClockPicker> OwnerRef;

        public DisableParentEventTouchListener(PlanStartClockPicker picker) {
            OwnerRef = new WeakReference<PlanStartClockPicker>(picker);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            PlanStartClockPicker picker = OwnerRef.get();
            if (picker !=null)
                picker.WholeView.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    }
}
