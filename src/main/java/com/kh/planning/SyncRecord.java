/*
 * Models one row of the sync table, which links a local plan id to a remote task id together with
 * the server's last-synced updated time and a flag. The flag goes through clear, updated and
 * deleted during a pass. Static helpers reset every flag at once and sweep out rows a pass left
 * clear or marked deleted, together with their plans or remote tasks.
 */
package com.kh.planning;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.api.services.tasks.Tasks;

import java.io.IOException;

public class SyncRecord {
	public static final int SyncClear=0;
	public static final int SyncUpdated=1;
	public static final int SyncDeleted=2;
	
	/**
	 * An Id of 0 means the row is not yet in the table; save decides between insert and update on
	 * this value.
	 */
	private int Id=0;
	private int PlanRefId;
	private String TaskId;
	/**
	 * Server-side updated time of the task at the last sync, compared with plan and task times to
	 * find newer changes.
	 */
	private long UpdatedTimestamp;
	private int Flag;
	
	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public int getPlanRefId() {
		return PlanRefId;
	}

	public void setPlanRefId(int planRefId) {
		PlanRefId = planRefId;
	}

	public String getTaskId() {
		return TaskId;
	}

	public void setTaskId(String taskId) {
		TaskId = taskId;
	}

	public long getUpdatedTimestamp() {
		return UpdatedTimestamp;
	}

	public void setUpdatedTimestamp(long updatedTimestamp) {
		UpdatedTimestamp = updatedTimestamp;
	}
	
	public int getFlag() {
		return Flag;
	}

	public boolean isClear() {
		return (Flag==SyncClear);
	}
	
	public void clear() {
		Flag =SyncClear;
	}
	
	public boolean isUpdated() {
		return (Flag==SyncUpdated);
	}
	
	public void markAsUpdated() {
		Flag=SyncUpdated;
	}
	
	public boolean isDeleted() {
		return (Flag==SyncDeleted);
	}
	
	public void markAsDeleted() {
		Flag=SyncDeleted;
	}
	
	public void setFlag(int flag) {
		this.Flag = flag;
	}

	/**
	 * Reads the cursor's current row; getColumnIndexOrThrow throws if any sync column is missing.
	 */
	public static SyncRecord parseRecord(Cursor record) {
		SyncRecord row=new SyncRecord();
		int index;
		index = record.getColumnIndexOrThrow(PlanningProvider.ID);
		row.setId(record.getInt(index));
		
		index = record.getColumnIndexOrThrow(PlanningProvider.SYNC_PLAN_REF_ID);
		row.setPlanRefId(record.getInt(index));

		index = record.getColumnIndexOrThrow(PlanningProvider.SYNC_TASK_ID);
		row.setTaskId(record.getString(index));
		
		index = record.getColumnIndexOrThrow(PlanningProvider.SYNC_UPDATE_TIMESTAMP);
		row.setUpdatedTimestamp(record.getLong(index));
		
		index = record.getColumnIndexOrThrow(PlanningProvider.SYNC_FLAG);
		row.setFlag(record.getInt(index));
		
		return row;
	}
	
	/**
	 * The new record is flagged updated, so the sweep at the end of the same pass keeps it. Its Id
	 * stays 0, so save inserts it.
	 */
	public static SyncRecord createRecord(String taskId, int planId, long updateTimestamp) {
		SyncRecord record=new SyncRecord();
		record.setTaskId(taskId);
		record.setPlanRefId(planId);
		record.setUpdatedTimestamp(updateTimestamp);
		record.setFlag(SyncUpdated);
		return record;
	}
	
	/**
	 * After an insert, the new row id is not stored back into Id.
	 */
	public void save(Context context) {
		ContentValues values = getDbValues();
		if (Id == 0)
			context.getContentResolver().insert(PlanningProvider.SYNC_URI, values);
		else {
			Uri uri=ContentUris.withAppendedId(PlanningProvider.SYNC_URI, Id);
			context.getContentResolver().update(uri, values, null, null);
		}
	}
	
	/**
	 * No selection is given, so every row in the sync table is reset to clear.
	 */
	public static void clearAllFlags(Context context) {
		ContentValues values = new ContentValues();
		values.put(PlanningProvider.SYNC_FLAG, SyncClear);
		context.getContentResolver().update(PlanningProvider.SYNC_URI, values, null, null);		
	}
	
	/**
	 * For each record flagged deleted or clear, loads its plan by id and deletes it when it still
	 * exists, then removes those records.
	 */
	public static void  clearRecordsAndPlansDeleted(Context context) {
		ContentResolver resolver=context.getContentResolver();
		Cursor records=resolver.query(PlanningProvider.SYNC_URI, null, 
				  "s_flag=="+SyncDeleted+" OR "+"s_flag=="+SyncClear, null, null);
		if (records != null) {
			if (records.getCount() != 0) {
				while (records.moveToNext()) {
					int index = records.getColumnIndexOrThrow(PlanningProvider.SYNC_PLAN_REF_ID);
					int planId = records.getInt(index);
					
					Uri uri = ContentUris.withAppendedId(PlanningProvider.PLAN_URI, planId);
					Cursor plans = resolver.query(uri, null, null, null, null);
					if (plans != null) {
						if (plans.getCount() == 0) {
							plans.close();
							continue;
						}
						
						Helper.assertTrue(plans.moveToNext());
						Plan plan = DbHelper.buildPlan(plans);
						DbHelper.deletePlan(context, plan);
						
						plans.close();
					}
				}
			}
			records.close();
		}
		
		// The records of the plans just deleted go with them.
		resolver.delete(PlanningProvider.SYNC_URI,
							 "s_flag=="+SyncDeleted+" OR "+"s_flag=="+SyncClear, null);
	}

	/**
	 * Deletes the remote task of every record flagged deleted or clear, and a failed delete is
	 * only printed. Afterwards only the rows flagged deleted are removed; clear rows stay in the
	 * table.
	 */
	public static void  clearRecordsAndTasksDeleted(Context context, Tasks service, String listId) {
		ContentResolver resolver=context.getContentResolver();
		Cursor records=resolver.query(PlanningProvider.SYNC_URI, null, 
				  "s_flag=="+SyncDeleted+" OR "+"s_flag=="+SyncClear, null, null);
		if (records != null) {
			if (records.getCount() != 0) {
				while (records.moveToNext()) {	
					int index = records.getColumnIndexOrThrow(PlanningProvider.SYNC_TASK_ID);
					String taskId=records.getString(index);
					
					try {
						service.tasks().delete(listId, taskId).execute();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			records.close();
		}
		
		resolver.delete(PlanningProvider.SYNC_URI,
							"s_flag=="+SyncDeleted, null);					
	}

	/**
	 * Id is left out because it is carried in the URI for updates.
	 */
	private ContentValues getDbValues() {
		ContentValues values=new ContentValues();
		values.put(PlanningProvider.SYNC_PLAN_REF_ID, PlanRefId);
		values.put(PlanningProvider.SYNC_TASK_ID, TaskId);
		values.put(PlanningProvider.SYNC_UPDATE_TIMESTAMP, UpdatedTimestamp);
		values.put(PlanningProvider.SYNC_FLAG, Flag);
		return values;
	}
}
