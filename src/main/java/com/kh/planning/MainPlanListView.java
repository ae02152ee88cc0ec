/*
 * Shows the plans that match a selection and sort order, queried from PlanningProvider through a
 * loader of the hosting FragmentActivity and bound row by row into PlanView items. The caller sets
 * the condition and sort, then calls init, which builds the adapter and starts the loader; later
 * refreshes restart the loader with the current condition. A content observer restarts it on every
 * change while registered, and the Changed flag makes the next refresh reload after the observer
 * was off or the list was recycled. Complete and abandon are not done here; they are sent to
 * PlanningService as intents.
 */
package com.kh.planning;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * The list of plans matching a condition, loaded through a CursorLoader of the hosting activity.
 * A tap opens the plan's details; when operable, a long press completes or abandons it.
 */
public class MainPlanListView extends ListView {
    /**
     * Selection and order are read only when a loader is created, so new values take effect at the
     * next refreshPlanList.
     */
    private String Condition;
    private String SortBy;
    private int LoaderId;
    /**
     * Set when plan changes may have been missed, while the observer is off or after recycle;
     * cleared on the reload it causes.
     */
    private boolean Changed = false;
    private PageFillingView Footer;
    private CursorAdapter Adapter;
    private LoaderCallbacks Callbacks = new LoaderCallbacks();
    /**
     * The Handler is made on the thread that builds the view, so onChange runs there, on the UI
     * thread when the view is inflated normally.
     */
    private ContentObserver PlanObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            refreshPlanList(true);
        }
    };

    public MainPlanListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCondition(String condition) {
        Condition = condition;
    }

    public void setSortBy(String sortBy) {
        SortBy = sortBy;
    }

    /**
     * The footer page is added when withPageFilling is set; complete and abandon are offered on a
     * long press when operable is set.
     */
    public void init(int loaderId, boolean withPageFilling, boolean operable) {
        // init must run before getPlan, recycle or refreshPlanList, which all use the adapter and
        // loader id it sets up.
        LoaderId = loaderId;
        if (withPageFilling) {
            Footer = new PageFillingView(getContext());
            // Added as not selectable, so tapping the footer reaches no click listener and data
            // positions still match adapter positions.
            addFooterView(Footer, null, false);
        }
        Adapter = new CursorAdapter(getContext(), null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return new PlanView(context);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ((PlanView) view).setPlan(DbHelper.buildPlan(cursor));
            }
        };
        setAdapter(Adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openPlan(getPlan(position));
            }
        });
        if (operable) {
            setOnItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    askCompleteOrAbandon(getPlan(position));
                    return true;
                }
            });
        }
        // initLoader reuses a loader already kept under this id, such as after a rotation, and
        // delivers its data without querying again.
        getLoaderManager().initLoader(LoaderId, null, Callbacks);
    }

    private LoaderManager getLoaderManager() {
        // The view's context must be a FragmentActivity; any other context fails this cast.
        return ((FragmentActivity) getContext()).getSupportLoaderManager();
    }

    private Plan getPlan(int position) {
        // CursorAdapter.getItem moves the shared cursor to the position, and the plan is built
        // from that row.
        return DbHelper.buildPlan((Cursor) Adapter.getItem(position));
    }

    /**
     * Ideas have no duration for the editor to show, so they do not open.
     */
    private void openPlan(Plan plan) {
        if (!plan.isIdea()) {
            Intent details = new Intent(getContext(), PlanDetailsActivity.class);
            details.putExtra(Plan.IdTitle, plan.getId());
            details.putExtra(Plan.DailyTitle, plan.isDaily());
            getContext().startActivity(details);
        }
    }

    /**
     * A completed plan can only be abandoned; abandoning asks for confirmation first.
     */
    private void askCompleteOrAbandon(final Plan plan) {
        final Context context = getContext();
        String abandon = context.getString(R.string.plan_abandon_note_text);
        // A completed plan offers only abandon, at index 0, which is why the click below checks
        // completion before reading index 0 as complete.
        String[] choices = plan.isCompleted() ? new String[] { abandon }
                : new String[] { context.getString(R.string.plan_complete_note_text), abandon };
        new AlertDialog.Builder(context).setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!plan.isCompleted() && which == 0) {
                    Intent complete = getPlanIntent(Constants.CompletePlanAction, plan);
                    // The completion time is the moment of the choice, not when the service runs.
                    complete.putExtra(PlanningProvider.COMPLETION, Helper.getCurrentMs());
                    context.startService(complete);
                } else {
                    Helper.showConfirmDialog((FragmentActivity) context, R.string.app_name,
                            R.string.abandon_alert_dialog_message, new ConfirmDialogInterface() {
                        @Override
                        public void onPositiveClick() {
                            Intent abandon = getPlanIntent(Constants.AbandonPlanAction, plan);
                            abandon.putExtra(PlanningProvider.COMPLETION, plan.isCompleted());
                            context.startService(abandon);
                        }

                        @Override
                        public void onNegativeClick() { }
                    });
                }
            }
        }).show();
    }

    /**
     * The extras the service's complete and abandon handlers read; the start date type is the
     * scheduler's, so a daily plan releases its periods as daily.
     */
    private Intent getPlanIntent(String action, Plan plan) {
        Intent callService = Helper.getServiceIntent(getContext(), action);
        callService.putExtra(Plan.IdTitle, plan.getId());
        callService.putExtra(Plan.DailyTitle, plan.isDaily());
        callService.putExtra(PlanningProvider.START_DATE, plan.getStartDate());
        callService.putExtra(PlanningProvider.START_DATE_TYPE, plan.getDateType());
        callService.putExtra(PlanningProvider.DURATION_PREDICTED, plan.getPredictedDuration());
        return callService;
    }

    /**
     * Reloads when asked to anyway, or when the plans changed since the last load.
     */
    public void refreshPlanList(boolean reloadAnyway) {
        if (reloadAnyway || Changed) {
            Changed = false;
            // restartLoader drops the old query and runs a new one with the current condition and
            // sort.
            getLoaderManager().restartLoader(LoaderId, null, Callbacks);
        }
    }

    public void scrollHead() {
        setSelection(0);
    }

    public void registerContentObserver() {
        // Passing true also reports changes to URIs below the plan URI.
        getContext().getContentResolver().registerContentObserver(PlanningProvider.PLAN_URI, true, PlanObserver);
    }

    /**
     * Changes made while no one observes are not seen, so the next refresh reloads.
     */
    public void unregisterContentObserver() {
        getContext().getContentResolver().unregisterContentObserver(PlanObserver);
        Changed = true;
    }

    public void showAdPlaying(PageFillingView.AdRefreshClickListener listener) {
        if (Footer != null) {
            Footer.showAdPlaying(listener);
        }
    }

    public void hideAdPlaying() {
        if (Footer != null) {
            Footer.hideAdPlaying();
        }
    }

    /**
     * Empties the list; a view kept for reuse loads again at its next refresh.
     */
    public void recycle() {
        // Only the adapter lets go of the cursor; the loader still owns it.
        Adapter.swapCursor(null);
        Changed = true;
    }

    private class LoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(getContext(), PlanningProvider.PLAN_URI, null, Condition, null, SortBy);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            Adapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The loader is about to close its cursor, so the adapter must stop using it first.
            Adapter.swapCursor(null);
        }
    }
}
