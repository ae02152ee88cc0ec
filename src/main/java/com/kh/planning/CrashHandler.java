package com.kh.planning;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The default uncaught-exception handler: writes the stack trace to the crash report file on
 * external storage, tells the listener, then hands the throwable to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public interface CrashListener {
        void onCrash();
    }

    private Thread.UncaughtExceptionHandler PreviousHandler;
    private CrashListener Listener;

    public void register(Context context, CrashListener listener) {
        Listener = listener;
        // The handler being replaced is kept so a crash still reaches it after the report is
        // written.
        PreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));

        // The report is written before the listener and the previous handler run, since the
        // previous handler may end the process.
        SelfClearOutputStream report = new SelfClearOutputStream(Constants.CrashReportFileName,
                                                                 Constants.CrashReportSizeThreshold);
        report.write(trace.toString());
        report.close();

        Listener.onCrash();
        // Null when no default handler was set before register.
        if (PreviousHandler != null) {
            PreviousHandler.uncaughtException(thread, ex);
        }
    }
}
