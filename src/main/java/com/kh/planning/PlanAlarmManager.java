/*
 * Keeps two time-ordered queues of per-plan alarms, one for plan starts and one for expirations,
 * and arms only the head of each with the system through Helper.setPlanAlarm under that queue's
 * action. Whenever adding, cancelling or receiving changes a head, the armed alarm is cancelled
 * and the new head is armed. init cancels every known alarm action, including both queue actions,
 * and then sets the fixed daily, monthly and optional sync alarms. For that reason plan alarms
 * should be added after init. Each queue guards its map and list with its own lock.
 */
package com.kh.planning;

import android.util.SparseArray;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.ListIterator;

public class PlanAlarmManager {
  /**
   * Equality compares only the plan id and ignores the clock.
   */
  private static class PlanAlarm {
    private int planId;
    private long alarmClock;

    public PlanAlarm(int planId, long alarmClock) {
      this.planId = planId;
      this.alarmClock = alarmClock;
    }

    public int getPlanId() {
      return planId;
    }

    public long getAlarmClock() {
      return alarmClock;
    }

    @Override
    public boolean equals(Object o) {
      return (o instanceof PlanAlarm) && (this.planId == ((PlanAlarm) o).getPlanId());
    }

    @Override
    public String toString() {
      return "Plan id:" + planId + ", Clock:" + alarmClock;
    }
  }

  private static class PlanAlarmList {
    private String Action;
    private PlanningApp TheContext;
    private SparseArray<PlanAlarm> PlanAlarmsMap;
    // Ordered by alarm clock, the earliest first
    private LinkedList<Integer> PlanAlarmQueue;
    private Object TheLock;

    public PlanAlarmList(PlanningApp context, String Action) {
      TheContext = context;
      this.Action = Action;
      TheLock = new Object();
      PlanAlarmsMap = new SparseArray<PlanAlarm>();
      PlanAlarmQueue = new LinkedList<Integer>();
    }

    /**
     * Any existing entry for the same plan is removed first, and if that entry was the head its
     * system alarm is cancelled. The new entry is then placed in clock order.
     */
    public void addAlarm(PlanAlarm planAlarm) {
      synchronized (TheLock) {
        boolean firstchanged = false;

        PlanAlarm saved = PlanAlarmsMap.get(planAlarm.getPlanId());
        if (saved != null) {
          int saved_index = PlanAlarmQueue.indexOf(saved.getPlanId());
          Helper.assertTrue(saved_index >= 0);
          if (saved_index == 0) {
            Helper.cancelAlarm(TheContext, Action);
            firstchanged = true;
          }
          PlanAlarmQueue.remove(saved_index);
          PlanAlarmsMap.remove(saved.getPlanId());
        }

        int index = 0;
        if (!PlanAlarmQueue.isEmpty()) {
          PlanAlarm alarm = null;
          // Linear scan that stops at the first entry whose clock is strictly later; equal clocks
          // go after existing entries.
          for (ListIterator<Integer> it = PlanAlarmQueue.listIterator(); it.hasNext();) {
            index = it.nextIndex();
            alarm = PlanAlarmsMap.get(it.next());
            if (planAlarm.getAlarmClock() < alarm.getAlarmClock()) {
              break;
            }
          }

          // Reached with a later entry found (no increment) or after scanning the whole queue;
          // e.g. clocks [10, 20, 30] with 25 stop at index 2 and insert there, while 40 ends at
          // index 2 with 30 and becomes index 3, appended at the end.
          if (planAlarm.getAlarmClock() >= alarm.getAlarmClock()) {
            index++;
          }
        }
        // Index 0 means the new entry becomes the head, including on an empty queue, so the armed
        // alarm must be replaced.
        if (index == 0) {
          Helper.cancelAlarm(TheContext, Action);
          firstchanged = true;
        }
        PlanAlarmQueue.add(index, planAlarm.getPlanId());
        PlanAlarmsMap.append(planAlarm.getPlanId(), planAlarm);

        if (firstchanged) {
          startAlarm();
        }
      }
    }

    /**
     * Returns false for an unknown plan. Removing the head re-arms the next entry; startAlarm arms
     * nothing when the queue is now empty.
     */
    public boolean cancelAlarm(int planId) {
      synchronized (TheLock) {
        PlanAlarm saved = PlanAlarmsMap.get(planId);
        if (saved == null) {
          return false;
        } else {
          int indexInQueue = PlanAlarmQueue.indexOf(planId);
          PlanAlarmQueue.remove(indexInQueue);
          PlanAlarmsMap.remove(planId);

          if (indexInQueue == 0) {
            Helper.cancelAlarm(TheContext, Action);
            startAlarm();
          }
          return true;
        }
      }
    }

    /**
     * The plan must be known to the map. A fired id that is not the head re-arms nothing; the
     * current head's alarm stays as it is.
     */
    public void receiveAlarm(int planId) {
      synchronized (TheLock) {
        PlanAlarm saved = PlanAlarmsMap.get(planId);
        Helper.assertTrue(saved != null);
        
        int firstId = PlanAlarmQueue.get(0);
        if (planId != firstId) {
          if (PlanAlarmQueue.indexOf(planId) == -1) {
            // No longer queued, drop the stale entry.
            PlanAlarmsMap.remove(planId); 
          }
          return;
        }
        
        PlanAlarm firstInQueue = PlanAlarmsMap.get(firstId);
        if (saved.getAlarmClock() < firstInQueue.getAlarmClock()) {
          startAlarm();
          return;
        }

        // The fired head is consumed, and the next entry, if any, is armed.
        PlanAlarmsMap.remove(planId);
        PlanAlarmQueue.remove(0);

        startAlarm();
      }
    }

    /**
     * Callers hold the lock. A head whose clock is already past is armed at the current time, so
     * it fires at once instead of being skipped.
     */
    private void startAlarm() {
      if (!PlanAlarmQueue.isEmpty()) {
        PlanAlarm need_start = PlanAlarmsMap.get(PlanAlarmQueue.get(0));
        long now = Helper.getCurrentMs();
        long start_clock = need_start.getAlarmClock();
        if (start_clock < now) {
          Helper.WarningLog("Alarm clock " + start_clock + " < now " + now);
          start_clock = now;
        }
        Helper.setPlanAlarm(TheContext, Action, need_start.getPlanId(), start_clock);
      }
    }
  }

  private PlanAlarmList startAlarmList;
  private PlanAlarmList expireAlarmList;
  private PlanningApp TheContext;

  /**
   * Cancels the system alarms only; the in-memory queues keep their entries.
   */
  private void cancelAllAlarms() {
    Helper.cancelAlarm(TheContext, Constants.PlanExpirationAlarm);
    Helper.cancelAlarm(TheContext, Constants.PlanStartAlarm);
    Helper.cancelAlarm(TheContext, Constants.StartPlansTodayAlarm);
    Helper.cancelAlarm(TheContext, Constants.DayEndNotificationAlarm);
    Helper.cancelAlarm(TheContext, Constants.ClearCompletedPlansAlarm);
    Helper.cancelAlarm(TheContext, Constants.SyncGoogleTaskAlarm);
  }

  public PlanAlarmManager(PlanningApp context) {
    startAlarmList = new PlanAlarmList(context, Constants.PlanStartAlarm);
    expireAlarmList = new PlanAlarmList(context, Constants.PlanExpirationAlarm);
    TheContext = context;
  }
  
  public void init() {
    cancelAllAlarms();
    
    // Start today's day plans.
    addStartAllPlansTodayAlarm();
    
    // Fires at the configured daily summary clock.
    addDayEndNotificationAlarm(); 
    
    // Schedule clearing of completed plans.
    addClearCompletedPlansAlarm();
    
    if (PlanningConfig.isSyncWithGoogleTask()) {
      addSyncGoogleTaskAlarm();
    }
  }

  public void addPlanStartAlarm(int planId, long alarmClock) {
    startAlarmList.addAlarm(new PlanAlarm(planId, alarmClock));
  }

  public boolean cancelPlanStartAlarm(int planId) {
    return startAlarmList.cancelAlarm(planId);
  }

  public void receivePlanStartAlarm(int planId) {
    startAlarmList.receiveAlarm(planId);
  }

  public void addPlanExpireAlarm(int planId, long alarmClock) {
    expireAlarmList.addAlarm(new PlanAlarm(planId, alarmClock));
  }

  public boolean cancelPlanExpireAlarm(int planId) {
    return expireAlarmList.cancelAlarm(planId);
  }

  public void receivePlanExpireAlarm(int planId) {
    expireAlarmList.receiveAlarm(planId);
  }

  public void addStartAllPlansTodayAlarm() {
    Helper.setClockAlarm(TheContext, Constants.StartPlansTodayAlarm, Helper.getClockTomorrow(0));
  }

  /**
   * Compares whole hours only. With a summary clock of 21, both 21:30 and 22:10 schedule
   * tomorrow's 21 o'clock, while 20:59 schedules today's.
   */
  public void addDayEndNotificationAlarm() {
    int summary_clock = PlanningConfig.getDailySummaryClock();
    if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= summary_clock) {
        Helper.setClockAlarm(TheContext, Constants.DayEndNotificationAlarm,
                Helper.getClockTomorrow(summary_clock));
    }  else {
        Helper.setClockAlarm(TheContext, Constants.DayEndNotificationAlarm,
                Helper.getClockOfToday(summary_clock));
    }
  }

  /**
   * Cancelling before re-adding makes a changed summary clock take effect in place of the old one.
   */
  public void resetDayEndNotificationAlarm() {
    Helper.cancelAlarm(TheContext, Constants.DayEndNotificationAlarm);
    addDayEndNotificationAlarm();
  }

  public void addClearCompletedPlansAlarm() {
      Helper.setClockAlarm(TheContext, Constants.ClearCompletedPlansAlarm, Helper.getNextMonth(1));
  }
  
  public void addSyncGoogleTaskAlarm() {
    Helper.setRepeatingAlarm(TheContext, Constants.SyncGoogleTaskAlarm,
        Helper.getCurrentMs());
  }
}
