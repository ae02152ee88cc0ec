/*
 * Synchronises local plans, read and written through the content provider, with one Google Tasks
 * list in both directions. uploadPlans pairs each plan with its sync record by plan id: it inserts
 * a task when no record exists and updates the task when the plan changed after the record's
 * timestamp. downloadPlans pairs each remote task with its record by task id: it rewrites plans
 * that changed remotely, marks deleted or untitled tasks, and turns new tasks into plans. The sync
 * flag on each record marks what one pass has touched, and the end-of-pass sweep in SyncRecord
 * removes whatever is left unmarked. Plan start time and duration travel in the task notes as a
 * text header.
 */
package com.kh.planning;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SyncHelper {
	/**
	 * Header layout in the task notes: a start of 1000 and a duration of 60 give
	 * ">Plan.StartsAt=1000<\n>Plan.Duration=60mins<\n", followed by any earlier note text.
	 */
	private static final String StartDatePrefixInRemoteNote=">Plan.StartsAt=";
	private static final String StartDateSuffixInRemoteNote="<\n";
	private static final String DurationPrefixInRemoteNote=">Plan.Duration=";
	private static final String DurationUnitInRemoteNote="mins<\n";

	/**
	 * Returns false when no list id is available or when an insert or update fails; open cursors
	 * are closed before that early return.
	 */
	public static boolean uploadPlans(Context context, Tasks service) {
		String listId = getTaskListId(service);
		if (listId == null)
			return false;
		
		ContentResolver resolver = context.getContentResolver();	
		Cursor plans = resolver.query(PlanningProvider.PLAN_URI,
									null, null, null, null);
		if (plans != null) {
			if (plans.getCount() != 0) {
				// The plan id is appended as an integer literal, which selects the sync record
				// whose plan reference equals that plan.
				String whereClause=PlanningProvider.SYNC_PLAN_REF_ID + "==";
				while (plans.moveToNext()) {	
					Plan plan = DbHelper.buildPlan(plans);
					
					Cursor records = resolver.query(PlanningProvider.SYNC_URI,
										null, whereClause+plan.getId(), null, null);
					if (records != null) {
						// if already synced?
						if (records.getCount() != 0) {
							// Only the first matching record is used.
							Helper.assertTrue(records.moveToNext());
							SyncRecord record = SyncRecord.parseRecord(records);
							long planUpdatedTime=plan.getUpdatedTime();
							// The task is pushed only when the plan changed after the last sync;
							// otherwise the record is just marked below.
							if (record.getUpdatedTimestamp() < planUpdatedTime) {
								Task task = getTaskFromPlan(plan);
								task.setId(record.getTaskId());
								try {
									task = service.tasks().update(listId, record.getTaskId(), task).execute();
									// The plan and the record take the server's updated time, so
									// the next comparison finds them equal and does not upload
									// again.
									plan.setUpdatedTime(task.getUpdated().getValue());
									DbHelper.updatePlan(context, plan);
									record.setUpdatedTimestamp(task.getUpdated().getValue());
								} catch (IOException e) {
									e.printStackTrace();
									((PlanningApp)context.getApplicationContext()).Log("upload Plans: update tasks");
									((PlanningApp)context.getApplicationContext()).Log(e.toString());
									records.close();
									plans.close();
									return false;
								}
							}
							// A record marked updated is kept by the sweep at the end of this
							// method, which deletes the remote task of every record still clear or
							// marked deleted.
							record.markAsUpdated();
							record.save(context);
							records.close();
							continue;
						}
						records.close();
					}

					// put the plan to server and mark it as synced
					Task task = getTaskFromPlan(plan);
					try {
						task = service.tasks().insert(listId, task).execute();
						// As in the update path, the local plan stores the server's timestamp; the
						// new record is created already flagged updated.
						plan.setUpdatedTime(task.getUpdated().getValue());
						DbHelper.updatePlan(context, plan);
						SyncRecord record = SyncRecord.createRecord(task.getId(), 
									plan.getId(), 
									task.getUpdated().getValue());	
						record.save(context);
					} catch (IOException e) {
						e.printStackTrace();
						((PlanningApp)context.getApplicationContext()).Log("upload Plans: insert new task");
						((PlanningApp)context.getApplicationContext()).Log(e.toString());
						plans.close();
						return false;
					}
				}
			}
			plans.close();
		}
		
		// delete all tasks users deleted on his/her phone
		SyncRecord.clearRecordsAndTasksDeleted(context, service, listId);
		SyncRecord.clearAllFlags(context);
		return true;
	}
	
	/**
	 * The notes carry only the header, built from an empty note, and the due date is the plan's
	 * start date. "completed" and "needsAction" are the status values the Tasks API uses.
	 */
	private static Task getTaskFromPlan(Plan plan) {
		Task task = new Task();
		task.setTitle(plan.getDescription());
		task.setUpdated(new DateTime(plan.getUpdatedTime()));
		task.setNotes(getNote("", plan.getStartDate(), plan.getPredictedDuration()));
		task.setDue(new DateTime(plan.getStartDate()));
		if (plan.isCompleted()) {
			task.setStatus("completed");
			task.setCompleted(new DateTime(plan.getCompletionTime()));
		} else
			task.setStatus("needsAction");
		return task;
		
	}

	/**
	 * Any IOException, from listing tasks or from a write-back, ends the method with false.
	 */
	public static boolean downloadPlans(Context context, Tasks service) {
		String listId = getTaskListId(service);
		if (listId == null)
			return false;

		com.google.api.services.tasks.model.Tasks tasks;
		
		try {
			Tasks.TasksOperations.List list = service.tasks().list(listId);
			tasks = list.execute();

			// An empty list comes without items; a long one comes in pages.
			List<Task> items = tasks.getItems() == null ? new ArrayList<Task>() : tasks.getItems();
			while (tasks.getNextPageToken() != null) {
				// The same list request is reused with each next-page token until the server
				// returns no further token.
				tasks = list.setPageToken(tasks.getNextPageToken()).execute();
				if (tasks.getItems() != null)
					items.addAll(tasks.getItems());
			}
			if (items != null) {
				// Flags are cleared first, so after the loop only records matched to a live task
				// carry the updated flag.
				SyncRecord.clearAllFlags(context);
				
				ContentResolver resolver = context.getContentResolver();
				String whereClause=PlanningProvider.SYNC_TASK_ID + "==?";
				long now=Helper.getCurrentMs();
				for (Task task : items) {
					// find out whether the task was already synced? 
					Cursor records = resolver.query(PlanningProvider.SYNC_URI,
							null, whereClause, new String[] { task.getId() }, null);
					if (records != null) {
						if (records.getCount() != 0) {
							Helper.assertTrue(records.moveToNext());
							SyncRecord record = SyncRecord.parseRecord(records);
							// if the task is marked as deleted, update sync record and plan
							Boolean deleted = task.getDeleted();
							// A task deleted on the server marks its record deleted, so the sweep
							// at the end removes the plan.
							if (deleted != null && deleted.booleanValue() ) {
								record.markAsDeleted();
								record.save(context);
								records.close();
								continue;
							}
							
							String title = task.getTitle();
							// A task with a null or empty title is handled the same way as a
							// deleted one.
							if (title == null || title.isEmpty()) {
								record.markAsDeleted();
								record.save(context);
								records.close();
								continue;
							}
							
							long updated = task.getUpdated().getValue();
							// The plan is rewritten only when the server copy is newer than the
							// last sync.
							if (record.getUpdatedTimestamp() < updated) {
								updatePlan(resolver, record.getPlanRefId(), task, now);
								record.setUpdatedTimestamp(updated);
							}
							
							// update the sync record
							record.markAsUpdated();
							record.save(context);
							records.close();
							continue;
						}
						records.close();
					}

					// Tasks with no record that are deleted or untitled are skipped, and no plan
					// is made for them.
					Boolean deleted = task.getDeleted();
					if (deleted != null && deleted.booleanValue() == true)
						continue;
					String title = task.getTitle();
					if (title == null || title.isEmpty()) 
						continue;
					
					// A new plan starts at the current time and reads its duration from the notes;
					// the header with these values is then put in front of the existing notes.
					Plan plan = createPlan(context, task);
					String newNote = mergeNote(task.getNotes(), plan.getStartDate(), plan.getPredictedDuration());
					try {
						// getNote always returns a string, so this write-back runs for every new
						// task.
						if (newNote != null) {
							task.setNotes(newNote);
							// The server's returned task replaces the local one, so the record
							// stores the timestamp of this write rather than the earlier one.
							task = service.tasks().update(listId, task.getId(), task).execute();
						}
					} finally {
						// record it in db, also when the write-back fails, so the next download
						// does not make the plan again
						SyncRecord record = SyncRecord.createRecord(task.getId(), 
																	 plan.getId(),
																	 task.getUpdated().getValue());
						record.save(context);
					}
				}
				
				// Deletes plans for records that are marked deleted or still clear, then deletes
				// those records.
				SyncRecord.clearRecordsAndPlansDeleted(context);
				SyncRecord.clearAllFlags(context);				
			 }
		} catch (IOException e) {
			e.printStackTrace();
			((PlanningApp)context.getApplicationContext()).Log("download Plans");
			((PlanningApp)context.getApplicationContext()).Log(e.toString());
			return false;
		}
		return true;		
	}

	/**
	 * The plan is rebuilt from the task with its start time parsed from the notes. The completion
	 * column is removed from the values, so the stored completion value stays unchanged.
	 */
	private static void updatePlan(ContentResolver resolver, int planId, Task task, long now) {
		Plan plan = getPlanOfTask(task, false);
		ContentValues values = DbHelper.planContentValues(plan);
		values.remove(PlanningProvider.COMPLETION);
		Uri uri = ContentUris.withAppendedId(PlanningProvider.PLAN_URI, planId);
		resolver.update(uri, values, null, null);
	}

	/**
	 * After the insert, the id in the returned URI becomes the plan's id, which the caller stores
	 * in the sync record.
	 */
	public static Plan createPlan(Context context, Task task) {
		Plan plan = getPlanOfTask(task, true);
		ContentValues values = DbHelper.planContentValues(plan);
		Uri uri = context.getContentResolver().insert(PlanningProvider.PLAN_URI, values);
		Helper.assertTrue(uri != null);
		plan.setId(Helper.getId(uri));
		return plan;
	}

	/**
	 * When creation is true, the start time is now and the creation time is the task's updated
	 * time. When it is false, the start time comes from the note header and falls back to now. A
	 * task whose status is completed gives a completed plan; otherwise the state is calculated
	 * from the start time and duration.
	 */
	public static Plan getPlanOfTask(Task task, boolean creation) {
		Plan plan = new Plan();
		plan.setDescription(task.getTitle());
		if (creation)
			plan.setCreationTime(task.getUpdated().getValue());
		plan.setAlertOnStart(PlanningConfig.isSelectStartAlertAsDefault());
		plan.setAlertOnExpiring(PlanningConfig.isSelectExpireAlertAsDefault());
		plan.setPostponeTimes(0);
		int duration=getDurationFromTask(task.getNotes());
		plan.setPredictedDuration(duration);
		plan.setStartDateType(Plan.NotDaily);
		long startTime=Helper.getCurrentMs();
		if (!creation)
			startTime=getStartTimeFromTaskNote(task.getNotes());
		plan.setStartDate(startTime);
		plan.setUpdatedTime(task.getUpdated().getValue());
		if (task.getStatus().equals("completed")) {
			plan.setCompletionTime(task.getCompleted().getValue());
			plan.setState(Plan.StateCompleted);
		}
		else
			plan.setState(Helper.calculatePlanState(getStartDateType(startTime), startTime, duration, Helper.getCurrentMs()));
		return plan;
	}
	
	/**
	 * The existing note is kept after the header.
	 */
	private static String mergeNote(String note, long startTime, int duration) {
		return getNote(note, startTime, duration);
	}

	/**
	 * A null note gives only the header; any other note is appended after it.
	 */
	private static String getNote(String note, long startTime, int duration) {
		StringBuffer buf = new StringBuffer();
		if (note == null) 
			return buf.append(StartDatePrefixInRemoteNote).append(startTime)
					.append(StartDateSuffixInRemoteNote)
					.append(DurationPrefixInRemoteNote).append(duration)
					.append(DurationUnitInRemoteNote)
					.toString();
		else
			return buf.append(StartDatePrefixInRemoteNote).append(startTime)
					.append(StartDateSuffixInRemoteNote)
					.append(DurationPrefixInRemoteNote).append(duration)
					.append(DurationUnitInRemoteNote)
					.append(note).toString();
	}
	
	/**
	 * Defaults to 30 minutes when the header is missing or not a number. Otherwise the value is
	 * rounded down to a multiple of 30, for example 75 becomes 60 and 20 becomes 0.
	 */
	private static int getDurationFromTask(String note) {
		int duration=30;
		if (note == null)
			return duration;
		
		int start_index = note.indexOf(DurationPrefixInRemoteNote);
		if (start_index < 0)
			return duration;
		
		int end_index=note.indexOf(DurationUnitInRemoteNote);
		if (end_index < 0)
			return duration;
		
		// The value lies between the end of the prefix and the unit marker. For
		// ">Plan.Duration=45mins<\n" the text taken is "45".
		String duration_string=note.substring(DurationPrefixInRemoteNote.length()+start_index, end_index);
		try {
			duration=Integer.parseInt(duration_string);
		} catch (NumberFormatException e) {
			return duration;
		}
		if (duration%30 != 0)
			duration=duration/30*30;
		return duration;
	}
	
	/**
	 * The header must open the note. For ">Plan.StartsAt=1700<\n…" the text runs from index 15,
	 * the prefix length, up to the suffix, which gives "1700". Every failure returns the current
	 * time.
	 */
	private static long getStartTimeFromTaskNote(String note) {
		long startTime = Helper.getCurrentMs();
		if (note == null)
			return startTime;
		
		if (!note.startsWith(StartDatePrefixInRemoteNote))
			return startTime;
		
		int start_index = note.indexOf(StartDatePrefixInRemoteNote);
		if (start_index < 0)
			return startTime;
		
		int end_index = note.indexOf(StartDateSuffixInRemoteNote);
		if (end_index < 0)
			return startTime;

		String time=note.substring(StartDatePrefixInRemoteNote.length(), end_index);
		try {
			startTime = Long.parseLong(time);
		} catch (NumberFormatException e) {
			return startTime;
		}
		return startTime;
	}
	
	/**
	 * Start times later than the value of Helper.getClockTomorrow(0) are typed as tomorrow; all
	 * others are typed as today.
	 */
	private static int getStartDateType(long startTime) {
		long tomorrow=Helper.getClockTomorrow(0);
		if (startTime > tomorrow)
			return PeriodScheduler.DateTypeTomorrow;
		return PeriodScheduler.DateTypeToday;
	}
	
	private static String getTaskListId(Tasks service) {
		String localId="@default";
		if (PlanningConfig.isJustSyncPlanning())
			localId=getPlanningListId(service);
		return localId;
	}
	
	/**
	 * Collects every page of task lists and returns the id of the first one titled "Planning". If
	 * none has that title, it creates that list. An IOException gives null.
	 */
	private static String getPlanningListId(Tasks service) {
		try {
			TaskLists lists=service.tasklists().list().execute();
			List<TaskList> items=lists.getItems();
			// Many lists come in pages.
			while (lists.getNextPageToken() != null) {
				lists=service.tasklists().list().setPageToken(lists.getNextPageToken()).execute();
				items.addAll(lists.getItems());
			}
			for (TaskList list : items) {
				if (list.getTitle().equals("Planning")) {
					return list.getId();
				}
			}
				
			// need to create a "Planning" list first
			TaskList planning=new TaskList();
			planning.setTitle("Planning");
			planning=service.tasklists().insert(planning).execute();
			return planning.getId();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		return null;
	}
}
