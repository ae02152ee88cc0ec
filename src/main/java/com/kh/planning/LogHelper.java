/*
 * Writes timestamped log lines through SelfClearOutputStream, using the stream name and size
 * threshold passed in its constructor. Each append builds "yyyy-MM-dd HH:mm:ss message" plus a
 * newline in one reused buffer and writes it as a single string.
 */
package com.kh.planning;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogHelper
    extends SelfClearOutputStream
{
    /* Member variables */
    private SimpleDateFormat TimestampFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US );
    private StringBuffer SingleLogBuffer = new StringBuffer();
    
    
    public LogHelper()
    {
        // Log file is limited to 8 MB
        super( "com.kh.planning.logfile", Constants.FileSizeThreshold );
    }
    
    
    public void append( String log )
    {
        // Locking the shared buffer keeps lines from concurrent callers from interleaving, and
        // also keeps the SimpleDateFormat, which is not thread-safe, from being used by two
        // threads at once.
        synchronized ( SingleLogBuffer ) {
            // Replacing the whole contents, rather than appending, clears the previous line out of
            // the reused buffer.
            SingleLogBuffer.replace( 0, SingleLogBuffer.length(),
                                     getTimeStamp() );
            SingleLogBuffer.append( " " );
            SingleLogBuffer.append( log );
            SingleLogBuffer.append( "\n" );
            write( SingleLogBuffer.toString() );
        }
    }
    
    
    private String getTimeStamp()
    {
        return TimestampFormat.format( Helper.getCurrentMs() );
    }
}
