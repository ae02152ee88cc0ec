/*
 * Edits a plan's start day, start clock time, duration and two alert switches. It inflates
 * plan_date_view and keeps the chosen values in fields that callers read through getters.
 * initView(Plan) must run before any method that touches the start clock picker, because
 * StartClockPicker is only looked up there; it either loads an existing plan or takes defaults
 * from PeriodScheduler and PlanningConfig. Spinner and checkbox listeners write back into this
 * view through weak references and raise per-section changed flags, while a start clock change is
 * found by comparing the picker against the saved StartHour and StartMinute. clearChangedFlag
 * makes the current values the new baseline.
 */
package com.kh.planning;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class PlanDateView extends LinearLayout {
    // start date
    private int DateType = PeriodScheduler.DateTypeToday;
    /**
     * Set by the listener when the selection differs from DateType and kept true until
     * clearChangedFlag, even if the user later picks the original item again; DurationChanged and
     * AlertChanged follow the same rule.
     */
    private boolean DateTypeChanged = false;

    // duration
    private static int[] PlanDurationSource = {30, 60, 120, 180, 300, 480, 600, 2880, 4320, 
                                               7200};

    /**
     * Always one of the PlanDurationSource values, since the duration spinner selects by index
     * into that array; init starts it at the first entry, 30.
     */
    private int Duration;
    private boolean DurationChanged = false;

    // start clock
    private PlanStartClockPicker StartClockPicker;
    /**
     * Baseline clock time: isStartClockChanged compares the picker against these, so the start
     * clock has no separate changed flag.
     */
    private int StartHour;
    private int StartMinute;

    // alert
    private boolean AlertOnStart = false;
    private boolean AlertOnExpire = true;
    private boolean AlertChanged = false;

    private View WholeView;
    private PeriodScheduler SchedulerRef;

    public PlanDateView(Context context) {
        super(context);
        init(context);
    }

    public PlanDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlanDateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // set default duration
        Duration = PlanDurationSource[0];
        // The application context must be a PlanningApp, or this cast throws.
        SchedulerRef = ((PlanningApp)context.getApplicationContext()).getPlanScheduler();

        LayoutInflater inflater = LayoutInflater.from(context);
        WholeView = inflater.inflate(R.layout.plan_date_view, null);
        addView(WholeView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                                                         LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public boolean isChanged() {
        return DateTypeChanged || DurationChanged || isStartClockChanged() || AlertChanged;
    }

    public void clearChangedFlag() {
        DateTypeChanged = false;
        DurationChanged = false;
        AlertChanged = false;

        // set new hour and minute as reference
        StartHour = StartClockPicker.getHourOfDay();
        StartMinute = StartClockPicker.getMinuteOfHour();
    }

    public void initView(Plan plan) {
        // Existing plan: its values are copied into the fields before initView so each widget
        // opens on the plan's settings, and the clock picker is reset to the plan's hour and
        // minute.
        if (plan != null) {
            DateType = plan.getDateType();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(plan.getStartDate());
            StartHour = calendar.get(Calendar.HOUR_OF_DAY);
            StartMinute = calendar.get(Calendar.MINUTE);

            Duration = plan.getPredictedDuration();
            AlertOnStart = plan.isAlertOnStart();
            AlertOnExpire = plan.isAlertOnExpiring();

            // Must follow the field assignments above, because the spinners and checkboxes read
            // DateType, Duration and the alert fields.
            initView();

            StartClockPicker = (PlanStartClockPicker)WholeView.findViewById(
                                                          R.id.plan_start_clock_picker);
            StartClockPicker.reset(StartHour, StartMinute);
        }
        else {
            Calendar calendar = Calendar.getInstance();

            // A new plan created at 21:00 or later defaults to tomorrow, e.g. at 21:15 DateType
            // becomes DateTypeTomorrow and the default start period is asked for that day;
            // earlier, DateType keeps its current value, DateTypeToday on a fresh view.
            if (calendar.get(Calendar.HOUR_OF_DAY) >= 21)
                DateType = PeriodScheduler.DateTypeTomorrow;

            PeriodScheduler.SchedulePeriod time = SchedulerRef.getStartDate(DateType);
            StartHour = time.StartHour;
            StartMinute = time.StartMinute;

            AlertOnStart = PlanningConfig.isSelectStartAlertAsDefault();
            AlertOnExpire = PlanningConfig.isSelectExpireAlertAsDefault();

            initView();

            StartClockPicker = (PlanStartClockPicker)WholeView.findViewById(
                                                          R.id.plan_start_clock_picker);
            // Unlike the existing-plan path, the picker is initialised from the scheduler for
            // DateType instead of being reset to the copied hour and minute.
            StartClockPicker.init(SchedulerRef, DateType);
            StartClockPicker.invalidate();
        }
    }

    private void initView() {
        initPlanStartDateSpinner();

        initPlanDurationSpinner();

        initAlert();
    }

    public boolean isDateTypeChanged() {
        return DateTypeChanged;
    }

    public int getDateType() {
        return DateType;
    }

    private void initPlanStartDateSpinner() {
        Spinner spinner = (Spinner) WholeView.findViewById(R.id.plan_date_spinner);
        // Spinner position and DateType are the same number, so the item order of
        // plan_date_spinner must match the DateType constants. Because DateType already equals the
        // position set here, StartDateListener sees no difference and raises no flag for this
        // initial selection.
        spinner.setOnItemSelectedListener(null);
        spinner.setSelection(DateType);
        spinner.setOnItemSelectedListener(new StartDateListener(this));
    }

    public int getDuration() {
        return Duration;
    }

    public boolean isDurationChanged() {
        return DurationChanged;
    }

    private void initPlanDurationSpinner() {
        Spinner spinner = (Spinner)WholeView.findViewById(R.id.plan_lasts_spinner);

        // Throws IllegalArgumentException when Duration is not in PlanDurationSource, e.g. a plan
        // whose predicted duration is 45.
        spinner.setSelection(getPlanDurationSourcePosition(Duration));
        spinner.setOnItemSelectedListener(new DurationListener(this));
    }

    private static class DurationListener implements AdapterView.OnItemSelectedListener {
        /**
         * The listener holds the view weakly and does nothing once it has been collected; the
         * other listeners follow the same pattern.
         */
        private WeakReference<PlanDateView> OwnerRef;

        public DurationListener(PlanDateView owner) {
            OwnerRef = new WeakReference<PlanDateView>(owner);
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            PlanDateView owner = OwnerRef.get();
            // The position maps through PlanDurationSource, e.g. pos 2 gives 120; re-selecting the
            // current value changes nothing.
            if (owner != null && owner.Duration != PlanDurationSource[pos]) {
                owner.DurationChanged = true;
                owner.Duration = PlanDurationSource[pos];
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    /**
     * Linear search returning the index of the first equal entry; a value not in the array throws
     * rather than falling back to a default.
     */
    private int getPlanDurationSourcePosition(int minute) {
        for (int i = 0; i < PlanDurationSource.length; i++) {
            if (PlanDurationSource[i] == minute)
                return i;
        }

        throw new IllegalArgumentException("Illegal duration source:" + minute);
    }

    public boolean isStartClockChanged() {
        return StartClockPicker.getHourOfDay() != StartHour || 
               StartClockPicker.getMinuteOfHour() != StartMinute;
    }

    // Date type 1 means the start is on the next day.
    public long getStartDate() {
        int hour = StartClockPicker.getHourOfDay();
        int minute = StartClockPicker.getMinuteOfHour();

        // Tomorrow is the clock time from Helper.getTimeInMillis plus one day of milliseconds
        // (86,400,000); any other date type uses the clock time unchanged.
        long start = Helper.getTimeInMillis(hour, minute);
        if (DateType == PeriodScheduler.DateTypeTomorrow)
            start += DateUtils.DAY_IN_MILLIS;
        return start;
    }

    private static class StartDateListener implements AdapterView.OnItemSelectedListener {
        private WeakReference<PlanDateView> OwnerRef;

        public StartDateListener(PlanDateView owner) {
            OwnerRef = new WeakReference<PlanDateView>(owner);
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            PlanDateView owner = OwnerRef.get();
            // Picking another start day re-initialises the clock picker from the scheduler for
            // that day, so the clock shown follows the chosen day.
            if (owner != null && owner.DateType != pos) {
                owner.DateTypeChanged = true;
                owner.DateType = pos;

                // update the start clock picker
                owner.StartClockPicker.init(owner.SchedulerRef, owner.DateType);
                owner.StartClockPicker.invalidate();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    public boolean isAlertOnStart() {
        return AlertOnStart;
    }

    public boolean isAlertOnExpire() {
        return AlertOnExpire;
    }

    public boolean isAlertChanged() {
        return AlertChanged;
    }

    private void initAlert() {
        final CheckBox AlertStartsCbox = (CheckBox)WholeView.findViewById(
                                             R.id.alert_when_starts_checkbox);
        AlertStartsCbox.setChecked(AlertOnStart);
        AlertStartsCbox.setOnClickListener(new AlertStartCheckListener(this));

        final CheckBox AlertExpiresCbox = (CheckBox)WholeView.findViewById(
                                              R.id.alert_when_expire_checkbox);
        AlertExpiresCbox.setChecked(AlertOnExpire);
        AlertExpiresCbox.setOnClickListener(new AlertExpireCheckListener(this));
    }

    private static class AlertExpireCheckListener implements OnClickListener {
        private WeakReference<PlanDateView> OwnerRef;

        public AlertExpireCheckListener(PlanDateView owner) {
            OwnerRef = new WeakReference<PlanDateView>(owner);
        }

        @Override
        public void onClick(View v) { 
            PlanDateView owner = OwnerRef.get();
            // onClick runs after the checkbox has toggled, so isChecked() is the new state;
            // AlertChanged is raised only when that differs from the stored value.
            if (owner != null && owner.AlertOnExpire != ((CheckBox)v).isChecked()) {
                owner.AlertChanged = true;
                owner.AlertOnExpire = ((CheckBox)v).isChecked();
            }
        }
    }

    private static class AlertStartCheckListener implements OnClickListener {
        private WeakReference<PlanDateView> OwnerRef;

        public AlertStartCheckListener(PlanDateView owner) {
            OwnerRef = new WeakReference<PlanDateView>(owner);
        }

        @Override
        public void onClick(View v) { 
            PlanDateView owner = OwnerRef.get();
            // Same rule as the expiry listener, for the start alert; both listeners share
            // AlertChanged.
            if (owner != null && owner.AlertOnStart != ((CheckBox)v).isChecked()) {
                owner.AlertChanged = true;
                owner.AlertOnStart = ((CheckBox)v).isChecked();
            }
        }
    }
}
