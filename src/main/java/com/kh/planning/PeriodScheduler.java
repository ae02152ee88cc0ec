package com.kh.planning;

import android.content.Context;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * 96 half-hour slots: 0–47 are today and 48–95 are tomorrow. Each slot counts how many periods
 * cover it, and it stays occupied while that count is above zero.
 */
public class PeriodScheduler {
    public static final int DateTypeToday = 0;
    public static final int DateTypeTomorrow = 1;
    public static final int DateTypeDaily = 2;
    public static final int ScheduleSize = 96;
    public static final int AM12Index = 0;
    /**
     * Index 24 is 12:00 within a day, since 24 slots of 30 minutes make 12 hours.
     */
    public static final int PM12Index = ScheduleSize / 4;
    private static class ScheduleRecord {
        boolean Occupied = false;
        int ReferredCount = 0;
        public void clear() {
            Occupied = false;
            ReferredCount = 0;
        }
        public void copy(ScheduleRecord another) {
            Occupied = another.Occupied;
            ReferredCount = another.ReferredCount;
        }
    }
    private ScheduleRecord[] Schedule;
    private Context TheContext;
    private SchedulerObserver Observer;
    private Object lock = new Object();

    /*************************************************************
     * Constructor
     *************************************************************/
    public PeriodScheduler(Context c) {
        TheContext = c;
        Schedule = new ScheduleRecord[ScheduleSize];
        for (int i = 0; i < ScheduleSize; i++) {
            Schedule[i] = new ScheduleRecord();
        }
        restoreSchedule();
    }

    /*************************************************************
     * saveSchedule - Save busy schedule
     *************************************************************/
    public void saveSchedule() {
        HashSet<String> BusySchedule = new HashSet<String>();
        // Snapshot under the lock; persistence happens after. Each entry is "index,count", e.g.
        // "50,2", one per occupied slot only.
        synchronized(lock) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < ScheduleSize; i++) {
                if (Schedule[i].Occupied) {
                    sb.replace(0, sb.length(), Integer.toString(i)).
                        append(",").append(Schedule[i].ReferredCount);
                    BusySchedule.add(sb.toString());
                }
            }
        }
        PlanningConfig.saveBusySchedule(TheContext, BusySchedule);
    }

    /*************************************************************
     * restoreSchedule - Restor data during initialization.
     *************************************************************/
    private void restoreSchedule() {
        Set<String> BusySchedule = PlanningConfig.retrieveBusySchedule(TheContext);
        if (BusySchedule != null) {
            //Combine the final schedule.
            for (String IndexAndCount : BusySchedule) {
                // Expects the "index,count" format written by saveSchedule. Malformed entries
                // throw NumberFormatException or ArrayIndexOutOfBoundsException.
                String[] Components = IndexAndCount.split(",", 0);
                int i = Integer.parseInt(Components[0]);
                Schedule[i].Occupied = true;
                Schedule[i].ReferredCount = Integer.parseInt(Components[1]);
            }
        }
    }

    /*************************************************************
     * registerObserver
     *************************************************************/
    public void registerObserver(SchedulerObserver Observer) {
        this.Observer = Observer;
    }

    /*************************************************************
     * unregisterObserver
     *************************************************************/
    public void unregisterObserver() {
        this.Observer = null;
    }

    /*************************************************************
     * Change schedule record from idle to busy. StartIndex is inclusive,
     * and EndIndex is exclusive.
     * When encounter busy schedule, the StartIndex and EndIndex will
     * still be added to schedule. Only return value is changed.
     *
     * @MUST lock schedule first.
     *************************************************************/
    private boolean occupySchedule(int StartIndex, int EndIndex) {
        // Clamps to the array end. Periods running past tomorrow midnight are cut off, not
        // wrapped.
        if (EndIndex > ScheduleSize) {
            EndIndex = ScheduleSize;
        }
        boolean OccupiedSuccess = true;
        while (StartIndex < EndIndex) {
            if (Schedule[StartIndex].Occupied) {
                OccupiedSuccess = false;
            }
            // The slot is marked and counted even when it is already busy. Overlapping periods
            // therefore stack, and each must be released separately.
            Schedule[StartIndex].Occupied = true;
            Schedule[StartIndex].ReferredCount ++;
            StartIndex ++;
        }
        return OccupiedSuccess;
    }

    /*************************************************************
     * Change schedule record from busy to idle. StartIndex is inclusive,
     * and EndIndex is exclusive.
     * Records that are already idle are skipped.
     *
     * @MUST lock schedule first.
     *************************************************************/
    private void releaseSchedule(int StartIndex, int EndIndex) {
        if (EndIndex > ScheduleSize) {
            EndIndex = ScheduleSize;
        }
        while (StartIndex < EndIndex) {
            if (Schedule[StartIndex].Occupied) {
                // An occupied slot must have a positive count. Reaching zero frees it.
                Helper.assertMoreThan(Schedule[StartIndex].ReferredCount, 0);
                Schedule[StartIndex].ReferredCount --;
                if (Schedule[StartIndex].ReferredCount == 0) {
                    Schedule[StartIndex].Occupied = false;
                }
            }
            StartIndex ++;
        }
    }

    /*************************************************************
     * Add a new schedule.
     * If there is an overlap with existing schedule, both schedules are added, with return value false.
     *************************************************************/
    public boolean addPeriod(
        int DesireDate, //DateTypeToday, DateTypeTomorrow or DateTypeDaily
        long StartDate, //Epoch time, start of the period according to Calendar.getInstance()
        int DurationInMinutes  //in Minutes, duration in minutes
    ) {
        // Daily adds the same time to both today and tomorrow. Both halves are always applied, and
        // the result is true only if neither overlapped.
        if (DateTypeDaily == DesireDate) {
            boolean Today = addPeriod(DateTypeToday, StartDate, DurationInMinutes);
            boolean Tomorrow = addPeriod(DateTypeTomorrow, StartDate, DurationInMinutes);
            return Today && Tomorrow;
        }
        Calendar StartCal = Calendar.getInstance();
        StartCal.setTimeInMillis(StartDate);
        int StartIndex = getIndex(DesireDate, StartCal.get(Calendar.HOUR_OF_DAY), StartCal.get(Calendar.MINUTE));
        // Durations are floored to whole slots, so 45 minutes occupies one slot and under 30
        // minutes occupies none.
        int Length = getLength(DurationInMinutes);
        boolean AddSuccess = true;
        int EndIndex = StartIndex + Length;
        if (EndIndex > ScheduleSize) {
            EndIndex = ScheduleSize;
        }
        synchronized (lock) {
            AddSuccess = occupySchedule(StartIndex, EndIndex);
            // saveSchedule takes the same lock again, which is allowed because Java monitors are
            // reentrant.
            saveSchedule();
        }
        // The observer is notified outside the lock so callbacks can query the schedule without
        // contention.
        if (Observer != null) {
            Observer.onScheduleChange();
        }
        return AddSuccess;
    }

    /*************************************************************
     * Delete a schedule.
     * The start time and DurationInMinutes should all be multiple of 30 minutes.
     *************************************************************/
    public boolean removePeriod(
        int DesireDate, //DateTypeToday, DateTypeTomorrow or DateTypeDaily
        long StartDate, //Epoch time, start of the period according to Calendar.getInstance()
        int DurationInMinutes  //in Minutes, duration in minutes
    ) {
        if (DateTypeDaily == DesireDate) {
            boolean Today = removePeriod(DateTypeToday, StartDate, DurationInMinutes);
            boolean Tomorrow = removePeriod(DateTypeTomorrow, StartDate, DurationInMinutes);
            return Today && Tomorrow;
        }
        Calendar StartCal = Calendar.getInstance();
        StartCal.setTimeInMillis(StartDate);
        int StartIndex = getIndex(DesireDate, StartCal.get(Calendar.HOUR_OF_DAY), StartCal.get(Calendar.MINUTE));
        int Length = getLength(DurationInMinutes);
        int EndIndex = StartIndex + Length;
        synchronized(lock) {
            releaseSchedule(StartIndex, EndIndex);
            saveSchedule();
        }
        if (Observer != null) {
            Observer.onScheduleChange();
        }
        // Always returns true. Releasing idle slots is silently skipped.
        return true;
    }


    /*************************************************************
     * Get the first idle period in the specified date from current time.
     *************************************************************/
    public SchedulePeriod getStartDate(int DesireDate) {
        Calendar Now = Calendar.getInstance();
        int StartIndex = 0;
        int EndIndex = 0;
        int StartHour = 0;
        int StartMinute = 0;
        if (DesireDate == DateTypeTomorrow) {
            StartIndex = getIndex(DateTypeTomorrow, 0, 0);
            EndIndex = ScheduleSize;
        }
        else {
            //Any other date type is treated as today.
            DesireDate = DateTypeToday;
            //Get start time as separate int for easier comparision and assignment.
            StartHour = Now.get(Calendar.HOUR_OF_DAY);
            StartMinute = Now.get(Calendar.MINUTE);
            //Count schedule after now.
            StartIndex = getIndex(DateTypeToday, StartHour, StartMinute) + 1;
            EndIndex = ScheduleSize / 2;
        }
        SchedulePeriod IdlePeriod = null;
        synchronized(lock) {
            // Finds the first idle run and counts 30 minutes per idle slot in it, stopping at the
            // first busy slot after the run begins.
            for (int i = StartIndex; i < EndIndex; i++) {
                if (!Schedule[i].Occupied) {
                    if (null == IdlePeriod) {
                        IdlePeriod = getValue(i, DesireDate);
                    }
                    IdlePeriod.DurationInMinutes += 30;
                }
                //The consequent 30 minutes are busy already.
                if ((null != IdlePeriod) && Schedule[i].Occupied) {
                    break;
                }
            }
        }

        // No idle slot remains; returns the next half hour with zero duration. At 23:30 or later
        // the hour stays 23 and minute becomes 0. For tomorrow, StartHour and StartMinute are 0,
        // so the result is 0:30.
        if (null == IdlePeriod) {
            IdlePeriod = new SchedulePeriod();
            //Set the new startHour and startMinute
            if (StartMinute < 30) {
                StartMinute = 30;
            }
            else {
                StartMinute = 0;
                if (StartHour < 23) {
                    StartHour++;
                }
            }
            IdlePeriod.StartHour = StartHour;
            IdlePeriod.StartMinute = StartMinute;
            IdlePeriod.DurationInMinutes = 0;
        }
        return IdlePeriod;
    }

    /*************************************************************
     * Get schedule index
     *************************************************************/
    public static int getIndex(
        int DesireDate,
        int StartHourOfDay,
        int StartMinuteOfHour
    ) {
        Helper.assertTrue(DesireDate != DateTypeDaily);
        // Example: tomorrow 14:45 gives 1*48 + 28 + 1 = 77. Minutes are floored to the half hour.
        return DesireDate * ScheduleSize / 2 + StartHourOfDay * 2 + StartMinuteOfHour / 30;
    }

    /*************************************************************
     * Get schedule length (number of schedule represented by DurationInMinutes)
     *************************************************************/
    private int getLength(int DurationInMinutes) {
        return DurationInMinutes / 30;
    }

    /*************************************************************
     * Get the start time of the period at a schedule index
     *************************************************************/
    public SchedulePeriod getValue(int Index, int DesireDate) {
        if (Index >= ScheduleSize) {
            return null;
        }
        SchedulePeriod sp = new SchedulePeriod();
        // Reverses getIndex: index 77 for tomorrow gives 29, which is 14:30.
        int idx = Index - DesireDate * ScheduleSize / 2;
        sp.StartMinute = (idx % 2) * 30;
        sp.StartHour = idx / 2;
        return sp;
    }

    /*************************************************************
     * Correct the schedule, by moving tomorrow's to today.
     * Caution:
     * 1. All the schedule should be past now.
     * 2. This is only the model, and UI is needed to be updated.
     *************************************************************/
    public void toTomorrow() {
        // Shifts tomorrow's slots into today and clears tomorrow, so everything held for today is
        // discarded.
        synchronized(lock) {
            int i = 0;
            for (; i < (ScheduleSize/2); i++) {
                Schedule[i].copy(Schedule[i + (ScheduleSize/2)]);
            }
            for (; i < ScheduleSize; i++) {
                Schedule[i].clear();
            }
            saveSchedule();
        }
    }

    /*************************************************************
     * getScheduleState - get the given schedule state.
     *
     * idx is the index in the whole schedule, including tomorrow.
     *************************************************************/
    public boolean getScheduleState(int idx) {
        Helper.assertTrue(idx < ScheduleSize);
        synchronized (lock) {
            return Schedule[idx].Occupied;
        }
    }

    /*************************************************************
     * getScheduleCount - return reference count for a given schedule.
     * 
     * idx is the index in the whole schedule, including tomorrow.
     *************************************************************/
    public int getScheduleCount(int idx) {
        Helper.assertTrue(idx < ScheduleSize);
        synchronized (lock) {
            return Schedule[idx].ReferredCount;
        }
    }

    /*************************************************************
     * getScheduleIndexByViewIndex - 
     *
     * @idx the index in the view
     * @return the schedule index within a day
     *************************************************************/
    public static int getScheduleIndexByViewIndex(int idx) {
        // Rotates view positions by the configured start slot and wraps within one day (48 slots).
        return (PlanningConfig.getScheduleBeginIndex() + idx) % (ScheduleSize/2);
    }

    /*************************************************************
     * isAM - Pass in a 0 ~ 47 index and know if this period is AM or PM.
     *
     * @idx the schedule index in view (0 representing 0:0)
     *************************************************************/
    public static boolean isAM(int idx) {
        // Within-day index below 24 is before noon; 24 (12:00) counts as PM.
        return idx < (ScheduleSize / 4);
    }

    /*************************************************************
     * The observer interface, the client who is interested about idle schedule
     * should implement this interface, and get notification.
     *************************************************************/
    public interface SchedulerObserver {

        /*************************************************************
         *This function is invoked when idle schedule changes
         *************************************************************/
        public void onScheduleChange();
    }

    /*************************************************************
     * All the period information: start hour, start minute and duration.
     *************************************************************/
    public static class SchedulePeriod {
        public int StartHour;
        public int StartMinute;
        public int DurationInMinutes;

        public SchedulePeriod() {
            StartHour = 0;
            StartMinute = 0;
            DurationInMinutes = 0;
        }
    }
}
