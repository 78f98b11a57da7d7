/*
 * Appends timestamped lines to a per-day text file under Documents/DOST, serialized on one shared
 * lock. Each write also deletes the file dated exactly seven days earlier.
 */
package org.apache.cordova.dialogs;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DebugLogger
{
    public static Object mLock = new Object();

    public static String FileName = "";

    /**
     * SimpleDateFormat is not thread-safe; this shared instance is only used while holding mLock.
     */
    private static SimpleDateFormat _dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US);

    public static void WriteToFile(String text)
    {
        WriteToFile(text, true);
    }

    /**
     * With append false, today's file is truncated and keeps only the new line.
     */
    public static void WriteToFile(String text, boolean append)
    {
        synchronized (mLock)
        {
            File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File dir = new File(sdCard, "DOST");
            dir.mkdirs();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            String dt = sdf.format(new Date());

            // Remove the log written seven days ago
            Date previousdt = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(previousdt);
            // Calendar rolls back across month and year boundaries, and the result is formatted
            // with the same pattern as today's file name.
            c.add(Calendar.DATE, -7);
            previousdt = c.getTime();
            String previousdate = sdf.format(previousdt);

            File previouslogFile = new File(dir, "DOSTlog_" + previousdate + ".txt");
            if (previouslogFile.exists())
                previouslogFile.delete();

            File logFile = new File(dir, "DOSTlog_"+ dt + ".txt");
            if(!logFile.exists())
            {
                // A failed create is ignored; FileWriter below creates the file anyway or throws,
                // which is also swallowed.
                try { logFile.createNewFile(); }
                catch (IOException e) { }
            }
            try
            {
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, append));

                // Each line is the millisecond timestamp, a space, then the text.
                buf.append(DebugLogger._dateFormat.format(new Date()) + ' ' + text);
                buf.newLine();
                buf.close();
            }
            catch (IOException e) { }
        }
    }

}
