/*
 * Runs a sticky Android service that, every five minutes, pushes locally recorded job data to a
 * remote SQL endpoint and an FTP server, then pulls fresh master data back into a local SQLite
 * database. onStartCommand reads the device id and calls getdbCredentials. That method and
 * checkMaxId load the user, the FTP settings and the newest create date of each table, and then
 * start syncScheduler. Each timer tick, guarded by issyncfromSHGrunning, walks one chain of steps:
 * task messages, spare parts used, images one at a time, then service jobs, tasks, task details
 * and items. Each step starts the next from its HTTP callback or AsyncTask completion. Downloaded
 * rows pass from HTTP callback to insert task through the shared SMarray field, and the foreground
 * state follows the running flag through toggleForeground.
 */
package org.apache.cordova.dialogs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ralsalor.newline.MainActivity;
import com.ralsalor.newline.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends IntentService but overrides onStartCommand without calling super, so intents are never
 * queued to onHandleIntent; all work begins from onStartCommand on the main thread and continues
 * through the timer and the callbacks.
 */
public class Backgroundserviceintent extends IntentService{


    public static int isSwitchuser=0;
    /**
     * Device id, rewritten by requestimei on every start command; being static, it is shared by
     * all instances and readable without a service reference.
     */
    public static String imei="";
    public static String Appversionname="";
    public static int isNewUpdateAvail=0;

    /**
     * Base URL that each endpoint method below sets together with apiURL.
     */
    public String downloadurl="";
    /**
     * True while one sync pass runs. The scheduler tick sets it, and every end of the chain or
     * error path clears it. toggleForeground reads it to choose between foreground and background.
     */
    boolean issyncfromSHGrunning=false;
    /**
     * Endpoint for every upload and download; each request posts one form field named querys that
     * carries the text of a stored-procedure call.
     */
    String apiURL = "http://203.0.113.10:3003/executequerySQLPortal";
    String dbName = "DOST.db";
    String Mobiledt="";
    String Mobiledt1="";

    /**
     * Hands downloaded rows from each HTTP callback to the insert task it starts; the tasks read
     * this field instead of their execute arguments, and each onPostExecute resets it to an empty
     * array.
     */
    JSONArray SMarray=null;
    /**
     * FTP settings come from the first UserMaster row and are read by connectFTPClient; FTPPORT
     * keeps the standard FTP port until such a row is loaded.
     */
    String FTPHOST="";
    String FTPUSER="";
    String FTPPASS="";
    String FTPWORKINGDIR="";
    String cUserType="";
    int FTPPORT=FTP.DEFAULT_PORT;


    /**
     * Reassigned by almost every step through openOrCreateDatabase; the AsyncTasks use whichever
     * handle was assigned last.
     */
    public  SQLiteDatabase dbhelp = null;
    int maxCustID = 0, maxDDID = 0, maxRecordID = 0, maxSerialNO = 0,BusassociationID=0;
    int AgID=0;
    /**
     * Stays 0 until a UserMaster row is read; the scheduler tick uses UserId > 0 to decide whether
     * it must reload the user first.
     */
    int UserId=0;
    /**
     * Newest create date of each synced table, or an empty string when the table is empty.
     * checkMaxId fills them once, and the download methods send them as the lower bound of the
     * next fetch.
     */
    String Maxservicedate="";
    String MaxTaskMasterdate="";
    String MaxTaskDetaildate="";
    String MaxItemMasterdate="";


    /**
     * Each of these four methods overwrites both endpoint fields together, replacing the field
     * initializer values; only requests started afterwards use the new values.
     */
    public void UATurl()
    {
        downloadurl="http://203.0.113.20:2060/app/";
        apiURL ="http://203.0.113.20:2060/executequeryRecCursorapp";
    }


    public void PRODUCTIONurl()
    {
        downloadurl="http://203.0.113.30:1060/app/";
        apiURL ="http://203.0.113.30:1060/executequeryRecCursorapp";

    }

    public void LocalURL()
    {
        apiURL ="http://192.168.1.8:3001/executequery";
        downloadurl="http://192.168.1.8:3001/executequery";
    }

    public void CloudURL()
    {
        apiURL ="http://203.0.113.10:4002/executequeryRecCursorapp";
        downloadurl="http://203.0.113.10:4002/app/";
    }

    public Backgroundserviceintent() {
        super(null);
    }

    /**
     * Returning null makes the service start-only; clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
    }

    /**
     * Counts any active network as connected: it checks only that an active NetworkInfo exists,
     * not its connected state.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }



    /**
     * Each start command reruns getdbCredentials, which ends in syncScheduler, so every start
     * schedules another five-minute Timer. START_STICKY asks the system to recreate the service
     * after it is killed.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        imei=requestimei();
        getdbCredentials();




        return START_STICKY;

    }



    /**
     * Any exception is swallowed, so the result is an empty string when the telephony call throws,
     * for example a SecurityException without the phone-state permission; getDeviceId itself may
     * return null.
     */
    public String requestimei() {
        String s = "";
        try {


            TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            s = tm.getDeviceId();//for getting imei no.


        } catch (Exception e) {

        }

        return s;
    }



    /**
     * Drops foreground state and cancels notification id 42, the same id toggleForeground uses for
     * its foreground notification.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        getNotificationManager().cancel(42);

    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Mirrors issyncfromSHGrunning. When it is false, the service leaves the foreground and any
     * failure doing so is ignored. When it is true, the service enters the foreground with
     * notification id 42.
     */
    private void toggleForeground() {
        if (!issyncfromSHGrunning)
        {

            try {
                stopForeground(true);
            } catch (Exception ex) {
            }
        } else {

            Notification notification = new Notification();
            startForeground(42, notification);

        }
    }


    /**
     * Builds a notification with the default sound that opens MainActivity when tapped and clears
     * itself. It is posted under id 0, so each call replaces the previous one, and
     * FLAG_UPDATE_CURRENT updates the existing PendingIntent instead of creating another.
     */
    public void addNotification(String Title, String text) {
        Context context = getApplicationContext();



        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle(Title)
                        .setContentText(text).setSound(notificationSound).setAutoCancel(true);

        Intent notificationIntent;
        notificationIntent = new Intent(context, MainActivity.class);

        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(intent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // notificationID allows you to update the notification later on.
        try {
            mNotificationManager.notify(0, mBuilder.build());
        } catch (Exception ex) {
        }

    }


    /**
     * Blocks the calling thread for two seconds, then opens the database and runs the bundled
     * schema. The \A delimiter makes the Scanner return the whole resource as one token, which is
     * split on semicolons. Because this runs on every start, each statement must succeed against a
     * database that already has its tables; otherwise the catch below ends startup before the
     * scheduler is created.
     */
    public void getdbCredentials() {
        try {
            SystemClock.sleep(2000);

            dbhelp = openOrCreateDatabase(dbName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
            String schema = new java.util.Scanner(getResources().openRawResource(R.raw.dost_schema)).useDelimiter("\\A").next();
            for (String createTable : schema.split(";")) {
                if (createTable.trim().length() > 0) dbhelp.execSQL(createTable);
            }

            // Only the first UserMaster row is used; the column order here matches the positional
            // getters below.
            Cursor cc = dbhelp.rawQuery("SELECT nUserId,nBusassociationID,ftphosturl,ftpusername,ftppassword,cftpdirectory,nport FROM UserMaster", null);

            if (cc != null) {

                cc.moveToFirst();

                if (cc.getCount() > 0) {
                    UserId = cc.getInt(0);
                    BusassociationID = cc.getInt(1);
                    FTPHOST = cc.getString(2);
                    FTPUSER = cc.getString(3);
                    FTPPASS = cc.getString(4);
                    FTPWORKINGDIR = cc.getString(5);
                    FTPPORT = cc.getInt(6);
                    // Both branches call checkMaxId, so the scheduler starts even without a user
                    // row; each tick then retries the lookup through getUserid.
                    checkMaxId(dbhelp);
                } else {
                    checkMaxId(dbhelp);

                }

            }
        } catch (Exception ex) {
            // Any failure here leaves the service without a scheduler until the next start
            // command.
            issyncfromSHGrunning = false;
            toggleForeground();
        }
    }

    /**
     * max() over an empty table yields NULL, and ifnull turns it into an empty string, so each of
     * the four selects returns exactly one row. The rows are read by position in the order the
     * selects are written. For example, an empty ServiceMaster gives "" in the first row, and
     * syncServiceMAster then sends no date argument.
     */
    public void checkMaxId(SQLiteDatabase db) {
        try {



            String qs="select ifnull(max(dCreateDate),'') 'maxAcid1' from ServiceMaster   ";
            qs +=" union all select ifnull(max(dCreateDate),'') 'maxAcid1' from ServiceTasksMaster ";
            qs +=" union all select ifnull(max(dCreateDate),'') 'maxAcid1' from ServiceTasksDetails ";
            // ItemMaster spells its column dCreatedate; SQLite matches column names without regard
            // to case.
            qs +=" union all select ifnull(max(dCreatedate),'') 'maxAcid1' from ItemMaster ";

            Cursor cc = db.rawQuery(qs, null);

            if (cc != null && cc.getCount() > 0) {
                cc.moveToFirst();

                Maxservicedate = cc.getString(0);
                cc.moveToNext();
                MaxTaskMasterdate = cc.getString(0);
                cc.moveToNext();
                MaxTaskDetaildate = cc.getString(0);
                cc.moveToNext();
                MaxItemMasterdate = cc.getString(0);

                syncScheduler(dbhelp);

            }
        } catch (Exception ex) {
            issyncfromSHGrunning = false;
            toggleForeground();
            DebugLogger.WriteToFile("CHECK MAXID ERROR: " + ex.getMessage());
        }
    }


    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }


    /**
     * Creates one Timer whose thread only posts the tick body to the handler, so the tick's checks
     * and the HTTP calls it starts run on the handler's thread.
     */
    public void syncScheduler(final SQLiteDatabase db) {

        // The Handler binds to the Looper of the calling thread, which is the main thread when the
        // call comes from onStartCommand.
        final Handler handler = new Handler();
        Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {


                            DebugLogger.WriteToFile("SyncDATAScheduler: Scheduler started.");
                            // Starts a pass only when none is flagged and a network is present;
                            // the flag is set before the first step so that toggleForeground
                            // promotes the service.
                            if (!issyncfromSHGrunning) {

                                if (isNetworkConnected()) {
                                    issyncfromSHGrunning = true;

                                    toggleForeground();

                                    // With a known user, the pass goes straight to uploads;
                                    // otherwise getUserid reloads UserMaster and either continues
                                    // to uploads or ends the pass.
                                    if (UserId>0)
                                    {
                                        DebugLogger.WriteToFile("SyncDATAScheduler: Sync Recovery online.");
                                        sendTasksMessage();
                                    }
                                    else
                                    {
                                        getUserid();
                                    }
                                } else {
                                    DebugLogger.WriteToFile("SyncDATAScheduler: No connectivity found.");
                                    issyncfromSHGrunning = false;
                                }
                            } else {
                                DebugLogger.WriteToFile("SyncDATAScheduler: sync already running...");

                                // A tick that finds a pass flagged logs and clears the flag, so
                                // the following tick starts a new pass whether or not the earlier
                                // chain has reached its end.
                                issyncfromSHGrunning = false;
                            }
                        } catch (Exception ex) {
                            DebugLogger.WriteToFile("SyncDATAScheduler: error: "+ex.getMessage());
                            issyncfromSHGrunning = false;
                        }
                    }
                });
            }
        };
        // The first run is immediate, and the period is 300000 ms = 5 × 60 × 1000, five minutes.
        timer.schedule(doAsynchronousTask, 0, 300000); // every 5 minutes

    }

    /**
     * Reloads the user and FTP settings the same way getdbCredentials does. With no UserMaster
     * row, the pass ends here with the flag cleared.
     */
    public void getUserid() {
        try {

            dbhelp = openOrCreateDatabase(dbName, SQLiteDatabase.CREATE_IF_NECESSARY, null);

            Cursor cc = dbhelp.rawQuery("SELECT nUserId,nBusassociationID,ftphosturl,ftpusername,ftppassword,cftpdirectory,nport FROM UserMaster", null);

            if (cc != null && cc.getCount() > 0) {

                cc.moveToFirst();

                BusassociationID = cc.getInt(1);
                UserId = cc.getInt(0);
                FTPHOST=cc.getString(2);
                FTPUSER=cc.getString(3);
                FTPPASS=cc.getString(4);
                FTPWORKINGDIR=cc.getString(5);
                FTPPORT=cc.getInt(6);

                sendTasksMessage();

            }
            else {
                issyncfromSHGrunning = false;
                toggleForeground();

            }
        } catch (Exception ex) {
            issyncfromSHGrunning = false;
            toggleForeground();
            DebugLogger.WriteToFile("getUserid ERROR: " + ex.getMessage());
        }


    }

    /**
     * First step of a pass: uploads pending task messages as one XML batch, then always moves on
     * to sendSpareUsed, whether there was nothing to send or after the server replied.
     */
    public void sendTasksMessage()
    {
        dbhelp = openOrCreateDatabase(dbName, SQLiteDatabase.CREATE_IF_NECESSARY, null);

        // Selects messages not yet synced whose job has ticket status C; messages of jobs with any
        // other status wait for a later pass.
        String qs="select sm.nMacDetailid,sm.dVrdt,sm.cLatitudeNew,cLongitudeNew,tm.nJobId,tm.nTaskDetailsDBid,tm.cRemarks,tm.cImageName,tm.cAppValidate,sm.cJobType from TasksDetailsMessage tm " +
                       "inner join ServiceMaster sm on tm.nJobId=sm.nJobId where tm.IsSync='N' and sm.cTicketStatus='C'";
        Cursor cc = dbhelp.rawQuery(qs, null);

        String xmlString = "";
        int cnt = 0;

        if (cc != null && cc.getCount() > 0) {

            DebugLogger.WriteToFile("SyncTM SENDtasksMessage: total pending records " + cc.getCount());
            try {

                // Produces <Products><Product nMacDetailid=''…'' …/>…</Products>, one Product
                // element per pending row.
                xmlString = "<Products>";

                if (cc.moveToFirst()) {
                    do {
                        cnt++;

                        // Attribute quotes are written as two single quotes because the whole XML
                        // is later placed inside a single-quoted SQL string literal, where ''
                        // stands for one quote. For example, nJobId 17 is written as
                        // nJobId=''17'', which the server reads as nJobId='17'.
                        xmlString += "<Product nMacDetailid=''" + xmlValue(cc.getString(0)) + "'' dVrdt=''" + xmlValue(cc.getString(1)) + "'' ";
                        xmlString += " cLatitudeNew=''" + xmlValue(cc.getString(2)) + "'' cLongitudeNew=''" + xmlValue(cc.getString(3)) + "'' nJobId=''" + xmlValue(cc.getString(4)) + "'' ";
                        xmlString += " nTaskDetailsDBid=''" + xmlValue(cc.getString(5)) + "'' cRemarks=''" + xmlValue(cc.getString(6)) + "'' cImageName=''" + xmlValue(cc.getString(7)) + "'' cAppValidate=''" + xmlValue(cc.getString(8)) + "'' cJobType=''" + xmlValue(cc.getString(9)) + "''/>";
                    }
                    while (cc.moveToNext());

                    xmlString += "</Products>";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // When rows were found, xmlString has already been assigned the opening tag as the
            // first statement of the try, so this branch is taken.
            if (xmlString != "") {


                DebugLogger.WriteToFile("SyncTM SENDtasksMessage: ready to send " + cc.getCount() + " records.");

                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();

                // For UserId 5 this reads exec DOST_TasksMessage_Upload
                // '<Products>…</Products>',5.
                String qs1="exec DOST_TasksMessage_Upload '" + xmlString + "',"+UserId;

                params.put("querys", qs1);

                // The chain continues only from onSuccess; no failure handler is overridden.
                client.post(apiURL, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int j, Header[] headers, JSONObject response) {


                        SMarray = new JSONArray();
                        try {
                            SMarray = response.getJSONArray("msg");


                            // The reply is expected to look like {"msg":[{"msg":"1"}]}; any other
                            // value leaves the rows pending for a later pass.
                            if (SMarray.getJSONObject(0).getString("msg").equals("1")) {


                                DebugLogger.WriteToFile("SyncPM SENDProduct: sync success.");

                                // Repeats the selection condition rather than listing the uploaded
                                // ids.
                                String updateQs = "UPDATE TasksDetailsMessage SET IsSync='Y' WHERE IsSync='N' and nJobId in (select nJobId from ServiceMaster where cTicketStatus='C')";

                                dbhelp.execSQL(updateQs);

                            }


                        } catch (JSONException e) {

                            DebugLogger.WriteToFile("SyncPM SENDProduct: sync error " + e.getMessage());

                        }

                        // Runs after both a confirmed and an unparseable reply, so a rejected
                        // batch does not stop the remaining steps.
                        sendSpareUsed();

                    }
                });
            }
            else
            {
                sendSpareUsed();
            }
        }
        else
        {
            sendSpareUsed();
        }

    }


    /** A value for an XML attribute: &, <, >, " and ' become entities, so no quote reaches the SQL string. */
    private static String xmlValue(String value) {
        // String.valueOf turns a null column into the text null; for example, O'Neil & Co becomes
        // O&#39;Neil &amp; Co.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Second step: uploads unsynced spare-part usage rows in the same XML format, then starts the
     * image upload in every branch.
     */
    public void sendSpareUsed()
    {
        dbhelp = openOrCreateDatabase(dbName, SQLiteDatabase.CREATE_IF_NECESSARY, null);

        String qs="select * from ItemUsed where cIsSync='N'";
        Cursor cc = dbhelp.rawQuery(qs, null);

        String xmlString = "";
        int cnt = 0;

        if (cc != null && cc.getCount() > 0) {

            DebugLogger.WriteToFile("SyncTM sendSpareUsed: total pending records " + cc.getCount());

            try {
                xmlString = "<Products>";

                if (cc.moveToFirst()) {
                    do {
                        cnt++;
                        // Columns are read by position, so the first four ItemUsed columns in the
                        // schema must be the item id, quantity, job id and validation flag, in
                        // that order.
                        xmlString += "<Product nItemId=''" + xmlValue(cc.getString(0)) + "'' nQuantity=''" + xmlValue(cc.getString(1)) + "'' ";
                        xmlString += " nJobId=''" + xmlValue(cc.getString(2)) + "'' cAppValidate=''"+xmlValue(cc.getString(3))+"'' /> ";
                    }
                    while (cc.moveToNext());
                    xmlString += "</Products>";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (xmlString != "") {
                DebugLogger.WriteToFile("SyncTM sendSpareUsed: ready to send " + cc.getCount() + " records.");

                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();

                // Unlike the task-message upload, this call carries no user id.
                String qs1="exec DOST_SpareUsed_Upload '" + xmlString + "'";

                params.put("querys", qs1);
                client.post(apiURL, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int j, Header[] headers, JSONObject response) {


                        SMarray = new JSONArray();
                        try {
                            SMarray = response.getJSONArray("msg");
                            if (SMarray.getJSONObject(0).getString("msg").equals("1")) {
                                DebugLogger.WriteToFile("SyncPM SENDSpare: sync success.");

                                // Marks every row still pending when the reply arrives, not only
                                // the rows read above.
                                String updateQs = " Update ItemUsed SET cIsSync='Y' where cIsSync='N' ";
                                dbhelp.execSQL(updateQs);

                            }

                        } catch (JSONException e) {
                            DebugLogger.WriteToFile("SyncPM SENDSpare: sync error " + e.getMessage());

                        }

                        // Image upload follows once the server has replied, whatever the reply
                        // said.
                        new FTPImageUpload().execute();
                    }
                });
            }
            else
            {
                new FTPImageUpload().execute();
            }
        }
        else
        {
            new FTPImageUpload().execute();
        }
    }




    /**
     * Returns a logged-in client in passive binary mode, or null when connecting, the reply code
     * or the login fails; the caller owns the returned client and must log out and disconnect it.
     */
    public FTPClient connectFTPClient() {


        int reply;
        FTPClient ftpClient = new FTPClient();


        try {

            ftpClient.connect(FTPHOST, FTPPORT);
            showServerReply(ftpClient);
            // After connection attempt, you should check the reply code to verify
            // success.
            reply = ftpClient.getReplyCode();
            // Positive completion means a 2xx reply code to the connection greeting.
            if (!FTPReply.isPositiveCompletion(reply)) {
                DebugLogger.WriteToFile("Operation failed. Server reply code: " + reply);
                ftpClient.disconnect();
                ftpClient = null;
            }
            else {
                boolean success = ftpClient.login(FTPUSER, FTPPASS);
                showServerReply(ftpClient);
                if (!success) {
                    DebugLogger.WriteToFile("Could not login to the server");
                    ftpClient.disconnect();
                    ftpClient = null;
                }
                else {
                    DebugLogger.WriteToFile("LOGGED IN SERVER");
                   // Passive mode has the client open the data connection, and binary type keeps
                   // JPEG bytes from the ASCII line-ending translation of the default transfer
                   // type.
                   ftpClient.enterLocalPassiveMode();
                     ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                }
            }
        }
        catch (IOException ex) {
            DebugLogger.WriteToFile("Oops! Something wrong happened");
            ftpClient = null;
        }
        return ftpClient;
    }

    /**
     * Writes every line of the last server reply to the debug log.
     */
    private void showServerReply(FTPClient ftpClient) {
        String[] replies = ftpClient.getReplyStrings();
        if (replies != null && replies.length > 0) {
            for (String aReply : replies) {
                DebugLogger.WriteToFile("SERVER: " + aReply);
            }
        }
    }



    /**
     * First download step. For UserId 5 with no watermark the call is exec DOST_getscheduleservice
     * 5; with watermark D it is exec DOST_getscheduleservice 5,'D'.
     */
    public void syncServiceMAster() {


        DebugLogger.WriteToFile("SyncFP SM: sync started.");

        RequestParams params = new RequestParams();

        String qs="exec DOST_getscheduleservice "+UserId;
        if (Maxservicedate.length()!=0)
        {
            qs="exec DOST_getscheduleservice "+UserId+",'"+Maxservicedate+"'";
        }

        params.put("querys", qs);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int j, Header[] headers, JSONObject response) {

                try {

                    SMarray = new JSONArray();

                    SMarray = response.getJSONArray("msg");

                    DebugLogger.WriteToFile("SyncFP SM: sync success with " + SMarray.length()+" records.");
                    // The insert task reads the array from SMarray rather than from its execute
                    // arguments.
                    new setServiceMAsterInsert().execute();

                } catch (JSONException e) {

                    DebugLogger.WriteToFile("SyncFP SM: sync fail. "+e.getMessage());
                    // A reply without a msg array ends the pass here.
                    issyncfromSHGrunning = false;
                    toggleForeground();
                }
            }
        });


    }

    /**
     * Fetches task masters newer than MaxTaskMasterdate, or all of them when the watermark is
     * empty, and hands them to settasksMAsterInsert.
     */
    public void syncTasksMAster() {


        DebugLogger.WriteToFile("SyncFP TM: sync started.");

        RequestParams params = new RequestParams();

        String qs="exec DOST_getTasksMaster ";

        if (MaxTaskMasterdate.length()!=0)
        {
            qs="exec DOST_getTasksMaster '"+MaxTaskMasterdate+"'";
        }

        params.put("querys", qs);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int j, Header[] headers, JSONObject response) {

                try {

                    SMarray = new JSONArray();

                    SMarray = response.getJSONArray("msg");

                    DebugLogger.WriteToFile("SyncFP TM: sync success with " + SMarray.length()+" records.");
                    new settasksMAsterInsert().execute();

                } catch (JSONException e) {

                    DebugLogger.WriteToFile("SyncFP TM: sync fail. "+e.getMessage());
                    issyncfromSHGrunning = false;
                    toggleForeground();
                }
            }
        });


    }



    /**
     * Fetches task details newer than MaxTaskDetaildate in the same way and hands them to
     * setTasksDetailInsert.
     */
    public void syncTasksDetailMAster() {


        DebugLogger.WriteToFile("SyncFP TMD: sync started.");

        RequestParams params = new RequestParams();

        String qs="exec DOST_getTasksDetails ";

        if (MaxTaskDetaildate.length()!=0)
        {
            qs="exec DOST_getTasksDetails '"+MaxTaskDetaildate+"'";
        }

        params.put("querys", qs);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int j, Header[] headers, JSONObject response) {

                try {

                    SMarray = new JSONArray();

                    SMarray = response.getJSONArray("msg");

                    DebugLogger.WriteToFile("SyncFP TMD: sync success with " + SMarray.length()+" records.");
                    new setTasksDetailInsert().execute();

                } catch (JSONException e) {

                    DebugLogger.WriteToFile("SyncFP TMD: sync fail. "+e.getMessage());
                    issyncfromSHGrunning = false;
                    toggleForeground();
                }
            }
        });


    }

    /**
     * Last download request: fetches items newer than MaxItemMasterdate and hands them to
     * setItemInsert.
     */
    public void syncItemMAster() {


        DebugLogger.WriteToFile("SyncFP IM: sync started.");

        RequestParams params = new RequestParams();

        String qs="exec DOST_getItemMaster ";

        if (MaxItemMasterdate.length()!=0)
        {
            qs="exec DOST_getItemMaster '"+MaxItemMasterdate+"'";
        }

        params.put("querys", qs);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int j, Header[] headers, JSONObject response) {

                try {

                    SMarray = new JSONArray();

                    SMarray = response.getJSONArray("msg");

                    DebugLogger.WriteToFile("SyncFP IM: sync success with " + SMarray.length()+" records.");
                    new setItemInsert().execute();

                } catch (JSONException e) {

                    DebugLogger.WriteToFile("SyncFP IM: sync fail. "+e.getMessage());
                    issyncfromSHGrunning = false;
                    toggleForeground();
                }
            }
        });


    }


    /**
     * Writes downloaded items into ItemMaster on a background thread, then ends the pass.
     */
    class setItemInsert extends AsyncTask<JSONArray, Void, String> {

        private Exception exception;
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray)
        {

            int cnt = 0;

            DebugLogger.WriteToFile("SyncFP IM: Sqlite db MEM operation started");
            if (SMarray.length() > 0)
            {


                String qsSm = "insert into ItemMaster(nItemid,cItemname,nitemcode,dCreatedate,cunitofmeasurement,nMaxlimit  ) values ";
                String values = "";

                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try
                    {
                        JSONObject JDObj = SMarray.getJSONObject(i);

                        // Deleting by key before inserting makes each row an upsert on nItemid.
                        // With no enclosing transaction, each row commits on its own, and a
                        // failing row is logged and skipped while the loop continues.
                        dbhelp.execSQL("Delete from ItemMaster where nItemid=?", new Object[] {JDObj.getString("nItemid")});

                        values = "(?,?,?,?,?,?);";
                        dbhelp.execSQL(qsSm+ values, new Object[] {JDObj.getString("nItemid"), JDObj.getString("cItemname"), JDObj.getString("nitemcode"), JDObj.getString("dCreatedate"), JDObj.getString("cunitofmeasurement"), JDObj.getString("nMaxlimit")});

                    } catch (SQLiteException e)
                    {
                        // cnt counts only rows written without an exception.
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP IM: insert errorSQL: for  " + qsSm + values + " error :" + e.getMessage());
                    } catch (JSONException e)
                    {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP IM: insert errorJSON: for  " + qsSm + values + " error :" + e.getMessage());
                    } catch (Exception e)
                    {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP IM: insert error: for  " + qsSm + values + " error :" + e.getMessage());
                    }
                }
            }



            return "";
        }


        /**
         * Both branches clear the flag and drop foreground state, so this is the normal end of a
         * pass.
         */
        protected void onPostExecute(String id) {

            SMarray = new JSONArray();


            if (isNetworkConnected())
            {
                DebugLogger.WriteToFile("SyncFP DD: started requesting.");
                issyncfromSHGrunning = false;
                toggleForeground();
            }
            else
            {
                DebugLogger.WriteToFile("SyncFP DM: No connectivity found.");
                issyncfromSHGrunning = false;
                toggleForeground();
            }

        }


    }



    /**
     * Upserts task details keyed by nTaskDetailsDBId; the JSON fields TaskDetailsid and TaskId
     * fill the detail and parent task columns.
     */
    class setTasksDetailInsert extends AsyncTask<JSONArray, Void, String> {

        private Exception exception;
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray)
        {

            int cnt = 0;

            DebugLogger.WriteToFile("SyncFP TMD: Sqlite db MEM operation started");
            if (SMarray.length() > 0)
            {


                String qsSm = "insert into ServiceTasksDetails(nTaskDetailsDBId,nTaskDBId ,cTaskDetailsName,nHaveImage,nHaveRemarks,cMandatory,dCreateDate  ) values ";
                String values = "";

                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try
                    {
                        JSONObject JDObj = SMarray.getJSONObject(i);

                        dbhelp.execSQL("Delete from ServiceTasksDetails where nTaskDetailsDBId=?", new Object[] {JDObj.getString("TaskDetailsid")});

                        values = "(?,?,?,?,?,?,?);";
                        dbhelp.execSQL(qsSm+ values, new Object[] {JDObj.getString("TaskDetailsid"), JDObj.getString("TaskId"), JDObj.getString("cTaskDetailsName"), JDObj.getString("nHaveImage"), JDObj.getString("nHaveRemarks"), JDObj.getString("cMandatory"), JDObj.getString("dCreateDate")});

                    } catch (SQLiteException e)
                    {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP TMD: insert errorSQL: for  " + qsSm + values + " error :" + e.getMessage());
                    } catch (JSONException e)
                    {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP TMD: insert errorJSON: for  " + qsSm + values + " error :" + e.getMessage());
                    } catch (Exception e)
                    {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP TMD: insert error: for  " + qsSm + values + " error :" + e.getMessage());
                    }
                }
            }



            return "";
        }


        /**
         * Clears the flag before syncItemMAster starts, so the item step runs while the scheduler
         * already sees no pass running.
         */
        protected void onPostExecute(String id) {

            SMarray = new JSONArray();


            if (isNetworkConnected())
            {
                DebugLogger.WriteToFile("SyncFP IM: started requesting.");
                issyncfromSHGrunning = false;
                toggleForeground();
                syncItemMAster();
            }
            else
            {
                DebugLogger.WriteToFile("SyncFP DM: No connectivity found.");
                issyncfromSHGrunning = false;
                toggleForeground();
            }

        }


    }





    /**
     * Upserts task masters keyed by nTaskDBId; the server rows use item-style names, so nItemid,
     * cItemname and dCreatedt fill the task id, name and create date.
     */
    class settasksMAsterInsert extends AsyncTask<JSONArray, Void, String> {

        private Exception exception;
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray)
        {

            int cnt = 0;

            DebugLogger.WriteToFile("SyncFP TM: Sqlite db MEM operation started");
            if (SMarray.length() > 0)
            {


                String qsSm = "insert into ServiceTasksMaster(nTaskDBId ,cTaskName ,dCreateDate ) values ";
                String values = "";

                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try
                    {
                        JSONObject JDObj = SMarray.getJSONObject(i);

                        dbhelp.execSQL("Delete from ServiceTasksMaster where nTaskDBId=?", new Object[] {JDObj.getString("nItemid")});

                        values = "(?,?,?);";
                        dbhelp.execSQL(qsSm+ values, new Object[] {JDObj.getString("nItemid"), JDObj.getString("cItemname"), JDObj.getString("dCreatedt")});

                    } catch (SQLiteException e)
                    {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP TM: insert errorSQL: for  " + qsSm + values + " error :" + e.getMessage());
                    } catch (JSONException e)
                    {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP TM: insert errorJSON: for  " + qsSm + values + " error :" + e.getMessage());
                    } catch (Exception e)
                    {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP TM: insert error: for  " + qsSm + values + " error :" + e.getMessage());
                    }
                }
            }



            return "";
        }


        /**
         * Continues to the task-detail download when a network is present; otherwise it ends the
         * pass.
         */
        protected void onPostExecute(String id) {

            SMarray = new JSONArray();


            if (isNetworkConnected())
            {
                DebugLogger.WriteToFile("SyncFP TMD: started requesting.");
                syncTasksDetailMAster();
            }
            else
            {
                DebugLogger.WriteToFile("SyncFP TMD: No connectivity found.");
                issyncfromSHGrunning = false;
                toggleForeground();
            }

        }


    }

    /**
     * Upserts service jobs keyed by nJobid from the sixteen JSON fields, in the column order of
     * the insert.
     */
    class setServiceMAsterInsert extends AsyncTask<JSONArray, Void, String> {

        private Exception exception;
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray)
        {

            int cnt = 0;

            DebugLogger.WriteToFile("SyncFP SM: Sqlite db MEM operation started");
            if (SMarray.length() > 0)
            {


                String qsSm = "insert into ServiceMaster(nJobid ,nMacdetailid ,dDueDate ,cTicketStatus,dCreateDate ,nPriority ,cMIN,cMachineName,cGIN,cLatitude ,cLongitude ,nItemid ,cServiceType,cItemName ,cDelStatus,cJobType ) values ";
                String values = "";

                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try
                    {
                        JSONObject JDObj = SMarray.getJSONObject(i);

                        dbhelp.execSQL("Delete from ServiceMaster where nJobid=?", new Object[] {JDObj.getString("nJobid")});

                        values = "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
                        dbhelp.execSQL(qsSm+ values, new Object[] {JDObj.getString("nJobid"), JDObj.getString("nMacdetailid"), JDObj.getString("dDueDate"), JDObj.getString("cTicketStatus"),
                                JDObj.getString("dCreateDate"), JDObj.getString("nPriority"), JDObj.getString("cMIN"), JDObj.getString("cMachineName"),
                                JDObj.getString("cGIN"), JDObj.getString("cLatitude"), JDObj.getString("cLongitude"), JDObj.getString("nItemid"),
                                JDObj.getString("cServiceType"), JDObj.getString("cItemname"), JDObj.getString("cDelStatus"), JDObj.getString("cJobType")});

                        // Runs after every row, so a job that arrives with cDelStatus Y is removed
                        // right after it is inserted, together with any older row so flagged.
                        dbhelp.execSQL("Delete from ServiceMaster where cDelStatus='Y'");

                    } catch (SQLiteException e)
                    {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP SM: insert errorSQL: for  " + qsSm + values + " error :" + e.getMessage());
                    } catch (JSONException e)
                    {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP SM: insert errorJSON: for  " + qsSm + values + " error :" + e.getMessage());
                    } catch (Exception e)
                    {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP SM: insert error: for  " + qsSm + values + " error :" + e.getMessage());
                    }
                }
            }



            return "";
        }


        /**
         * Continues to the task-master download when a network is present; otherwise it ends the
         * pass.
         */
        protected void onPostExecute(String id) {

            SMarray = new JSONArray();


            if (isNetworkConnected())
            {
                DebugLogger.WriteToFile("SyncFP Tasks: started requesting.");
                syncTasksMAster();
            }
            else
            {
                DebugLogger.WriteToFile("SyncFP DM: No connectivity found.");
                issyncfromSHGrunning = false;
                toggleForeground();
            }

        }


    }






    /**
     * Uploads at most one pending image per run and reports what happened through a flag string
     * that onPostExecute uses to pick the next step.
     */
    public class FTPImageUpload extends AsyncTask<JSONArray, Void, String> {


        protected String doInBackground(JSONArray... prmJSArray) {

            // NMI means no more images, MI means one row was handled, NOCON means the network was
            // lost, and null means the FTP connection failed.
            String returnFLAG="NMI";

            FTPClient ftpClient = new FTPClient();

                try {

                    DebugLogger.WriteToFile("SyncSFTP: image syncing started.");
                returnFLAG = "NMI";
                // The limit 1 makes each task handle a single row; repetition comes from
                // onPostExecute starting a new task.
                String qs = "Select * From TasksDetailsMessage  Where IsImgSync='N' limit 1";

                dbhelp = openOrCreateDatabase(dbName, SQLiteDatabase.CREATE_IF_NECESSARY, null);

                Cursor ccursor = dbhelp.rawQuery(qs, null);

                String imgNm = "";


                if (ccursor != null && ccursor.getCount() > 0) {


                    try {
                        ftpClient = connectFTPClient();

                        if (ftpClient != null) {

                            ccursor.moveToFirst();

                            imgNm = "";
                            // Columns are positional: 0 is the message id used in the update, 4
                            // the file name and 5 the base64 image data.
                            imgNm = ccursor.getString(4);

                            String imgdata = "data:image/jpeg;base64,"+ccursor.getString(5);


                            if (!TextUtils.isEmpty(ccursor.getString(5))) {


                                DebugLogger.WriteToFile("SyncSFTP: syncing image name - " + imgNm + ". image length - ");

                                if (isNetworkConnected())
                                {

                                    // The data-URI prefix ends in the only comma, so the substring
                                    // after it is the stored column again; for example,
                                    // data:image/jpeg;base64,abcd yields abcd.
                                    String imageDataBytes = imgdata.substring(imgdata.indexOf(",") + 1);

                                    InputStream inputStream = new ByteArrayInputStream(Base64.decodeBase64(imageDataBytes.getBytes()));

                                    DebugLogger.WriteToFile("Start uploading file");

                                     // The directory is joined without a separator, so
                                     // FTPWORKINGDIR must end with one; for example, /uploads/
                                     // plus a.jpg gives /uploads/a.jpg.
                                     imgNm =FTPWORKINGDIR+imgNm;

                                    boolean done = ftpClient.storeFile(imgNm, inputStream);
                                    // A refused store throws into the catch below, which returns
                                    // NMI; the row stays pending and is retried in a later pass
                                    // after the downloads.
                                    if (!done) throw new IOException(ftpClient.getReplyString());

                                            DebugLogger.WriteToFile("SyncSFTP: image sync success.");
                                            dbhelp.execSQL("UPDATE TasksDetailsMessage SET IsImgSync='Y' WHERE IsImgSync='N' and nMsgId = '"+ccursor.getString(0)+"'");

                                }
                                else
                                {
                                    DebugLogger.WriteToFile("SyncSFTP: image sync no connectivity found.");
                                    returnFLAG = "NOCON";
                                }

                            }
                            else
                            {
                                DebugLogger.WriteToFile("SyncSFTP: not synced image byte is 0.");
                                // Rows with empty image data are marked synced so that the limit-1
                                // query does not return them again.
                                dbhelp.execSQL("UPDATE TasksDetailsMessage SET IsImgSync='Y' WHERE IsImgSync='N' and nMsgId = '"+ccursor.getString(0)+"'");
                            }

                            if (!"NOCON".equals(returnFLAG)) {
                                returnFLAG = "MI";
                            }
                        }
                        else
                        {
                            DebugLogger.WriteToFile("SyncSFTP: not synced image Connection Error.");
                            // A failed connection skips the remaining images and goes straight to
                            // the downloads.
                            returnFLAG = null;
                        }
                    } catch (Exception e) {
                        DebugLogger.WriteToFile("SyncSFTP: syncing error for image " + imgNm + " is ");
                        returnFLAG = "NMI";
                    }






                }

            } catch (Exception ex) {
                DebugLogger.WriteToFile("Oops! Something wrong happened");
            } finally {

                // Releases whichever client is connected, whether the upload succeeded or not.
                try {
                    // connectFTPClient returns null when connecting or login fails
                    if (ftpClient != null && ftpClient.isConnected()) {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            return returnFLAG;
        }



        /**
         * MI starts a fresh task for the next row; NOCON ends the pass; NMI and null go on to the
         * downloads. For example, three pending images give three MI runs, then a fourth run finds
         * none and starts syncServiceMAster.
         */
        @Override
        protected void onPostExecute(String returnFLAG)
        {
            if (returnFLAG == "MI")
            {

                DebugLogger.WriteToFile("SyncSFTP: checking for more images.");
                new FTPImageUpload().execute();
            }
            else if(returnFLAG=="NOCON")
            {
                DebugLogger.WriteToFile("SyncSFTP: DMD sync process completed with NOCON.");
                issyncfromSHGrunning = false;
                toggleForeground();
            }
            else
                {


                    DebugLogger.WriteToFile("SyncSFTP: image sync process completed & DMD sync will execute.");
                syncServiceMAster();
            }

        }

    }


}
