/*
 * Draws a two-day planner as a vertical stack of equal-height rows. After a title row, each of 48
 * view slots gets a filling row, coloured by whether today's and tomorrow's slot is occupied.
 * Time-labelled rows sit at the top, between slots and at the bottom. Tomorrow's schedule index is
 * always today's plus 48, so one PeriodScheduler taken from the application object holds both
 * days. A weakly held observer reposts scheduler changes to the view, which rebuilds every row
 * through showScheduler; the observer is registered at construction and on each attach, and
 * unregistered on detach.
 */
package com.kh.planning;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class ScheduleView extends LinearLayout {
	/**
	 * Pixel height given to every row through the shared layout params built in showScheduler.
	 */
	private int RowHeight;
	/**
	 * Time labels indexed by schedule index, not view index. The 12- or 24-hour set is chosen once
	 * at construction, so a later change of the system setting needs a new view.
	 */
	private String[] Title;
	
	private PeriodScheduler SchedulerRef;
	private LayoutInflater ViewInflater;
	private boolean Is24Hour;
	
	/**
	 * Holds the view only weakly, so the scheduler's reference to this observer does not keep a
	 * discarded view alive; once the view is collected, changes are ignored.
	 */
	private static class ScheduleObserver implements PeriodScheduler.SchedulerObserver {
		private WeakReference<ScheduleView> OwnerRef;
		
		public ScheduleObserver(ScheduleView owner) {
			OwnerRef = new WeakReference<ScheduleView>(owner);
		}

		@Override
		public void onScheduleChange() {
			final ScheduleView ownerRef = OwnerRef.get();
			if (ownerRef != null) {
				// The service changes the scheduler on its own thread; the rows are rebuilt on the
				// view's thread.
				ownerRef.post(new Runnable() {
					@Override
					public void run() {
						ownerRef.showScheduler();
					}
				});
			}
		}
	}
	
	public ScheduleView(Context context) {
		super(context);
		
		init(context);
	}

	public ScheduleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	public ScheduleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	private void init(Context context) {
		ViewInflater = LayoutInflater.from(context);
		// The scheduler comes from the application object, so every ScheduleView reads the same
		// state.
		SchedulerRef = ((PlanningApp) getContext().getApplicationContext()).getPlanScheduler();
		
		RowHeight = getResources().getDimensionPixelSize(R.dimen.scheduler_view_segment_height);

		Is24Hour = DateFormat.is24HourFormat(context);
		if (Is24Hour) {
			Title = getResources().getStringArray(R.array.schedule_view_title24);
		} else {
			Title = getResources().getStringArray(R.array.schedule_view_title);
		}
		
		SchedulerRef.registerObserver(new ScheduleObserver(this));

		setOrientation(LinearLayout.VERTICAL);
		showScheduler();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registers again on each attach, so a view detached and attached again keeps getting
		// updates.
		SchedulerRef.registerObserver(new ScheduleObserver(this));
	}

	@Override
	protected void onDetachedFromWindow() {
		// Pairs with the registration in onAttachedToWindow, so no updates are delivered while the
		// view is off screen.
		SchedulerRef.unregisterObserver();
		
		super.onDetachedFromWindow();
	}
	
	/**
	 * Rebuilds from scratch; clearing first keeps repeated calls from stacking rows. The result is
	 * 98 rows: title, top, first filling, 47 margin-and-filling pairs, and bottom.
	 */
	public void showScheduler() {
		removeAllViews();
		
		LinearLayout.LayoutParams rowLayout =
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RowHeight);

		View title = getTitleView();
		addView(title, rowLayout);
		
		// View slot 0 is mapped to its schedule index; the same time tomorrow sits 48 entries
		// later.
		int index = PeriodScheduler.getScheduleIndexByViewIndex(0);
		int indexTomorrow = index + 48;
		boolean lastToday = SchedulerRef.getScheduleState(index);
		boolean lastTomorrow = SchedulerRef.getScheduleState(indexTomorrow);
		View top = getTopView(lastToday, lastTomorrow);
		addView(top, rowLayout);
		
		View topFilling = getFillingView(lastToday, SchedulerRef.getScheduleCount(index),
										 lastTomorrow, SchedulerRef.getScheduleCount(indexTomorrow));
		addView(topFilling, rowLayout);
		
		for (int i = 1; i < 48 ; ++i) {
			index = PeriodScheduler.getScheduleIndexByViewIndex(i);
			indexTomorrow = index + 48;
			boolean currentToday = SchedulerRef.getScheduleState(index);
			boolean currentTomorrow = SchedulerRef.getScheduleState(indexTomorrow);
			
			// A margin row shows the boundary between the previous slot (the last* values) and the
			// current one, so it must be built before those values are overwritten below.
			View margin = getMarginView(i, lastToday, currentToday, lastTomorrow, currentTomorrow);
			addView(margin, rowLayout);
			
			lastToday = currentToday;
			lastTomorrow = currentTomorrow;
			View filling = getFillingView(lastToday, SchedulerRef.getScheduleCount(index),
							   			  lastTomorrow, SchedulerRef.getScheduleCount(indexTomorrow));
			addView(filling, rowLayout);
		}
		
		// View index 48 labels the end of the last slot; its colours come from the state of slot
		// 47.
		View bottom = getBottomView(48, lastToday, lastTomorrow);
		addView(bottom, rowLayout);
	}
	
	/**
	 * In 12-hour mode only the first label gets an AM/PM marker, and not when that slot is the
	 * AM12 or PM12 index. For example, if view 0 maps to an AM slot, the result is its title plus
	 * a space plus the AM string, while every later label is the bare title.
	 */
	private String getTimeText(int index) {
		int correctIndex = PeriodScheduler.getScheduleIndexByViewIndex(index);
		
		if (!Is24Hour && index == 0 && correctIndex != PeriodScheduler.AM12Index && 
				correctIndex != PeriodScheduler.PM12Index) {
			if (PeriodScheduler.isAM(correctIndex)) {
				return Title[correctIndex] + " " + getResources().getString(R.string.time_am);
			} else {
				return Title[correctIndex] + getResources().getString(R.string.time_pm);
			}
		} else {
			return Title[correctIndex];
		}
	}
	
	private int getStateColorRes(boolean isOccupied) {
		return isOccupied?(R.color.occupied_period):(R.color.idle_period);
	}
	
	private View getTopView(boolean occupiedToday, boolean occupiedTomorrow) {
		// Inflated without a parent, so the layout's own root params are ignored; showScheduler
		// supplies rowLayout when adding it.
		View view = ViewInflater.inflate(R.layout.scheduler_top_view, null);
		
		TextView timeText = (TextView) view.findViewById(R.id.time_text);
		timeText.setText(getTimeText(0));
		
		setState(view, occupiedToday, occupiedTomorrow);

		return view;
	}
	
	/**
	 * The top pair of strips shows the slot ending at this boundary, and the bottom pair the slot
	 * starting at it.
	 */
	private View getMarginView(int index, boolean occupiedTodayTop, boolean occupiedTodayBottom,
							   boolean occupiedTomorrowTop, boolean occupiedTomorrowBottom) {
		View view = ViewInflater.inflate(R.layout.scheduler_margin_view, null);
	
		TextView timeText = (TextView) view.findViewById(R.id.time_text);
		timeText.setText(getTimeText(index));
		
		View stateTodayTop = view.findViewById(R.id.state_today_top);
		stateTodayTop.setBackgroundResource(getStateColorRes(occupiedTodayTop));
		
		View stateTodayBottom = view.findViewById(R.id.state_today_bottom);
		stateTodayBottom.setBackgroundResource(getStateColorRes(occupiedTodayBottom));
		
		View stateTomorrowTop = view.findViewById(R.id.state_tomorrow_top);
		stateTomorrowTop.setBackgroundResource(getStateColorRes(occupiedTomorrowTop));
		
		View stateTomorrowBottom = view.findViewById(R.id.state_tomorrow_bottom);
		stateTomorrowBottom.setBackgroundResource(getStateColorRes(occupiedTomorrowBottom));
		
		return view;		
	}
	
	private View getBottomView(int lastIndex, boolean occupiedToday, boolean occupiedTomorrow) {
		View view = ViewInflater.inflate(R.layout.scheduler_bottom_view, null);
			
		TextView timeText = (TextView) view.findViewById(R.id.time_text);
		timeText.setText(getTimeText(lastIndex));
		
		setState(view, occupiedToday, occupiedTomorrow);
		
		return view;
	}
	
	private View getFillingView(boolean occupiedToday, int countToday, boolean occupiedTomorrow, int countTomorrow) {
		View view = ViewInflater.inflate(R.layout.scheduler_filling_view, null);
		
		TextView stateToday = (TextView) view.findViewById(R.id.state_today);
		stateToday.setBackgroundResource(getStateColorRes(occupiedToday));
		// An occupied slot is expected to have a positive count. The text is set whenever the
		// count is positive, independent of the occupied flag, so an idle slot with zero count
		// stays blank.
		if (occupiedToday) { 
			Helper.assertMoreThan(countToday, 0);
		}
		if (countToday > 0) {
			stateToday.setText(getResources().getQuantityString(R.plurals.plan_unit, countToday, countToday));
		}		
		
		TextView stateTomorrow = (TextView) view.findViewById(R.id.state_tomorrow);
		stateTomorrow.setBackgroundResource(getStateColorRes(occupiedTomorrow));
		if (occupiedTomorrow) { 
			Helper.assertMoreThan(countTomorrow, 0);
		}
		if (countTomorrow > 0) {
			stateTomorrow.setText(getResources().getQuantityString(R.plurals.plan_unit, countTomorrow, countTomorrow));
		}		
		
		return view;
	}
	
	private View getTitleView() {
		return ViewInflater.inflate(R.layout.scheduler_title_view, null);
	}
	
	/**
	 * Shared by the top and bottom rows, so both layouts must contain state_today and
	 * state_tomorrow.
	 */
	private void setState(View view, boolean occupiedToday, boolean occupiedTomorrow) {
		View stateToday = view.findViewById(R.id.state_today);
		stateToday.setBackgroundResource(getStateColorRes(occupiedToday));
		
		View stateTomorrow = view.findViewById(R.id.state_tomorrow);
		stateTomorrow.setBackgroundResource(getStateColorRes(occupiedTomorrow));
	}
}
