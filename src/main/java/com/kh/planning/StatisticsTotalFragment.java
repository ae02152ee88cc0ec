/*
 * Shows all plans split by state in a PercentageView. It works like the today tab but passes an
 * empty condition and adds an abandoned category. A StatisticsPlanLoader is created with the view
 * and restarted on each tab selection, and its listener rebuilds the view from the five counters.
 */
package com.kh.planning;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class StatisticsTotalFragment extends TabFragment
{
	private View WholeView;

	private PercentageView Percentage;

	private StatisticsPlanLoader StatisticsLoader;

	public StatisticsTotalFragment()
	{

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Returns the view built earlier after detaching it from its old parent, which addView
		// requires.
		if (WholeView != null)
		{
			ViewGroup parent = (ViewGroup)WholeView.getParent();
			if (parent != null) parent.removeView(WholeView);

			return WholeView;
		}

		WholeView = inflater.inflate(R.layout.statistics_total, null);
		Percentage = (PercentageView)WholeView.findViewById(R.id.percentage_today);
		// The int cast truncates the dimension rather than rounding it, unlike
		// getDimensionPixelSize.
		Percentage.setHeight((int)getResources().getDimension(R.dimen.percentage_view_height));

		// The empty condition leaves the plan query unfiltered. LoaderId2 and LoaderId3 serve the
		// two steps.
		StatisticsLoader = new StatisticsPlanLoader(getActivity(), getLoaderManager(), new StatisticsPlanLoaderListener(this), Constants.LoaderId2, Constants.LoaderId3, "");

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
		private WeakReference<StatisticsTotalFragment> OwnerRef;

		public StatisticsPlanLoaderListener(StatisticsTotalFragment owner)
		{
			OwnerRef = new WeakReference<StatisticsTotalFragment>(owner);
		}

		@Override
		public void onLoadFinish()
		{
			StatisticsTotalFragment owner = OwnerRef.get();

			if (owner != null)
			{
				int ReadyCount = owner.StatisticsLoader.getReadyCount();
				int UnderwayCount = owner.StatisticsLoader.getUnderwayCount();
				int OverdueCount = owner.StatisticsLoader.getOverdueCount();
				int CompletedCount = owner.StatisticsLoader.getCompletedCount();
				int AbandonedCount = owner.StatisticsLoader.getAbandonedCount();

				// Example: ready 2, underway 1, overdue 0, completed 3, abandoned 4 give a total
				// of 10. Abandoned comes only from the statistics step.
				int Total = ReadyCount + UnderwayCount + OverdueCount + CompletedCount + AbandonedCount;

				// Clears earlier entries before the five categories are added again.
				owner.Percentage.removeAllViews();
				owner.Percentage.setTotal(Total);

				String[] texts = owner.getResources().getStringArray(R.array.plan_state_value);

				owner.Percentage.addType(texts[Plan.StateReady], ReadyCount, R.color.plan_state_ready);
				owner.Percentage.addType(texts[Plan.StateUnderway], UnderwayCount, R.color.plan_state_underway);
				owner.Percentage.addType(texts[Plan.StateDelayed], OverdueCount, R.color.plan_state_delayed);
				owner.Percentage.addType(texts[Plan.StateCompleted], CompletedCount, R.color.plan_state_completed);
				// Label lookup relies on the array order matching Plan.StateAbandoned as well.
				owner.Percentage.addType(texts[Plan.StateAbandoned], AbandonedCount, R.color.plan_state_abandoned);
			}
		}
	}
}
