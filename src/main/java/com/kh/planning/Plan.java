/*
 * Models one plan or idea record: its text, an optional accessory URI string, a start time, a
 * predicted duration in minutes, a lifecycle state and two alert flags. Start time plus duration
 * gives the predicted expiration time, which the alarm checks, note text and share text all read,
 * and every "now" comparison goes through Helper's clock functions. The state numbers are ordered,
 * so the alarm checks compare them with less-than. updateStartDate and updatePredictedDuration
 * return a PlanDelay that records each real change, releaseSchedule removes the plan's period from
 * a PeriodScheduler, and createIdea builds a complete idea record in one call.
 */
package com.kh.planning;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.Calendar;

import junit.framework.Assert;

public class Plan {
    /**
     * Key under which a plan id travels in intent extras, as PlanAlarmReceiver reads and forwards
     * it.
     */
    public static final String IdTitle = "id";
    private int Id;
    private String Description;
    private String Accessory;
    private long CreationTime;
    private long CompletionTime;
    public static final String DailyTitle = "daily";
    private long StartDate;
    public static final int Daily = 1;
    public static final int NotDaily = 0;
    /**
     * Holds Daily (1) or NotDaily (0); isDaily tests only for 1, so any other stored value counts
     * as not daily.
     */
    private int StartDateType;
    private int PredictedDurationInMinutes;

    private boolean is_alert_on_start_;
    private boolean is_alert_on_expiring_;

    private int postpone_times_ = 0;

    private long UpdatedTime;

    /**
     * The numeric order matters: needStartAlarm accepts only values below StateUnderway (Initial,
     * Ready), needExpirationAlarm only values below StateDelayed (Initial, Ready, Underway), and
     * getPlanStateValue uses the value as an array index.
     */
    public static final int StateInitial = 0;
    public static final int StateReady = 1;
    public static final int StateUnderway = 2;
    public static final int StateDelayed = 3;
    public static final int StateCompleted = 4;
    public static final int StateAbandoned = 5;
    public static final int StateIdea = 6;
    private int State = StateInitial;

    public int getId() {
        return Id;
    }

    public void setId(int Id) {
        this.Id = Id;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String Description) {
        this.Description = Description;
    }

    public long getCreationTime() {
        return CreationTime;
    }

    public String getCreationTimeText(Context ctx) {
        return Helper.getWholeDateTimeText(ctx, CreationTime);
    }

    public void setCreationTime(long CreationTime) {
        this.CreationTime = CreationTime;
    }

    public long getCompletionTime() {
        return CompletionTime;
    }

    public void setCompletionTime(long CompletionTime) {
        this.CompletionTime = CompletionTime;
    }

    public boolean isDaily() {
        return (StartDateType == Daily);
    }

    public boolean isAlertOnExpiring() {
        return is_alert_on_expiring_;
    }

    /**
     * Integer form of the flag; the int setter below treats only 1 as true, so 1 and 0 round-trip
     * but a stored 2 reads back as false.
     */
    public int AlertOnExpiringValue() {
        return (is_alert_on_expiring_ ? 1 : 0);
    }

    public void setAlertOnExpiring(boolean is_alert_on_expiring) {
        this.is_alert_on_expiring_ = is_alert_on_expiring;
    }

    public void setAlertOnExpiring(int AlertOnExpiring) {
        is_alert_on_expiring_ = (AlertOnExpiring == 1);
    }

    public boolean isAlertOnStart() {
        return is_alert_on_start_;
    }

    public int AlertOnStartValue() {
        return (is_alert_on_start_ ? 1 : 0);
    }

    public void setAlertOnStart(boolean is_alert_on_start) {
        this.is_alert_on_start_ = is_alert_on_start;
    }

    public void setAlertOnStart(int AlertOnStart) {
        is_alert_on_start_ = (AlertOnStart == 1);
    }

    /**
     * A start alarm is wanted only for Initial or Ready plans; doesStartToday also accepts start
     * times already in the past.
     */
    public boolean needStartAlarm() {
        return (State < StateUnderway) && doesStartToday();
    }

    /**
     * Needs the start time to be reached, including a start exactly at the current millisecond,
     * because hasStart uses less-or-equal.
     */
    public boolean needExpirationAlarm() {
        return (State < StateDelayed) && hasStart();
    }

    /**
     * Compares against the clock that Helper.getClockTomorrow(0) returns, so an overdue plan from
     * an earlier day also counts as starting today.
     */
    public boolean doesStartToday() {
        return StartDate < Helper.getClockTomorrow(0);
    }

    // Scheduler period date type: 2 daily repeat, 0 once today, 1 once later
    public int getDateType() {
        // The daily check comes first, so a daily plan gets DateTypeDaily even when its start
        // falls today.
        return isDaily() ? PeriodScheduler.DateTypeDaily
                : (doesStartToday() ? PeriodScheduler.DateTypeToday
                        : PeriodScheduler.DateTypeTomorrow);
    }

    private boolean hasStart() {
        return StartDate <= Helper.getCurrentMs();
    }

    public boolean isInitial() {
        return State == StateInitial;
    }

    public boolean isReady() {
        return State == StateReady;
    }

    public boolean isUnderway() {
        return State == StateUnderway;
    }

    public boolean isDelayed() {
        return State == StateDelayed;
    }

    public boolean isIdea() {
        return State == StateIdea;
    }

    public boolean isCompleted() {
        return State == StateCompleted;
    }

    public int getState() {
        return State;
    }

    public void setState(int State) {
        this.State = State;
    }

    /**
     * Six states map to colour resources; StateAbandoned and any unknown value reach the final
     * branch and throw.
     */
    public int getStateColor(Resources res) {
      int color;
      if (isInitial()) {
        color = res.getColor(R.color.plan_state_initial);
      } else if (isReady()) {
        color = res.getColor(R.color.plan_state_ready);
      } else if (isUnderway()) {
        color = res.getColor(R.color.plan_state_underway);
      } else if (isDelayed()) {
        color = res.getColor(R.color.plan_state_delayed);
      } else if (isCompleted()) {
        color = res.getColor(R.color.plan_state_completed);
      } else if (isIdea()) {
        color = res.getColor(R.color.plan_state_idea);
      } else {
        throw new IllegalArgumentException("Invalid plan state");
      }
    return color;
  }

    public int getPostponeTimes() {
        return postpone_times_;
    }

    public void setPostponeTimes(int times) {
        this.postpone_times_ = times;
    }

    public void increasePostponeTimes() {
        this.postpone_times_++;
    }

    public int getPredictedDuration() {
        return PredictedDurationInMinutes;
    }

    /**
     * The 60L makes the product long, so a large minute count cannot wrap in int arithmetic; e.g.
     * start 1,000,000 ms with 90 minutes gives 1,000,000 + 5,400,000 = 6,400,000.
     */
    public long getPredictedExpirationTime() {
        return StartDate + (PredictedDurationInMinutes * 60L * 1000);
    }

    /**
     * Once expiration has passed, the result is clamped to 0 and a warning is logged, so callers
     * never get a negative delay.
     */
    public long getPredictedDurationLeftInMs() {
        long duration = getPredictedExpirationTime() - Helper.getCurrentMs();
        if (duration < 0) {
            Log.w("Planning", "The plan is completely delayed."
                    + "The plan creates after now, will start at" + StartDate + ", duration:"
                    + PredictedDurationInMinutes + ", current:" + Helper.getCurrentMs());
            duration = 0;
        }
        return duration;
    }

    public void setPredictedDuration(int duration_in_m) {
        this.PredictedDurationInMinutes = duration_in_m;
    }

    /**
     * Precondition: the plan must be completed, or the assertion fails. A completion time earlier
     * than the start gives a negative difference, which is shown as zero.
     */
    public String getDurationText(Resources res) {
        Assert.assertTrue(isCompleted());

        long duration = CompletionTime - getStartDate();
        if (duration < 0)
            duration = 0;
        return Helper.getDurationText(res, duration);
    }

    public int getStartDateType() {
        return StartDateType;
    }

    public void setStartDateType(int dateType) {
        this.StartDateType = dateType;
    }

    /**
     * Only DateTypeDaily becomes Daily; today-only and later-once periods both become NotDaily, so
     * the today/later distinction is not kept here.
     */
    public void setStartDateTypeWithPeriodSchedulerType(int periodStartDateType) {
        if (periodStartDateType == PeriodScheduler.DateTypeDaily) {
            StartDateType = Plan.Daily;
        } else {
            StartDateType = Plan.NotDaily;
        }
    }

    /**
     * Keeps only the hour and minute of the given time and rebuilds the value through
     * Helper.getTimeInMillis, so seconds and the original date are dropped. When isToday is false
     * one DAY_IN_MILLIS (86,400,000 ms) is added; e.g. a 09:30 start becomes Helper's 09:30 value
     * plus one day.
     */
    public static long getDailyStartDate(long startDateTime, boolean isToday) {
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(startDateTime);

        return isToday ? Helper.getTimeInMillis(startDate.get(Calendar.HOUR_OF_DAY),
                startDate.get(Calendar.MINUTE)) : Helper.getTimeInMillis(
                startDate.get(Calendar.HOUR_OF_DAY), startDate.get(Calendar.MINUTE))
                + DateUtils.DAY_IN_MILLIS;
    }

    public void updateDailyStartDate() {
        // Move the start to the same clock on the next day.
        StartDate = getDailyStartDate(StartDate, false);
    }

    public long getStartDate() {
        return StartDate;
    }

    public void setStartDate(long start_date) {
        this.StartDate = start_date;
    }

    /**
     * Precondition: the start must not be in the past. A past start throws instead of returning a
     * negative delay, so callers must check hasStart or doesStartToday state first.
     */
    public long getStartDurationFromNowOn() {
        long startDate = getStartDate();
        long duration = startDate - Helper.getCurrentMs();
        if (duration < 0) {
            Calendar start_at = Calendar.getInstance();
            start_at.setTimeInMillis(startDate);
            throw new IllegalArgumentException("The plan creates after now, will start at"
                    + start_at + ", current:" + Calendar.getInstance());
        }
        return duration;
    }

    /**
     * A completed daily plan releases its next occurrence, which is registered under
     * DateTypeTomorrow. A completed one-off plan releases nothing. Every other state releases the
     * period matching getDateType.
     */
    public void releaseSchedule(PeriodScheduler scheduler) {
        if (isCompleted()) {
            if (isDaily()) {
                scheduler.removePeriod(PeriodScheduler.DateTypeTomorrow, StartDate,
                        PredictedDurationInMinutes);
            }
        } else {
            scheduler.removePeriod(getDateType(), StartDate, PredictedDurationInMinutes);
        }
    }

    public String getStartTimeText(Context context) {
        return Helper.getTimeText(context, getStartDate());
    }

    public String getStartDateTimeText(Context context) {
        return Helper.getDateTimeText(context, getStartDate());
    }

    public String getStartWholeTimeText(Context context) {
        return Helper.getWholeDateTimeText(context, getStartDate());
    }

    /**
     * Builds the localized prefix, a space, and the time of day of the predicted expiration.
     */
    public String getExpirationTimeText(Context context) {
        Resources res = context.getResources();
        StringBuffer buffer = new StringBuffer();
        buffer.append(res.getString(R.string.plan_expiration_time_text_prefix)).append(" ");
        buffer.append(Helper.getTimeText(context, getPredictedExpirationTime()));
        return buffer.toString();
    }

    /**
     * Description given to ideas created with only an accessory. isBlankIdea recognises such ideas
     * by text equality, so a typed description equal to this string is also treated as blank.
     */
    private static final String BlankIdeaDescription = "Picture";

    /**
     * Ideas get a fixed title, while plans embed the expiration date and time. Both are followed
     * by the description and a line naming Constants.MarketWebUri, each on its own line.
     */
    public String getShareTitle(Context context) {
        Resources res = context.getResources();

        StringBuffer buffer = new StringBuffer();
        if (State == StateIdea) {
            buffer.append(res.getString(R.string.share_idea_title));
        } else {
            buffer.append(res.getString(R.string.share_plan_title,
                    Helper.getDateTimeText(context, getPredictedExpirationTime())));
        }
        buffer.append('\n').append(Description).append('\n').append(
                res.getString(R.string.share_planning_site,
                        Constants.MarketWebUri));
        return buffer.toString();
    }

    public String getLastTimeDurationText(Resources res) {
        Assert.assertTrue(isUnderway());
        Calendar now = Calendar.getInstance();
        long diff = now.getTimeInMillis() - getStartDate();
        return Helper.getDurationText(res, diff);
    }

    /**
     * Each branch calls only helpers whose state assertion it satisfies. An underway plan shows
     * elapsed time and time left, a delayed plan shows the overrun, and completed, idea and
     * abandoned plans give an empty string.
     */
    public String getPlanNoteValue(Context context) {
        Resources res = context.getResources();

        StringBuffer buffer = new StringBuffer();
        String rs;
        if (isInitial()) {
            buffer.append(res.getString(R.string.initial_plan_note_text)).append(" ").append(
                    getStartDateTimeText(context));
            rs = buffer.toString();
        } else if (isReady()) {
            buffer.append(res.getString(R.string.ready_plan_note_text)).append(" ").append(
                    getStartTimeText(context));
            rs = buffer.toString();
        } else if (isUnderway()) {
            buffer.append(res.getString(R.string.underway_plan_note_text1)).append(" ").append(
                    getLastTimeDurationText(res)).append(" ").append(
                    res.getString(R.string.underway_plan_note_text2)).append(" ").append(
                    getLeftTimeDurationText(res));
            rs = buffer.toString();
        } else if (isDelayed()) {
            buffer.append(res.getString(R.string.overdue_plan_note_text)).append(" ").append(
                    getExcessesDurationText(res));
            rs = buffer.toString();
        } else {
            rs = "";
        }
        return rs;
    }

    /**
     * The state is used directly as an index into the resource array; a value at or past its
     * length throws IllegalArgumentException, so the array must list states in constant order.
     */
    public String getPlanStateValue(Resources resources) {
        String[] statecontent = resources.getStringArray(R.array.plan_state_value);
        if (this.State >= statecontent.length) {
            throw new IllegalArgumentException("Bad state:" + this.State);
        }
        return statecontent[this.State];
    }

    /**
     * Remaining time is expiration minus now. Unlike getPredictedDurationLeftInMs it is not
     * clamped, so a late plan passes a negative value to Helper.
     */
    public String getLeftTimeDurationText(Resources res) {
        Assert.assertTrue(isUnderway());
        Calendar now = Calendar.getInstance();
        long expiration_time = getPredictedExpirationTime();
        return Helper.getDurationText(res, expiration_time - now.getTimeInMillis());
    }

    /**
     * Precondition: Delayed state. The result is the overrun, now minus expiration; e.g. 15
     * minutes late gives 900,000 ms.
     */
    public String getExcessesDurationText(Resources res) {
        Assert.assertTrue(isDelayed());
        Calendar now = Calendar.getInstance();
        long expiration_time = getPredictedExpirationTime();
        return Helper.getDurationText(res, now.getTimeInMillis() - expiration_time);
    }

    /**
     * Returns null when the value is unchanged. Otherwise it records the old value, the new value
     * and this plan's Id in a PlanDelay, then applies the new start, so Id should be set before
     * calling.
     */
    public PlanDelay updateStartDate(long StartDate) {
        PlanDelay delay = null;
        if (this.StartDate != StartDate) {
            delay = new PlanDelay();
            delay.setType(PlanDelay.TypeStartDate);
            delay.setValueBefore(this.StartDate);
            delay.setValueAfter(StartDate);
            delay.setPlanRef(Id);
            this.StartDate = StartDate;
        }

        return delay;
    }

    /**
     * Mirrors updateStartDate for the duration: null when unchanged, otherwise a PlanDelay of type
     * TypeDuration holding the old and new minute counts.
     */
    public PlanDelay updatePredictedDuration(int durationInMinutes) {
        PlanDelay delay = null;
        if (this.PredictedDurationInMinutes != durationInMinutes) {
            delay = new PlanDelay();
            delay.setType(PlanDelay.TypeDuration);
            delay.setValueBefore(this.PredictedDurationInMinutes);
            delay.setValueAfter(durationInMinutes);
            delay.setPlanRef(Id);
            this.PredictedDurationInMinutes = durationInMinutes;
        }

        return delay;
    }

    public void setUpdatedTime(long UpdatedTime) {
        this.UpdatedTime = UpdatedTime;
    }

    public long getUpdatedTime() {
        return UpdatedTime;
    }

    /**
     * An empty description with no accessory yields null, and an empty description with an
     * accessory gets the placeholder text; a null description throws from isEmpty. Creation,
     * completion, start and updated times all take the same instant, and a zero duration makes
     * expiration equal the start.
     */
    public static Plan createIdea(String description, Uri accessory) {
        if (description.isEmpty()) {
            if (accessory == null) {
                return null;
            }
            description = BlankIdeaDescription;
        }

        long now = Helper.getCurrentMs();
        Plan planItem = new Plan();
        planItem.Description = description;
        planItem.CreationTime = now;
        planItem.CompletionTime = now;
        planItem.State = StateIdea;
        planItem.is_alert_on_start_ = false;
        planItem.is_alert_on_expiring_ = false;
        planItem.postpone_times_ = 0;
        planItem.PredictedDurationInMinutes = 0;

        planItem.StartDateType = NotDaily;
        planItem.StartDate = now;

        planItem.UpdatedTime = now;

        if (accessory != null) {
            planItem.Accessory = accessory.toString();
        }
        return planItem;
    }

    public String getAccessory() {
        return Accessory;
    }

    public void setAccessory(String Accessory) {
        this.Accessory = Accessory;
    }

    public boolean isBlankIdea() {
        return (State == StateIdea) && Description.equals(BlankIdeaDescription);
    }
}
