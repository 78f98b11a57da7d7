package org.apache.cordova.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugLoggerTest {

    private static final String STAMP = "\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3} ";

    @Test
    public void writesTimestampedLinesToTodaysLogAndDropsTheWeekOldOne() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "DOST");
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        File weekOld = new File(dir, "DOSTlog_" + day.format(new Date(System.currentTimeMillis() - 7 * 86400000L)) + ".txt");
        dir.mkdirs();
        weekOld.createNewFile();
        File today = new File(dir, "DOSTlog_" + day.format(new Date()) + ".txt");

        DebugLogger.WriteToFile("first");
        DebugLogger.WriteToFile("second", true);

        List<String> lines = Files.readAllLines(today.toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches(STAMP + "first"));
        assertTrue(lines.get(1), lines.get(1).matches(STAMP + "second"));
        assertFalse(weekOld.exists());

        DebugLogger.WriteToFile("only", false);
        lines = Files.readAllLines(today.toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches(STAMP + "only"));
    }
}
