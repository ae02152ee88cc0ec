/*
 * Lists delay reasons with their reference counts in a ListView, loaded from the provider's
 * top-reason URI. The view, adapter and loader callbacks are built on the first onCreateView and
 * reused after that. Each time the tab is selected, onSelected starts or restarts the query, and
 * the callbacks swap the resulting cursor into the adapter.
 */
package com.kh.planning;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.ref.WeakReference;

public class StatisticsReasonFragment extends TabFragment
{
	private View WholeView;
	private TopReasonAdapter ReasonAdapter;
	private ReasonLoader Loader;
	private Loader<Cursor> TheReasonLoader;

	public StatisticsReasonFragment()
	{
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A view can have only one parent, so the kept view is detached from its old container
		// before it is returned again.
		if (WholeView != null)
		{
			ViewGroup parent = (ViewGroup)WholeView.getParent();
			if (parent != null) parent.removeView(WholeView);

			return WholeView;
		}

		WholeView = inflater.inflate(R.layout.statistics_reason, null);
		ListView topReason = (ListView)WholeView.findViewById(R.id.top_10_reasons);
		// The adapter starts with no cursor and shows nothing until the first load arrives.
		ReasonAdapter = new TopReasonAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		topReason.setAdapter(ReasonAdapter);

		Loader = new ReasonLoader(this);

		return WholeView;
	}

	@Override
	public void onSelected()
	{
		// The first selection creates the loader. Later selections use restartLoader to re-run the
		// query rather than reuse the last result.
		if (TheReasonLoader == null)
		{
			TheReasonLoader = getLoaderManager().initLoader(Constants.LoaderId5, null, Loader);
		}
		else
		{
			TheReasonLoader = getLoaderManager().restartLoader(Constants.LoaderId5, null, Loader);
		}
	}

	/**
	 * Static and holding the fragment only weakly, so the callbacks do not keep the fragment
	 * alive.
	 */
	private static class ReasonLoader implements LoaderManager.LoaderCallbacks<Cursor>
	{
		private WeakReference<StatisticsReasonFragment> OwnerRef;

		public ReasonLoader(StatisticsReasonFragment owner)
		{
			OwnerRef = new WeakReference<StatisticsReasonFragment>(owner);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args)
		{
			CursorLoader loader = null;
			StatisticsReasonFragment owner = OwnerRef.get();

			if (owner != null)
			{
				// Yields "<DELAY_REASON_REF_ID>==<ID> AND <REASON_TABLE>.<ID><>1". This joins rows
				// whose reference id equals the id and leaves out the reason whose id is 1.
				StringBuffer selCondition = new StringBuffer();
				selCondition.append(PlanningProvider.DELAY_REASON_REF_ID)
						.append("==").append(PlanningProvider.ID)
						.append(" AND ").append(PlanningProvider.REASON_TABLE)
						.append(".").append(PlanningProvider.ID)
						.append("<>1");

				// The first and third projection columns are written as literal table-qualified
				// names rather than taken from PlanningProvider.
				loader = new CursorLoader(
						owner.getActivity(),
						PlanningProvider.TOP_REASON_URI,
						new String[] {"ReasonTable._id",
										PlanningProvider.REASON_DESC,
										"ReasonReferCountTable.refer_count"},
						selCondition.toString(),
						null,
						null);
			}

			// Null when the fragment has already been collected.
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data)
		{
			StatisticsReasonFragment owner = OwnerRef.get();

			if (owner != null)
			{
				// swapCursor leaves the old cursor open, which fits here because the loader owns
				// and closes its cursors.
				owner.ReasonAdapter.swapCursor(data);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{
			StatisticsReasonFragment owner = OwnerRef.get();

			if (owner != null)
			{
				// Drops the adapter's reference before the loader closes the cursor.
				owner.ReasonAdapter.swapCursor(null);
			}
		}
	}
}
