/*
 * Binds rows of referred reasons to a list item: the description text, and a count line such as
 * "referred" followed by a unit. A count of 2 uses its own "twice" string, and every other count
 * uses a plural resource formatted with that count.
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

public class TopReasonAdapter extends CursorAdapter {

	public TopReasonAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	public TopReasonAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int index = cursor.getColumnIndexOrThrow(PlanningProvider.REASON_DESC);
		TextView desc = (TextView) view.findViewById(R.id.description);
		desc.setText(cursor.getString(index));

		// Unlike the description column, a missing count column is not reported here by an
		// exception.
		index = cursor.getColumnIndex(PlanningProvider.REASON_REFER_COUNT);
		TextView count = (TextView) view.findViewById(R.id.count);
		Resources res=context.getResources();
		int c = cursor.getInt(index);
		StringBuffer buf = new StringBuffer();
		if (c == 2)
			buf.append(res.getString(R.string.reason_referred)).append(" ")
					.append(res.getString(R.string.twice_unit));
		else
			buf.append(res.getString(R.string.reason_referred))
					.append(" ")
					.append(res.getQuantityString(R.plurals.times_unit, c, c));
		count.setText(buf.toString());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflates without a parent view, so the layout is not attached here.
		return inflater.inflate(R.layout.top_referred_reason, null);
	}
	
}
