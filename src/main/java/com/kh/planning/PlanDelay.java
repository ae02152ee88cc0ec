/*
 * Holds one recorded delay of a plan: which plan value changed (start date, duration or
 * expiration), its value before and after, when the change was made, and an optional reason given
 * as a reference or as text. The text getters turn these values into display strings through
 * Helper and the app's resources, choosing the format by Type.
 */
package com.kh.planning;

import android.content.Context;
import android.content.res.Resources;

public class PlanDelay {
    public static final int TypeStartDate = 0;
    public static final int TypeDuration = 1;
    public static final int TypePlanExpiration = 2;

    private int Id;
    private int Type;

    private long ValueBefore;
    private long ValueAfter;

    private long CreationTime;
    /**
     * -1 means no reason reference; hasReasonRef treats any value from 0 upward as set.
     */
    private int ReasonRef = -1;

    private String Reasons;
    private int PlanRef;

    public PlanDelay() {}

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getType() {
        return Type;    
    }

    public void setType(int type) {
        Type = type;
    }

    public long getValueBefore() {
        return ValueBefore;
    }

    public void setValueBefore(long value) {
        ValueBefore = value;
    }

    public long getValueAfter() {
        return ValueAfter;
    }

    public void setValueAfter(long value) {
        ValueAfter = value;
    }

    public long getCreationTime() {
        return CreationTime;
    }

    public String getCreationTimeText(Context context) {
        return Helper.getTimeText(context, CreationTime);
    }

    public String getCreationDateText(Context context) {
        return Helper.getWholeDateText(context, CreationTime);
    }

    public void setCreationTime(long timeMs) {
        CreationTime = timeMs;
    }

    public boolean hasReasonRef() {
        return ReasonRef > -1;
    }

    public int getReasonRef() {
        return ReasonRef;
    }

    public void setReasonRef(int ref) {
        ReasonRef = ref;
    }

    public String getValueBeforeText(Context context, Resources res) {
        return getValueText(context, res, ValueBefore);
    }

    public String getValueAfterText(Context context, Resources res) {
        return getValueText(context, res, ValueAfter);
    }

    private String getValueText(Context context, Resources res, long value) {
        String text;

        // Duration values are shown with the time_unit_minute plural after a cast to int, e.g. 90
        // picks the plural form for 90 and is formatted into it; every other type, including
        // unknown ones, is read as a time in milliseconds and shown as a whole date and time.
        if (Type == TypeDuration)
            text = res.getQuantityString(R.plurals.time_unit_minute, (int)value, (int)value);
        else
            text = Helper.getWholeDateTimeText(context, value);

        return text;
    }

    public String getDelayTypeText(Resources res) {
        String text;
        // Unlike getValueText, an unknown Type here throws IllegalArgumentException instead of
        // falling back to a format.
        if (Type == TypeStartDate)
            text = res.getString(R.string.delay_type_start_time);
        else if (Type == TypeDuration)
            text = res.getString(R.string.delay_type_duration);
        else if (Type == TypePlanExpiration)
            text = res.getString(R.string.delay_type_expiration);
        else
            throw new IllegalArgumentException("Illegal delay type");

        return text;
    }

    public int getPlanRef() {
        return PlanRef;
    }

    public void setPlanRef(int planRef) {
        PlanRef = planRef;
    }

    public void setReason(String reason) {
        Reasons = reason;
    }

    public String getReasons() {
        return Reasons;
    }

    public boolean hasReasonText() {
        // Null and the empty string both count as no reason text.
        return Reasons != null && !Reasons.isEmpty();
    }
}
