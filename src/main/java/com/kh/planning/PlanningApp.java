/*
 * Sets up, at process start, a crash handler, the configuration, and the scheduler, alarm manager
 * and log helper that the rest of the app reaches through this class's getters. These live in
 * static fields, so one set serves the whole process.
 */
package com.kh.planning;

import android.app.Application;

import java.io.FileOutputStream;

public class PlanningApp extends Application {
    private static PeriodScheduler Scheduler;
    private static PlanAlarmManager AlarmManager;
    private static LogHelper Logger;
    private static CrashHandler TheCrashHandler;
    /**
     * Holds whichever activity last called setCurrentForegroundActivity, and is null until then.
     */
    private BaseActivity CurrentForeground;

    @Override
    public void onCreate() {
        super.onCreate();
        TheCrashHandler = new CrashHandler();
        TheCrashHandler.register(this, new CrashHandler.CrashListener() {
            @Override
            public void onCrash() {
                Logger.close();
            }
        });
        PlanningConfig.initConfig(this);
        Scheduler = new PeriodScheduler(this);
        AlarmManager = new PlanAlarmManager(this);
        Logger = new LogHelper();
    }

    public BaseActivity getCurrentForegroundActivity() {
        return CurrentForeground;
    }

    public void setCurrentForegroundActivity(BaseActivity activity) {
        CurrentForeground = activity;
    }

    public PeriodScheduler getPlanScheduler() {
        return Scheduler;
    }

    public PlanAlarmManager getPlanAlarmManager() {
        return AlarmManager;
    }

    /**
     * Appends to the log helper created in onCreate.
     */
    public void Log(String log) {
        Logger.append(log);
    }

    public FileOutputStream getLogStream() {
        return Logger.getLogStream();
    }
}
