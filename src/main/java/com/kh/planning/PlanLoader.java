package com.kh.planning;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

/**
 * Loads a single plan row by id and hands the built Plan to the interface; an empty or null cursor
 * produces no callback at all.
 */
public class PlanLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    private int plan_id_;
    private PlanLoaderInterface loaderIntf;
    private Context TheContext;

    public PlanLoader(Context ct, PlanLoaderInterface intf, int id) {
        plan_id_ = id;
        loaderIntf = intf;
        TheContext = ct;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id passed in is ignored; the plan is chosen by the id given to the
        // constructor.
        Uri plan_uri = ContentUris.withAppendedId(PlanningProvider.PLAN_URI, plan_id_);
        return new CursorLoader(TheContext, plan_uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The cursor belongs to the loader, which closes it and may deliver it again, so it is
        // left open here.
        if (cursor != null) {
            // A plan id with no matching row is passed over silently, so the listener is never
            // told the load found nothing.
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                Plan plan = DbHelper.buildPlan(cursor);
                loaderIntf.onPlanLoadFinished(plan);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
