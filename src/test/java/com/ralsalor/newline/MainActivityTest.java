package com.ralsalor.newline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.dialogs.Backgroundserviceintent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    private final File backup = new File(documents, "DostDB/DostDB.db");
    private final File apk = new File(documents, "dostApp/Dost.apk");

    @Test
    public void launchLoadsStartPageAndStartsSyncService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView webView = (WebView) content.getChildAt(0);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Backgroundserviceintent.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    private ActivityController<MainActivity> startWithDatabase() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SQLiteDatabase db = controller.get().openOrCreateDatabase("DOST.db", 0, null);
        db.execSQL("CREATE TABLE ItemUsed (nItemId INTEGER)");
        db.execSQL("INSERT INTO ItemUsed VALUES (42)");
        db.close();
        return controller;
    }

    private static Intent newVersion(String value) {
        return new Intent().putExtra("NewVersion", value);
    }

    @Test
    public void newVersionBacksUpDatabaseAndOpensInstaller() throws Exception {
        ActivityController<MainActivity> controller = startWithDatabase();
        apk.getParentFile().mkdirs();
        Files.copy(Paths.get("target/resources.apk"), apk.toPath()); // a package of this app, made by the build

        controller.newIntent(newVersion("Y"));

        byte[] database = Files.readAllBytes(controller.get().getDatabasePath("DOST.db").toPath());
        assertArrayEquals(database, Files.readAllBytes(backup.toPath()));
        Intent installer = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void installerNeedsApkAndNewVersionY() throws Exception {
        ActivityController<MainActivity> controller = startWithDatabase();
        Application app = RuntimeEnvironment.getApplication();

        controller.newIntent(newVersion("N"));
        assertFalse(backup.exists());

        controller.newIntent(newVersion("Y"));
        assertEquals(controller.get().getDatabasePath("DOST.db").length(), backup.length());
        assertNull(shadowOf(app).getNextStartedActivity());

        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {1, 2, 3}); // not a package of this app
        controller.newIntent(newVersion("Y"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
