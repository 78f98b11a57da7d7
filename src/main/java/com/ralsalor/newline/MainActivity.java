/*
 * Runs the Cordova web app, starting a background service and loading the launch page on each
 * creation. An intent with NewVersion "Y" backs up the app database to public Documents, then
 * opens the system installer on Documents/dostApp/Dost.apk if that file parses as this app's
 * package.
 */
package com.ralsalor.newline;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, org.apache.cordova.dialogs.Backgroundserviceintent.class));
        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        // The extra defaults to false, so an ordinary launch stays in the foreground.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Any exception from loadUrl is swallowed, leaving the activity running with nothing
        // logged.
        try
        {
            loadUrl(launchUrl);
        }
        catch(Exception ex)
        {
        }

    }

    @Override
    protected void onNewIntent(Intent intent){
            // Intents without the extra are ignored, as is any value other than "Y".
            if (intent.hasExtra("NewVersion")) {
            if (intent.getStringExtra("NewVersion").equals("Y"))
                {installapp(getApplicationContext()); }
             }
    }

    public void installapp(Context context){
        File newfile = null;
        // The backup is written before the file checks, so it happens even when no update is
        // installed.
        takeBackup();
        File myDir;

        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();
        myDir = new File(root,"dostApp");
        myDir.mkdirs();
        final String setfilename = "Dost.apk";
        newfile = new File(myDir,setfilename);
        // only an update of this app: the installer refuses one that another key signed
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(newfile.getPath(), 0);
        // getPackageArchiveInfo gives null for a missing or unparseable file, so nothing opens
        // unless the file parses and names this package.
        if (newfile.exists () && archive != null && context.getPackageName().equals(archive.packageName)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(myDir,setfilename)), "application/vnd.android.package-archive");
            // Starting an activity from a non-activity context requires the new-task flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
         }
        }

    /**
     * Copies DOST.db to Documents/DostDB/DostDB.db, deleting any earlier copy first.
     */
    public void takeBackup() {
        try {
            File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File dir = new File (sdCard, "DostDB");
            dir.mkdirs();
            File data = getDatabasePath("DOST.db");
            FileInputStream fis = new FileInputStream(data);

            String outFileName = "DostDB.db";
            outFileName = outFileName.replaceAll("\\s+","");
            outFileName = outFileName.replace("..","");
            String fullOutFileName = dir.getAbsolutePath() + "/" + outFileName;
            File fileCheck = new File(fullOutFileName);
            if(fileCheck.exists()){
                fileCheck.delete();
            }
            OutputStream output = new FileOutputStream(fullOutFileName);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file, which ends the 1 KB copy loop.
            while ((length = fis.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            output.flush();
            output.close();
            fis.close();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        catch (Exception x) {
        }
    }

}
