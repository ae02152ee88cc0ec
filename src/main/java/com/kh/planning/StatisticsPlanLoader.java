/*
 * Tallies plan counts by state through two chained cursor loads on a LoaderManager, then tells the
 * caller when the totals are ready. The constructor starts the plan query. When that query
 * finishes, its callback resets the five counters, counts the rows by STATE, and starts or
 * restarts the statistics query. The statistics callback adds the abandoned and completed
 * statistic values to the same counters and then calls the caller's listener. The getters are
 * therefore meant to be read from that listener, once both steps have run.
 */
package com.kh.planning;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

public class StatisticsPlanLoader
{
	public interface LoadFinishListener
	{
		public void onLoadFinish();
	}

	/**
	 * Links the two steps. The first time it calls initLoader. After that it calls restartLoader,
	 * which drops the earlier statistics loader under that id and queries again. Calling
	 * initLoader again would reuse the old loader and could hand back its last cursor.
	 */
	private LoadFinishListener OnPlanCountLoadFinish = new LoadFinishListener()
	{
		@Override
		public void onLoadFinish()
		{
			if (TheStatisticsLoader == null)
			{
				TheStatisticsLoader = TheLoaderManager.initLoader(StatisticsCountLoaderIndex, null, StatisticsLoader);
			}
			else
			{
				TheStatisticsLoader = TheLoaderManager.restartLoader(StatisticsCountLoaderIndex, null, StatisticsLoader);
			}
		}
	};
	
	private LoaderManager TheLoaderManager;

	/**
	 * Null until the plan step first finishes, which is how the listener above picks initLoader
	 * over restartLoader.
	 */
	private Loader<Cursor> TheStatisticsLoader;
	/**
	 * Set by the constructor, so restart falls back to initLoader only if this is null.
	 */
	private Loader<Cursor> TheLoader;

	private StatisticsCountLoader StatisticsLoader;
	private PlanCountLoader ThePlanLoader;

	/**
	 * The LoaderManager keys loaders by id, so these two ids must differ from each other and from
	 * any other loader on the same manager.
	 */
	private int PlanCountLoaderIndex;
	private int StatisticsCountLoaderIndex;

	/**
	 * Counters accumulate across both queries, so each delivery of the plan counts resets them
	 * first, or totals double.
	 */
	private int ReadyCount = 0;
	private int UnderwayCount = 0;
	private int OverdueCount = 0;
	private int CompletedCount = 0;
	private int AbandonedCount = 0;
	
	/**
	 * Selection passed to the plan query only; the statistics query has no selection. An empty
	 * string is passed by one caller.
	 */
	private String Condition;
	
	/**
	 * Both listeners are set before initLoader. If a loader already exists under that id with
	 * data, initLoader can deliver it at once, and onLoadFinished would otherwise find a null
	 * listener.
	 */
	public StatisticsPlanLoader(Context ctx, LoaderManager loader, LoadFinishListener listener,
	                            int planCountLoaderIndex, int statisticsCountLoaderIndex, String condition)
	{
		TheLoaderManager = loader;

		PlanCountLoaderIndex = planCountLoaderIndex;
		StatisticsCountLoaderIndex = statisticsCountLoaderIndex;
		
		Condition = condition;

		ThePlanLoader = new PlanCountLoader(ctx);
		ThePlanLoader.setListener(OnPlanCountLoadFinish);
		StatisticsLoader = new StatisticsCountLoader(ctx);
		StatisticsLoader.setListener(listener);

		TheLoader = TheLoaderManager.initLoader(PlanCountLoaderIndex, null, ThePlanLoader);
	}

	/**
	 * Reloads the plan counts; the statistics are loaded once the plans are counted.
	 */
	public void restart()
	{
		if (TheLoader == null)
		{
			TheLoader = TheLoaderManager.initLoader(PlanCountLoaderIndex, null, ThePlanLoader);
		}
		else
		{
			TheLoader = TheLoaderManager.restartLoader(PlanCountLoaderIndex, null, ThePlanLoader);
		}
	}

	public int getReadyCount()
	{
		return ReadyCount;
	}

	public int getUnderwayCount()
	{
		return UnderwayCount;
	}

	public int getOverdueCount()
	{
		return OverdueCount;
	}

	public int getCompletedCount()
	{
		return CompletedCount;
	}

	public int getAbandonedCount()
	{
		return AbandonedCount;
	}

	/**
	 * Counts plan rows by state and then hands over to OnPlanCountLoadFinish, which starts the
	 * statistics step.
	 */
	private class PlanCountLoader implements LoaderManager.LoaderCallbacks<Cursor>
	{
		private Context TheContext;
		private LoadFinishListener LoadFinishedListener;

		public PlanCountLoader(Context ctx)
		{
			TheContext = ctx;
		}

		public void setListener(LoadFinishListener listener)
		{
			LoadFinishedListener = listener;
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args)
		{
			// Asks only for the id and state columns, filtered by Condition and sorted by state.
			return new CursorLoader(
					TheContext,
					PlanningProvider.PLAN_URI,
					new String[]{PlanningProvider.ID, PlanningProvider.STATE},
					Condition,
					null,
					PlanningProvider.STATE);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
		{
			// The same rows may be delivered again, so each delivery counts from zero; the
			// statistics step that follows adds its rows.
			ReadyCount = 0;
			UnderwayCount = 0;
			OverdueCount = 0;
			CompletedCount = 0;
			AbandonedCount = 0;

			// With no rows all counters stay zero, but the listener is still called so the
			// statistics step still runs.
			if (cursor.getCount() == 0)
			{
				LoadFinishedListener.onLoadFinish();
				return;
			}

			// The loader owns the cursor and may deliver it again, so it is read from the start
			// and left open.
			cursor.moveToPosition(-1);

			while (cursor.moveToNext())
			{
				int columnIndex = cursor.getColumnIndexOrThrow(PlanningProvider.STATE);
				int columnValue = cursor.getInt(columnIndex);
				
				// Initial and ready both count as ready. Rows whose state matches none of the four
				// checks are not counted here, so AbandonedCount stays zero after this step.
				// Example: states Initial, Ready, Delayed, Completed give ready 2, overdue 1,
				// completed 1.
				if (columnValue == Plan.StateInitial || columnValue == Plan.StateReady)
				{
					++ReadyCount;
				}
				else if (columnValue == Plan.StateUnderway)
				{
					++UnderwayCount;
				}
				else if (columnValue == Plan.StateDelayed)
				{
					++OverdueCount;
				}
				else if (columnValue == Plan.StateCompleted)
				{
					++CompletedCount;
				}
			}

			// This listener is OnPlanCountLoadFinish, not the caller's.
			LoadFinishedListener.onLoadFinish();
		}

		/**
		 * The cursor is not kept past onLoadFinished, so there is nothing to release here.
		 */
		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{
			
		}
	}
	
	/**
	 * Adds statistic rows to the counters left by the plan step; it does not reset them.
	 */
	private class StatisticsCountLoader implements LoaderManager.LoaderCallbacks<Cursor>
	{
		private Context TheContext;
		private LoadFinishListener LoadFinishedListener;

		public StatisticsCountLoader(Context ctx)
		{
			TheContext = ctx;
		}

		public void setListener(LoadFinishListener listener)
		{
			LoadFinishedListener = listener;
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args)
		{
			// A null projection, selection and sort order fetch every column and row of the
			// statistics table, so Condition does not narrow this step.
			return new CursorLoader(
					TheContext,
					PlanningProvider.STATISTIC_URI,
					null,
					null,
					null,
					null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
		{
			// With no rows the caller is notified with the plan-step counts unchanged.
			if (cursor.getCount() == 0)
			{
				LoadFinishedListener.onLoadFinish();
				return;
			}

			// The loader owns the cursor and may deliver it again, so it is read from the start
			// and left open.
			cursor.moveToPosition(-1);

			while (cursor.moveToNext())
			{
				int columnIndex = cursor.getColumnIndexOrThrow(PlanningProvider.STATISTIC_TYPE);
				int statisticsType = cursor.getInt(columnIndex);

				columnIndex = cursor.getColumnIndexOrThrow(PlanningProvider.STATISTIC_VALUE);
				int statisticsValue = cursor.getInt(columnIndex);

				// Rows of other statistic types are skipped. Example: the plan step leaves
				// completed at 4, then rows (abandon, 3), (completed, 2), (abandon, 1) give
				// abandoned 4 and completed 6.
				if (statisticsType == Constants.StatisticAbandonCount)
				{
					AbandonedCount += statisticsValue;
				}
				else if (statisticsType == Constants.StatisticCompletedCount)
				{
					CompletedCount += statisticsValue;
				}
			}

			// This is the listener the caller passed to the constructor; it fires only after both
			// steps.
			LoadFinishedListener.onLoadFinish();
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{
			
		}
	}
}
