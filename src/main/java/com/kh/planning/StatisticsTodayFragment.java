/*
 * Shows today's plans split by state in a PercentageView, above a ScheduleView built in code.
 * onCreateView builds a selection for plans started or completed today and hands it to a
 * StatisticsPlanLoader, which begins loading at once. Each tab selection calls restart, and the
 * listener redraws the percentage view from four counters, leaving out abandoned.
 */
package com.kh.planning;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class StatisticsTodayFragment extends TabFragment
{
	private View WholeView;

	//Kept so the same schedule view is reused when the view is recreated
	private ScheduleView Schedule;
	/**
	 * Created together with Schedule and reused with it.
	 */
	private LinearLayout.LayoutParams ScheduleLayout;

	private PercentageView Percentage;

	private StatisticsPlanLoader StatisticsLoader;

	public StatisticsTodayFragment()
	{

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Returns the view built earlier after detaching it, since a view with a parent cannot be
		// added to another.
		if (WholeView != null)
		{
			ViewGroup parent = (ViewGroup)WholeView.getParent();
			if (parent != null) parent.removeView(WholeView);

			return WholeView;
		}

		WholeView = inflater.inflate(R.layout.statistics_today, null);
		Percentage = (PercentageView)WholeView.findViewById(R.id.percentage_today);
		// getDimensionPixelSize rounds the dimension to whole pixels.
		Percentage.setHeight(getResources().getDimensionPixelSize(R.dimen.percentage_view_height));

		if (Schedule == null)
		{
			Schedule = new ScheduleView(getActivity());

			ScheduleLayout = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			ScheduleLayout.gravity = Gravity.CENTER_HORIZONTAL;
		}
		else
		{
			// A kept Schedule still sits in its old container and must be removed before addView,
			// which rejects a view that already has a parent.
			ViewGroup scheduleParent = (ViewGroup)Schedule.getParent();
			scheduleParent.removeView(Schedule);
		}

		LinearLayout scheduleContainer = (LinearLayout)WholeView.findViewById(R.id.container);
		scheduleContainer.addView(Schedule, ScheduleLayout);

		long todayStart = Helper.getClockOfToday(0);
		long todayEnd = Helper.getClockTomorrow(0);

		StringBuffer condition = new StringBuffer();
		// Matches plans whose start date lies in [todayStart, todayEnd) or whose completion lies
		// strictly between todayStart and todayEnd.
		condition.append(PlanningProvider.START_DATE).append("<").append(todayEnd).
				append(" AND ").append(PlanningProvider.START_DATE).append(">=").append(todayStart).
				append(") OR (").
				append(PlanningProvider.COMPLETION).append("<").append(todayEnd).
				append(" AND ").append(PlanningProvider.COMPLETION).append(">").append(todayStart);

		// Uses LoaderId0 and LoaderId1 for the plan and statistics steps.
		StatisticsLoader = new StatisticsPlanLoader(getActivity(), getLoaderManager(), new StatisticsPlanLoaderListener(this), Constants.LoaderId0, Constants.LoaderId1, condition.toString());

		return WholeView;
	}

	@Override
	public void onSelected()
	{
		StatisticsLoader.restart();
	}

	/**
	 * Holds the fragment weakly so a pending load does not keep it alive.
	 */
	private static class StatisticsPlanLoaderListener implements StatisticsPlanLoader.LoadFinishListener
	{
		private WeakReference<StatisticsTodayFragment> OwnerRef;

		public StatisticsPlanLoaderListener(StatisticsTodayFragment owner)
		{
			OwnerRef = new WeakReference<StatisticsTodayFragment>(owner);
		}

		@Override
		public void onLoadFinish()
		{
			StatisticsTodayFragment owner = OwnerRef.get();

			if (owner != null)
			{
				int ReadyCount = owner.StatisticsLoader.getReadyCount();
				int UnderwayCount = owner.StatisticsLoader.getUnderwayCount();
				int OverdueCount = owner.StatisticsLoader.getOverdueCount();
				int CompletedCount = owner.StatisticsLoader.getCompletedCount();

				// Example: ready 2, underway 1, overdue 0, completed 3 give a total of 6. The
				// completed figure already includes the statistic values added by the loader.
				int Total = ReadyCount + UnderwayCount + OverdueCount + CompletedCount;

				// Clears the previous entries so that repeated loads do not stack new ones on top.
				owner.Percentage.removeAllViews();
				owner.Percentage.setTotal(Total);

				// The labels are looked up by the Plan state constants, so the array order must
				// follow those values.
				String[] texts = owner.getResources().getStringArray(R.array.plan_state_value);

				owner.Percentage.addType(texts[Plan.StateReady], ReadyCount, R.color.plan_state_ready);
				owner.Percentage.addType(texts[Plan.StateUnderway], UnderwayCount, R.color.plan_state_underway);
				owner.Percentage.addType(texts[Plan.StateDelayed], OverdueCount, R.color.plan_state_delayed);
				owner.Percentage.addType(texts[Plan.StateCompleted], CompletedCount, R.color.plan_state_completed);

				owner.Percentage.invalidate();
			}
		}
	}
}
