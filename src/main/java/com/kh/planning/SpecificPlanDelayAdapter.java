/*
 * Binds each row of a plan-delay cursor to the plan_delay layout. newView inflates the row, and
 * bindView turns the current cursor row into a PlanDelay. It then fills in the timestamps, a "type
 * from before to after" line and an optional reason. The adapter starts with no cursor and
 * registers a content observer.
 */
package com.kh.planning;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SpecificPlanDelayAdapter extends CursorAdapter {
    
    public SpecificPlanDelayAdapter(Context context) {
        super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }
    @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater.inflate(R.layout.plan_delay, null);
    }    

    @Override public void bindView(View view, Context context, Cursor cursor) {
        // Reads the cursor's current row, which CursorAdapter has already moved to this item's
        // position.
        PlanDelay delay = DbHelper.buildSpecificPlanDelay(cursor);
        // 延误的日期和时间
        TextView delay_datestamp = (TextView)view.findViewById(R.id.plan_delay_datestamp);
        delay_datestamp.setText(delay.getCreationDateText(context));
        TextView delay_timestamp = (TextView)view.findViewById(R.id.plan_delay_timestamp);
        delay_timestamp.setText(delay.getCreationTimeText(context));
        // 日期延误
        TextView delay_text = (TextView)view.findViewById(R.id.delay);
        Resources res = context.getResources();
        // The parts are joined with single spaces in this order: type, from-word, before-value,
        // to-word, after-value.
        StringBuffer delay_from_to = new StringBuffer();  
        delay_from_to
        .append(delay.getDelayTypeText(context.getResources()))       // “日期”
        .append(" ")
        .append(res.getString(R.string.delay_value_from))               // “从”
        .append(" ")
        .append(delay.getValueBeforeText(context, res))                // “7月1日” 
        .append(" ")
        .append(res.getString(R.string.delay_value_to))                 // “到”
        .append(" ")
        .append(delay.getValueAfterText(context, res));                // “8月1日"
        delay_text.setText(delay_from_to.toString());
        
        // 延误原因
        TextView reason_title = (TextView)view.findViewById(R.id.plan_delay_value_title);
        TextView reason_text = (TextView)view.findViewById(R.id.plan_delay_reason);
        String reason = delay.getReasons();
        // Rows are reused, so both branches set visibility explicitly. Otherwise a row hidden for
        // an empty reason would stay hidden when rebound to a row that has a reason.
        if (reason == null || reason.isEmpty()) {
            reason_title.setVisibility(View.GONE);
            reason_text.setVisibility(View.GONE);
        }
        else {
            reason_title.setVisibility(View.VISIBLE);
            reason_text.setVisibility(View.VISIBLE);
            reason_text.setText(delay.getReasons());
        }
    }     
}
