package org.apache.cordova.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Base64;

import com.ralsalor.newline.MainActivity;
import com.ralsalor.newline.R;

import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundserviceintentTest {

    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 7, 7, 7, (byte) 0xFF, (byte) 0xD9};

    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer api;
    private final FakeFtpServer ftp = new FakeFtpServer();
    private final UnixFakeFileSystem ftpFiles = new UnixFakeFileSystem();
    private SQLiteDatabase db;
    private ServiceController<Backgroundserviceintent> controller;
    private Backgroundserviceintent service;

    @Before
    public void setUp() throws Exception {
        api = new ApiServer();
        ftp.setServerControlPort(0);
        ftp.addUserAccount(new UserAccount("dost", "secret", "/"));
        ftpFiles.add(new DirectoryEntry("/photos"));
        ftp.setFileSystem(ftpFiles);
        ftp.start();
        db = context.openOrCreateDatabase("DOST.db", 0, null);
        api.add("ItemMaster", "nItemid", "30", "cItemname", "Driver's belt", "nitemcode", "B-30", "dCreatedate", "2026-12-10 09:00:00", "cunitofmeasurement", "pcs", "nMaxlimit", "5");
        controller = Robolectric.buildService(Backgroundserviceintent.class).create();
        service = controller.get();
        service.apiURL = api.url();
    }

    @After
    public void tearDown() {
        db.close();
        api.stop();
        ftp.stop();
    }

    /** The tables and the user row, as the app's screens leave them after a login. */
    private void user(String password) {
        for (String table : new Scanner(context.getResources().openRawResource(R.raw.dost_schema)).useDelimiter("\\A").next().split(";")) {
            if (!table.trim().isEmpty()) db.execSQL(table);
        }
        db.execSQL("INSERT INTO UserMaster VALUES (7, 3, '127.0.0.1', 'dost', ?, '/photos/', ?)",
                new Object[] {password, ftp.getServerControlPort()});
    }

    private void photo(int msgId, int jobId, String imageSync) {
        db.execSQL("INSERT INTO TasksDetailsMessage VALUES (?, ?, 20, 'ok', ?, ?, 'v1', 'N', ?)",
                new Object[] {msgId, jobId, "img" + msgId + ".jpg", Base64.encodeToString(PHOTO, Base64.NO_WRAP), imageSync});
    }

    private String value(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Starts the service as Android does and runs the main looper until done, or for at most the given time. */
    private void startAndSettle(BooleanSupplier done, long millis) throws Exception {
        controller.startCommand(0, 1);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startAndSync() throws Exception {
        startAndSettle(() -> "30".equals(value("SELECT nItemid FROM ItemMaster")) && !service.issyncfromSHGrunning, 10000);
        assertEquals("30", value("SELECT nItemid FROM ItemMaster"));
    }

    @Test
    public void fullPassUploadsResultsSparesAndPhotosThenDownloads() throws Exception {
        user("secret");
        db.execSQL("INSERT INTO ServiceMaster (nJobid, nMacdetailid, cTicketStatus, dCreateDate, dVrdt, cLatitudeNew, cLongitudeNew, cJobType)"
                + " VALUES (100, 55, 'C', '2026-12-01 08:00:00', '2026-12-02', '12.9', '77.6', 'PM'), (101, 56, 'O', '2026-11-30 08:00:00', '', '', '', 'BD')");
        photo(1, 100, "N");
        photo(2, 100, "Y");
        photo(3, 101, "Y");
        photo(4, 101, "N");
        db.execSQL("UPDATE TasksDetailsMessage SET cRemarks=? WHERE nMsgId=2", new Object[] {"belt's < 5mm"});
        FileEntry readOnly = new FileEntry("/photos/img4.jpg");
        readOnly.setPermissionsFromString("r--r--r--");
        ftpFiles.add(readOnly);
        db.execSQL("INSERT INTO ItemUsed VALUES (30, 2, 100, 'v1', 'N'), (31, 1, 100, 'v2', 'N')");
        serverJob("200", "7", "2026-12-10 09:00:00", "N");
        serverJob("201", "8", "2026-12-10 09:00:00", "N");
        serverJob("202", "7", "2026-11-01 09:00:00", "N");
        serverJob("101", "7", "2026-12-11 09:00:00", "Y");
        api.add("ServiceTasksMaster", "nItemid", "10", "cItemname", "Check the belt's wear", "dCreatedt", "2026-12-10 09:00:00");
        api.add("ServiceTasksDetails", "TaskDetailsid", "20", "TaskId", "10", "cTaskDetailsName", "Tension's ok", "nHaveImage", "1",
                "nHaveRemarks", "1", "cMandatory", "Y", "dCreateDate", "2026-12-10 09:00:00");

        startAndSync();

        List<Map<String, String>> results = api.table("TasksMessage");
        assertEquals(2, results.size());
        assertEquals("100", results.get(0).get("nJobId"));
        assertEquals("55", results.get(0).get("nMacDetailid"));
        assertEquals("12.9", results.get(0).get("cLatitudeNew"));
        assertEquals("img2.jpg", results.get(1).get("cImageName"));
        assertEquals("belt's < 5mm", results.get(1).get("cRemarks"));
        assertEquals("7", results.get(1).get("nUserId"));
        assertEquals("0", value("SELECT count(*) FROM TasksDetailsMessage WHERE nJobId=100 AND IsSync='N'"));
        assertEquals("N", value("SELECT IsSync FROM TasksDetailsMessage WHERE nMsgId=3"));
        List<Map<String, String>> spares = api.table("SpareUsed");
        assertEquals(2, spares.size());
        assertEquals("31", spares.get(1).get("nItemId"));
        assertEquals("v2", spares.get(1).get("cAppValidate"));
        assertEquals("0", value("SELECT count(*) FROM ItemUsed WHERE cIsSync='N'"));
        assertArrayEquals(PHOTO, ((FileEntry) ftpFiles.getEntry("/photos/img1.jpg")).createInputStream().readAllBytes());
        assertEquals("Y", value("SELECT IsImgSync FROM TasksDetailsMessage WHERE nMsgId=1"));
        assertEquals("N", value("SELECT IsImgSync FROM TasksDetailsMessage WHERE nMsgId=4"));

        assertTrue(api.queries.contains("exec DOST_getscheduleservice 7,'2026-12-01 08:00:00'"));
        assertEquals("100,200", value("SELECT group_concat(nJobid) FROM (SELECT nJobid FROM ServiceMaster ORDER BY nJobid)"));
        assertEquals("Lee's press", value("SELECT cMachineName FROM ServiceMaster WHERE nJobid=200"));
        assertEquals("Check the belt's wear", value("SELECT cTaskName FROM ServiceTasksMaster WHERE nTaskDBId=10"));
        assertEquals("Tension's ok", value("SELECT cTaskDetailsName FROM ServiceTasksDetails WHERE nTaskDetailsDBId=20 AND nTaskDBId=10"));
        assertEquals("Driver's belt", value("SELECT cItemname FROM ItemMaster WHERE nItemid=30 AND nitemcode='B-30'"));
    }

    private void serverJob(String jobId, String userId, String createDate, String delStatus) {
        api.add("ServiceMaster", "nJobid", jobId, "nUserId", userId, "dCreateDate", createDate, "cDelStatus", delStatus,
                "nMacdetailid", "60", "dDueDate", "2026-12-20", "cTicketStatus", "O", "nPriority", "1", "cMIN", "M1",
                "cMachineName", "Lee's press", "cGIN", "G1", "cLatitude", "12.9", "cLongitude", "77.6", "nItemid", "30",
                "cServiceType", "PM", "cItemname", "Belt", "cJobType", "PM");
    }

    @Test
    public void freshInstallWithoutUserSendsNothing() throws Exception {
        startAndSettle(() -> false, 1500);

        assertTrue(api.queries.isEmpty());
        assertEquals("0", value("SELECT count(*) FROM UserMaster"));
    }

    @Test
    public void refusedUploadAndRefusedFtpLoginLeaveRowsPendingButDownloadsGoOn() throws Exception {
        user("wrong");
        api.refuseUploads = true;
        db.execSQL("INSERT INTO ServiceMaster (nJobid, cTicketStatus, dCreateDate) VALUES (100, 'C', '')");
        db.execSQL("INSERT INTO TasksDetailsMessage VALUES (1, 100, 20, 'belt < 5mm', 'img1.jpg', 'AAEC', 'v1', 'N', 'N')");

        startAndSync();

        assertTrue(api.queries.get(0).startsWith("exec DOST_TasksMessage_Upload '<Products><Product "));
        assertTrue(api.table("TasksMessage").isEmpty());
        assertEquals("N", value("SELECT IsSync FROM TasksDetailsMessage WHERE nMsgId=1"));
        assertEquals("N", value("SELECT IsImgSync FROM TasksDetailsMessage WHERE nMsgId=1"));
        assertNull(ftpFiles.getEntry("/photos/img1.jpg"));
        assertTrue(api.queries.contains("exec DOST_getscheduleservice 7"));
    }

    @Test
    public void notificationOpensMainActivity() {
        service.addNotification("Job 200", "New service job");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Job 200", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New service job", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.icon, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
