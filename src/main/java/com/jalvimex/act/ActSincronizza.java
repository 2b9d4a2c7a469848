/*
 * Runs a device sync as a chain of asynchronous HTTP steps, each started from the callback of the
 * one before. The steps are: a start call with the token and device details, a language fetch, a
 * version check, one-at-a-time uploads of stored photos, then videos, then attachments, an upload
 * of the zipped local database, and a download of the server database. A failing step appends a
 * message to results and calls sync_done, which shows the messages with a retry or re-login button
 * or, when results is empty, records the sync and opens the home screen. Progress text, flags,
 * counters and upload queues are instance fields shared by the step methods and their callbacks.
 */
package com.jalvimex.act;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvimex.ApplicationContext;
import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.http.HttpBaseRestClient;
import com.jalvimex.http.components.AppService;
import com.jalvimex.http.response.SimplyBaseResponse;
import com.jalvimex.http.util.HttpCallbackInterface;
import com.jalvimex.http.util.HttpServiceConstats;
import com.jalvimex.http.util.HttpUtil;
import com.jalvimex.model.LanguageFactory;
import com.jalvimex.model.Lingua;
import com.jalvimex.util.AppConfiguration;
import com.jalvimex.util.AppLog;
import com.jalvimex.util.AppUtil;
import com.jalvimex.util.file.UtilStoredFiles;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ActSincronizza extends ActBase {

    private AppService loginService;
    private RequestParams params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The three flags are reset on each creation, so a new session starts unlocked, with no
        // pending re-login and not cancelled.
        LOCKED_VIEW = false;
        FORCE_LOGIN = false;
        CANCELED = false;

        this.setContentView(R.layout.layout_act_sincronizzazione);
        BindaMenu(context);

        tv_status = (TextView) findViewById(R.id.tv_status);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        // Cancelling sets CANCELED first, so upload and download callbacks still in flight return
        // without acting. It then asks the HttpBaseRestClient instance to cancel its requests,
        // records the stopped message and finishes through sync_done, which therefore shows the
        // error view with a retry button instead of closing.
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CANCELED = true;
                HttpBaseRestClient.getInstance().cancelRequests(getApplicationContext(), true);
                results.add(getResources().getString(R.string.sync_stopped));
                ActSincronizza.this.sync_done();
            }
        });

        btnRetry = (Button) findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // FORCE_LOGIN is set for error ID 3 in StartSync or by sync_done. In that state
                // the button leads to the login screen; otherwise it hides itself and runs the
                // whole chain again from StartSync.
                if (FORCE_LOGIN) {
                    Intent intent = new Intent(ActSincronizza.this, ActLogin.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The email is copied into the intent before the edit below removes it, so the
                    // login screen receives it; reversing these two steps would pass an empty
                    // string.
                    intent.putExtra("USER-EMAIL", sp.getString("USER-EMAIL", ""));
                    // Removes the token, user, company, sync and server keys, so the next login
                    // and sync start from nothing; apply updates the in-memory preferences at once
                    // and writes to disk in the background.
                    sp.edit()
                            .remove("USER-ID")
                            .remove("_token")
                            .remove("USER-EMAIL")
                            .remove("COMPANY_ID")
                            .remove("USER-DATA")
                            .remove("sincronizzazione")
                            .remove("FORCE-DB-RELOAD")
                            .remove("base_url_key")
                            .remove("user_key")
                            .apply();

                    startActivity(intent);
                } else {
                    btnRetry.setVisibility(View.GONE);
                    tv_status.setText(R.string.label_sync_retriing);
                    StartSync();
                }

            }
        });

        // The upload and database services are built once per activity and reused by every
        // attempt, including retries.
        serviceUploadPhoto = new AppService(HttpServiceConstats.xs_upload_photo);
        serviceUploadVideo = new AppService(HttpServiceConstats.xs_upload_video);
        serviceUploadAttach = new AppService(HttpServiceConstats.xs_upload_attach);
        serviceReceiveSQLiteDB = new AppService(HttpServiceConstats.xs_receivesqlitedb);
        serviceGetSQLiteDB = new AppService(HttpServiceConstats.xs_getsqlitedb);

        progressBar = (ProgressBar) findViewById(R.id.progress_spinner);

        // Without a connection no step is attempted. A toast explains why, and the home screen is
        // opened with FLAG_ACTIVITY_CLEAR_TOP, which brings back an existing home activity in the
        // task and closes the activities above it.
        if (AppUtil.isOnLine(getApplicationContext())) {

            UtilStoredFiles.DownloadTesti(this);
            this.StartSync();
        } else {
            Toast.makeText(
                    getApplicationContext(), R.string.nessuna_connessione_disponibile_sincronizzazione,
                    Toast.LENGTH_LONG).show();
            Intent intent = new Intent(ActSincronizza.this, ActHome.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * First step of the chain: posts the "startsync" command with the stored token and a JSON
     * description of the device, then branches on the ERROR_ID of the reply. A null ERROR_ID moves
     * on to getLanguages. "3" queues the ServerError_Id_3 message and sets FORCE_LOGIN, and "9"
     * queues ServerError_Id_9. Any other ID, a null parsed reply, a bad encoding or a network
     * failure queues the generic error; every one of these branches ends in sync_done.
     */
    public void StartSync() {

        // results is recreated on each start, so messages from an earlier failed attempt do not
        // carry over into a retry; sync_done judges success only by whether this list is empty.
        results = new ArrayList<>();

        final AsyncHttpClient client = new AsyncHttpClient();
        final RequestParams params = new RequestParams();
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);

        String _token = sp.getString("_token", "");

        params.put("token", _token);
        params.put("command", "startsync");

        // device_os is sent as one JSON string with four keys, for example DEVICE_TYPE tablet,
        // DEVICE_MODEL as manufacturer and model joined by a space, DEVICE_OS as "Android " plus
        // the release, and APP_VERSION as the package versionName.
        JSONObject device_os = new JSONObject();
        try {
            String osVersion = android.os.Build.VERSION.RELEASE;
            String deviceManufacturer = android.os.Build.MANUFACTURER;
            String deviceModel = android.os.Build.MODEL;

            String version = "";
            // If the package lookup fails, APP_VERSION is sent as an empty string and the request
            // still goes out.
            try {
                PackageInfo pInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }

            device_os.put("DEVICE_TYPE", "tablet");
            device_os.put("DEVICE_MODEL", deviceManufacturer + " " + deviceModel);
            device_os.put("DEVICE_OS", "Android " + osVersion);
            device_os.put("APP_VERSION", version);

            params.add("device_os", device_os.toString().trim());

        } catch (JSONException e) {
            e.printStackTrace();
            params.add("device_os", "");
        }

        client.post(
                AppConfiguration.server_url(getApplicationContext()),
                params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        results.add(getResources().getString(R.string.ServerError_GenericError));
                        ActSincronizza.this.sync_done();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String responseStr;
                        try {
                            responseStr = new String(responseBody, "UTF-8");

                            SimplyBaseResponse responseObj = gson.fromJson(responseStr, SimplyBaseResponse.class);
                            // A null ERROR_ID is the success marker of SimplyBaseResponse
                            // throughout this class. The nested checks compare the ID as a string,
                            // so "3" and "9" are the only codes with their own message here.
                            if (responseObj != null && responseObj.getERROR_ID() == null) {
                                ActSincronizza.this.getLanguages();
                            } else {
                                if (responseObj != null && responseObj.getERROR_ID().equals("3")) {
                                    results.add(getResources().getString(R.string.ServerError_Id_3));
                                    FORCE_LOGIN = true;
                                    ActSincronizza.this.sync_done();
                                } else {
                                    if (responseObj != null && responseObj.getERROR_ID().equals("9")) {
                                        results.add(getResources().getString(R.string.ServerError_Id_9));
                                        ActSincronizza.this.sync_done();
                                    } else {
                                        results.add(getResources().getString(R.string.ServerError_GenericError));
                                        ActSincronizza.this.sync_done();
                                    }
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            results.add(getResources().getString(R.string.ServerError_GenericError));
                            ActSincronizza.this.sync_done();
                        }
                    }

                }
        );
    }

    /**
     * Second step: posts "getlanguages" and keeps the raw reply under "LNGS_" plus the company ID.
     * It fills in the user's language under "LNG_<company>_<user>" when none is stored, and tells
     * the server when the stored language differs from the default. Any failure here other than
     * error ID 9 still proceeds to initSync, so the language step never stops the sync.
     */
    public void getLanguages() {

        final AsyncHttpClient client = new AsyncHttpClient();
        final RequestParams params = new RequestParams();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String _token = sp.getString("_token", "");

        params.put("token", _token);
        params.put("command", "getlanguages");

        client.post(
                AppConfiguration.server_url(getApplicationContext()),
                params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        ActSincronizza.this.initSync();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String responseStr;
                        try {
                            responseStr = new String(responseBody, "UTF-8");
                            SimplyBaseResponse responseObj = gson.fromJson(responseStr, SimplyBaseResponse.class);
                            if (responseObj != null && responseObj.getERROR_ID() == null) {

                                // A LanguageFactory.Exception thrown here is caught below and,
                                // like a bad encoding, leads straight to initSync.
                                List<Lingua> linguaList = LanguageFactory.createFromJson(responseStr);

                                int LINGUA_DEFAULT = -1;

                                String COMPANY_ID = sp.getString("COMPANY_ID", "");
                                int user_id = sp.getInt("USER-ID", -1);
                                sp.edit()
                                        .putString("LNGS_" + COMPANY_ID, responseStr)
                                        .apply();

                                // LINGUA_DEFAULT ends as the ID of the first active language in
                                // the order the server sent them, or -1 when none is active.
                                for (Lingua l : linguaList) {
                                    if (l.getACTIVE()) {
                                        LINGUA_DEFAULT = l.getLANGUAGE_ID();
                                        break;
                                    }
                                }

                                int currentLingua = sp.getInt("LNG_" + COMPANY_ID + "_" + String.valueOf(user_id), -1);

                                // The stored choice is only filled in, never replaced: a user who
                                // already has a positive language keeps it. Example: languages 2
                                // (inactive) and 5 (active) with nothing stored give a default of
                                // 5, and 5 is written.
                                if (LINGUA_DEFAULT > 0 && currentLingua <= 0) {
                                    sp.edit()
                                            .putInt("LNG_" + COMPANY_ID + "_" + String.valueOf(user_id), LINGUA_DEFAULT)
                                            .apply();
                                }

                                // When the default differs from the value read before the write
                                // above, the server is sent the language now stored, which is read
                                // again here. apply has already updated the in-memory preferences,
                                // so the re-read sees the new value. Continuing the example,
                                // stored -1 and default 5 differ, so "setlanguage" is sent with 5.
                                // With 3 already stored and default 5, it is sent with 3. With no
                                // active language and nothing stored, both are -1 and the request
                                // is skipped.
                                if (LINGUA_DEFAULT != currentLingua) {
                                    // imposto la lingua attiva sul server se diversa da quella presente
                                    final AsyncHttpClient client = new AsyncHttpClient();
                                    final RequestParams params = new RequestParams();
                                    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ActSincronizza.this.context);

                                    currentLingua = sp.getInt("LNG_" + COMPANY_ID + "_" + String.valueOf(user_id), -1);
                                    String _token = sp.getString("_token", "");

                                    params.put("token", _token);
                                    params.put("command", "setlanguage");
                                    params.put("language_id", String.valueOf(currentLingua));

                                    // The reply to setlanguage is not acted on: success, an error
                                    // ID, a failure and a bad encoding all continue with initSync.
                                    client.post(AppConfiguration.server_url(getApplicationContext()), params, new AsyncHttpResponseHandler() {

                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                    ActSincronizza.this.initSync();
                                                }

                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                    String responseStr = null;
                                                    try {
                                                        responseStr = new String(responseBody, "UTF-8");
                                                        SimplyBaseResponse responseObj = gson.fromJson(responseStr, SimplyBaseResponse.class);
                                                        if (responseObj != null && responseObj.getERROR_ID() == null) {
                                                            ActSincronizza.this.initSync();
                                                        } else {
                                                            ActSincronizza.this.initSync();
                                                        }
                                                    } catch (UnsupportedEncodingException e) {
                                                        ActSincronizza.this.initSync();
                                                    }
                                                }
                                            }
                                    );
                                } else {
                                    ActSincronizza.this.initSync();
                                }

                            } else {

                                // Error ID 9 is the only reply that stops the chain at this step;
                                // every other error ID falls through to initSync.
                                if (responseObj != null && responseObj.getERROR_ID().equals("9")) {
                                    results.add(getResources().getString(R.string.ServerError_Id_9));
                                    ActSincronizza.this.sync_done();
                                } else {
                                    ActSincronizza.this.initSync();
                                }

                            }
                        } catch (UnsupportedEncodingException | LanguageFactory.Exception e) {
                            ActSincronizza.this.initSync();
                        }
                    }
                }
        );

    }

    /**
     * Third step: locks the back button, shows progress and the cancel button, and asks the
     * version service whether ApplicationContext.version is still accepted. ISVALID true starts
     * the uploads; false shows the upgrade dialog, whose STOP flag decides whether the sync goes
     * on. A reply that cannot be read as JSON with both booleans queues the token error, which
     * sync_done turns into the re-login view; a transport failure queues the connection error.
     */
    public void initSync() {
        progressBar.setVisibility(View.VISIBLE);
        LOCKED_VIEW = true;
        // CANCELED is cleared at this point, so only a cancel pressed from here on affects the
        // later steps.
        CANCELED = false;

        btnCancel.setVisibility(View.VISIBLE);
        AppService service = new AppService(
                HttpServiceConstats.xs_check_version);
        RequestParams params = new RequestParams();
        params.put("current_version", ApplicationContext.version);

        HttpUtil.startHttpService(service, params, true,
                new HttpCallbackInterface() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String response) {

                        boolean IsValid = false;
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            IsValid = jsonObj.getBoolean("ISVALID");
                            // STOP is read even when ISVALID is true, so a reply without it raises
                            // a JSONException and ends in the token error.
                            final boolean Force = jsonObj.getBoolean("STOP");

                            if (IsValid) {
                                ActSincronizza.this.uploadPhotos_DB();
                            } else {

                                AppUtil.showUpgradeDialog(ActSincronizza.this,
                                        Force, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // When the upgrade is optional, dismissing the
                                                // dialog goes on with the uploads; when it is
                                                // forced, the sync ends with the stopped message
                                                // and sync_done shows the error view.
                                                if (!Force) {
                                                    ActSincronizza.this
                                                            .uploadPhotos_DB();
                                                } else {
                                                    results.add(getResources().getString(R.string.sync_stopped));
                                                    ActSincronizza.this
                                                            .sync_done();
                                                }

                                            }
                                        });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            results.add(getResources().getString(R.string.sync_token_error));
                            ActSincronizza.this.sync_done();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String response, Throwable e) {
                        results.add(getResources().getString(R.string.sync_conn_error));
                        ActSincronizza.this.sync_done();
                    }
                });
    }

    /**
     * True from initSync until sync_done; onBackPressed ignores the back key while it is set.
     */
    private boolean LOCKED_VIEW;
    /**
     * Set by the cancel button and cleared by initSync. Each upload step, upload callback, the
     * database callback and the download callbacks check it first and return without touching the
     * UI or the chain.
     */
    private boolean CANCELED;
    /**
     * Switches the retry button to the re-login path. It is set for error ID 3 and whenever
     * sync_done finds the token or ID 3 message, and it is cleared only in onCreate.
     */
    private boolean FORCE_LOGIN;

    private ProgressBar progressBar;
    private Button btnCancel;
    private Button btnRetry;
    private TextView tv_status;
    /**
     * Messages for the current attempt, in the order they arose; an empty list at sync_done means
     * success.
     */
    private ArrayList<String> results;

    /**
     * For each of the three upload queues, the Param list holds one request per file, Upload is
     * the file count, and Counter counts finished uploads and doubles as the index of the next
     * request to send.
     */
    private ArrayList<RequestParams> queuePhotosParam;
    private int queuePhotosCounter;
    private int queuePhotosUpload;

    private ArrayList<RequestParams> queueVideosParam;
    private int queueVideosCounter;
    private int queueVideosUpload;

    private ArrayList<RequestParams> queueAttachmentsParam;
    private int queueAttachmentsCounter;
    private int queueAttachmentsUpload;

    private AppService serviceReceiveSQLiteDB;
    private AppService serviceGetSQLiteDB;
    private AppService serviceUploadPhoto;
    private AppService serviceUploadVideo;
    private AppService serviceUploadAttach;

    /**
     * Uploads photos strictly one after another. Each success increments the counter, shows
     * done/total, and either sends the next queued request with this same callback or, once all
     * are done, deletes the local photos and moves on to videos. Example with three photos:
     * request 0 is sent by uploadPhotos_DB, then successes move the counter to 1 and 2, sending
     * requests 1 and 2. The third success makes it 3, equal to the total, so the files are
     * deleted. Any failure ends the sync through sync_done.
     */
    private HttpCallbackInterface uploadPhotosCallback_DB = new HttpCallbackInterface() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            if (CANCELED)
                return;

            queuePhotosCounter++;
            tv_status.setText(getString(R.string.Upload_foto) + " "
                    + queuePhotosCounter + "/" + queuePhotosUpload);
            if (queuePhotosCounter == queuePhotosUpload) {
                // Local photos are deleted only after every upload has succeeded, so after a
                // failure part-way they are all still stored, and a retry rebuilds the queue from
                // the full set.
                UtilStoredFiles.deleteAllPhotos(ActSincronizza.this);
                ActSincronizza.this.uploadVideo_DB();
            } else {
                RequestParams uploadParam = queuePhotosParam
                        .get(queuePhotosCounter);
                HttpUtil.startHttpService(serviceUploadPhoto, uploadParam, true,
                        uploadPhotosCallback_DB);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              String errorResponse, Throwable e) {
            if (CANCELED)
                return;

            results.add(getResources().getString(R.string.sync_photo_error));
            ActSincronizza.this.sync_done();
        }
    };

    /**
     * Same sequence as the photo callback, for videos. On the last success the local videos are
     * deleted and uploadAttach_DB starts; a failure ends the sync with the video error.
     */
    private HttpCallbackInterface uploadVideosCallback_DB = new HttpCallbackInterface() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            if (CANCELED)
                return;

            queueVideosCounter++;
            tv_status.setText(getString(R.string.Upload_video) + " "
                    + queueVideosCounter + "/" + queueVideosUpload);
            if (queueVideosCounter == queueVideosUpload) {
                UtilStoredFiles.deleteAllVideos(ActSincronizza.this);
                ActSincronizza.this.uploadAttach_DB();
            } else {
                RequestParams uploadParam = queueVideosParam
                        .get(queueVideosCounter);
                HttpUtil.startHttpService(serviceUploadVideo, uploadParam, true,
                        uploadVideosCallback_DB);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              String errorResponse, Throwable e) {
            if (CANCELED)
                return;

            results.add(getResources().getString(R.string.sync_video_error));
            ActSincronizza.this.sync_done();
        }
    };

    /**
     * Same sequence for attachments. After the last success the local attachments are deleted and
     * the database upload starts; a failure ends the sync with the attachments error.
     */
    private HttpCallbackInterface uploadAttachmentsCallback_DB = new HttpCallbackInterface() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            if (CANCELED)
                return;

            queueAttachmentsCounter++;
            tv_status.setText(getString(R.string.Upload_allegati) + " "
                    + queueAttachmentsCounter + "/" + queueAttachmentsUpload);
            if (queueAttachmentsCounter == queueAttachmentsUpload) {
                UtilStoredFiles.deleteAllAttachments(ActSincronizza.this);
                startSendSurveysDB();
            } else {
                RequestParams uploadParam = queueAttachmentsParam
                        .get(queueAttachmentsCounter);
                HttpUtil.startHttpService(serviceUploadAttach, uploadParam,
                        true, uploadAttachmentsCallback_DB);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              String errorResponse, Throwable e) {
            if (CANCELED)
                return;

            results.add(getResources().getString(R.string.sync_allegati_error));
            ActSincronizza.this.sync_done();
        }
    };

    /**
     * Handles the reply to the zipped database upload. A null ERROR_ID moves on to the download,
     * while any error ID or transport failure ends with the send error. The log line is written
     * before the CANCELED check, so it also appears for a cancelled session.
     */
    private HttpCallbackInterface sendSQLiteDBCallback = new HttpCallbackInterface() {

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              String errorResponse) {
            AppLog.i("File Zip inviato");
            if (CANCELED)
                return;

            SimplyBaseResponse response = gson.fromJson(errorResponse,
                    SimplyBaseResponse.class);
            if (response.getERROR_ID() == null) {
                ActSincronizza.this.startDownloadSurveysDB();
            } else {
                results.add(getResources().getString(R.string.sync_send_error));
                sync_done();
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              String errorResponse, Throwable e) {
            if (CANCELED)
                return;

            results.add(getResources().getString(R.string.sync_send_error));
            ActSincronizza.this.sync_done();
        }
    };

    /**
     * Fourth step: builds one request per stored photo, each holding the file under "photo", and
     * sends the first; uploadPhotosCallback_DB sends the rest. No photos or a null collection skip
     * straight to videos. A FileNotFoundException while building the requests also skips to videos
     * but first queues the photo error, so the chain runs on and then ends in the error view
     * instead of closing.
     */
    public void uploadPhotos_DB() {
        if (CANCELED)
            return;

        tv_status.setText(R.string.label_sincro_upload);

        try {
            Collection<File> photos = UtilStoredFiles
                    .getAllPhotos(ActSincronizza.this);

            if (photos != null && photos.size() > 0) {
                ArrayList<File> photosArray = new ArrayList<>(photos);
                queuePhotosParam = new ArrayList<>();
                queuePhotosUpload = photosArray.size();
                for (int i = 0; i < photosArray.size(); i++) {
                    RequestParams params = new RequestParams();
                    params.put("photo", photosArray.get(i));
                    queuePhotosParam.add(params);
                }

                queuePhotosCounter = 0;
                if (queuePhotosParam.size() > 0)
                    HttpUtil.startHttpService(serviceUploadPhoto,
                            queuePhotosParam.get(0), true,
                            uploadPhotosCallback_DB);
                else
                    ActSincronizza.this.uploadVideo_DB();
            } else {
                ActSincronizza.this.uploadVideo_DB();
            }
        } catch (FileNotFoundException e) {
            results.add(getResources().getString(R.string.sync_photo_error));
            ActSincronizza.this.uploadVideo_DB();
        }
    }

    /**
     * Fifth step, the same pattern for videos under the "video" parameter, falling through to
     * attachments when there are none or a file cannot be opened.
     */
    public void uploadVideo_DB() {
        if (CANCELED)
            return;

        tv_status.setText(R.string.label_sincro_upload_video);

        try {
            Collection<File> videos = UtilStoredFiles
                    .getAllVideos(ActSincronizza.this);

            if (videos != null && videos.size() > 0) {
                ArrayList<File> videoArray = new ArrayList<>(videos);
                queueVideosParam = new ArrayList<>();
                queueVideosUpload = videoArray.size();
                for (int i = 0; i < videoArray.size(); i++) {
                    RequestParams params = new RequestParams();
                    params.put("video", videoArray.get(i));
                    queueVideosParam.add(params);
                }

                queueVideosCounter = 0;
                if (queueVideosParam.size() > 0)
                    HttpUtil.startHttpService(serviceUploadVideo,
                            queueVideosParam.get(0), true,
                            uploadVideosCallback_DB);
                else
                    ActSincronizza.this.uploadAttach_DB();
            } else {
                ActSincronizza.this.uploadAttach_DB();
            }
        } catch (FileNotFoundException e) {
            results.add(getResources().getString(R.string.sync_video_error));
            ActSincronizza.this.uploadAttach_DB();
        }
    }

    /**
     * Sixth step, the same pattern for attachments under the "allegati" parameter, falling through
     * to the database upload when there are none or a file cannot be opened.
     */
    public void uploadAttach_DB() {
        if (CANCELED)
            return;

        tv_status.setText(R.string.label_sincro_upload_allegati);

        try {
            Collection<File> attachments = UtilStoredFiles
                    .getAllAllegati(ActSincronizza.this);

            if (attachments != null && attachments.size() > 0) {
                ArrayList<File> attachArray = new ArrayList<>(attachments);
                queueAttachmentsParam = new ArrayList<>();
                queueAttachmentsUpload = attachArray.size();
                for (int i = 0; i < attachArray.size(); i++) {
                    RequestParams params = new RequestParams();
                    params.put("allegati", attachArray.get(i));
                    queueAttachmentsParam.add(params);
                }

                queueAttachmentsCounter = 0;
                if (queueAttachmentsParam.size() > 0)
                    HttpUtil.startHttpService(serviceUploadAttach,
                            queueAttachmentsParam.get(0), true,
                            uploadAttachmentsCallback_DB);
                else
                    startSendSurveysDB();
            } else {
                startSendSurveysDB();
            }

        } catch (FileNotFoundException e) {
            results.add(getResources().getString(R.string.sync_allegati_error));
            ActSincronizza.this.startSendSurveysDB();
        }
    }

    /**
     * Seventh step: dbMan closes the local database before UtilStoredFiles.sendLocalDb builds the
     * zip. A null result means there is nothing to send and goes straight to the download. A
     * returned File that does not exist ends with the send error. Otherwise the zip is posted as
     * "surveys" to the receive service 100 ms later, through a Handler bound to the calling
     * thread's looper.
     */
    public void startSendSurveysDB() {
        if (CANCELED)
            return;

        tv_status.setText(R.string.label_sincro_send_1);
        dbMan.closeDB();

        // Crea il file ZIP del database locale
        File dbZip = UtilStoredFiles.sendLocalDb(ActSincronizza.this);
        if (dbZip == null) {
            // procedo con ricezione di tutti i file dei questionari
            startDownloadSurveysDB();
        } else {
            if (!dbZip.exists()) {
                results.add(getResources().getString(R.string.sync_send_error));
                sync_done();
            } else {

                // Posticipo l'invio del database
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        RequestParams uploadParamZIP = new RequestParams();
                        try {
                            uploadParamZIP.put("surveys", dbZip);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        tv_status.setText(R.string.label_sincro_send_2);
                        HttpUtil.startHttpService(serviceReceiveSQLiteDB,
                                uploadParamZIP, true, sendSQLiteDBCallback);
                    }
                }, 100);

            }
        }
    }

    /**
     * Final step: posts "getsqlitedb" with the token to the get service and receives the reply
     * into a file. The 600000 ms timeout is ten minutes, set only on this client; the other
     * AsyncHttpClient requests in this class keep the library default.
     */
    public void startDownloadSurveysDB() {
        if (CANCELED)
            return;

        tv_status.setText(R.string.label_sincro_download);
        final AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(600000);
        final RequestParams params = new RequestParams();
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);

        String _token = sp.getString("_token", "");

        params.put("token", _token);
        params.put("command", "getsqlitedb");

        client.post(serviceGetSQLiteDB.getUrl(), params,
                new FileAsyncHttpResponseHandler(this) {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, File file) {
                        if (CANCELED)
                            return;

                        results.add(getResources().getString(
                                R.string.sync_receive_error));
                        ActSincronizza.this.sync_done();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          File file) {
                        if (CANCELED)
                            return;

                        // The cancel button is hidden once the download has arrived, so the saving
                        // below can no longer be cancelled from the screen.
                        btnCancel.setVisibility(View.GONE);

                        // Only a header named exactly Content-Disposition, case-sensitive, whose
                        // value starts with "attachment" is used. The name is the text between its
                        // first and last double quote, so attachment; filename="data.zip" gives
                        // data.zip. Names without ".zip" are ignored, and if no header matches,
                        // nothing is saved but the sync still ends as a success.
                        for (Header header : headers) {
                            if (header.getName().equals("Content-Disposition")) {
                                String value = header.getValue();
                                if (value.startsWith("attachment")) {
                                    String filename = value.substring(
                                            value.indexOf("\"") + 1,
                                            value.lastIndexOf("\""));

                                    if (filename.toLowerCase().contains(".zip")) {
                                        List<String> files = UtilStoredFiles
                                                .saveReceivedDb(context,
                                                        filename, file);
                                        // Each extracted ".sqlite" file is moved to the path from
                                        // getDbFileName. "_db_path" is updated only if the move
                                        // succeeded or the file was already at that path; other
                                        // extracted files are left where saveReceivedDb put them.
                                        for (String saved_file : files) {
                                            if (saved_file.toLowerCase()
                                                    .endsWith(".sqlite")) {
                                                // Rinomino file SQLite
                                                File old_dbFile = new File(
                                                        saved_file);
                                                if (old_dbFile != null) {
                                                    String new_dbPath = UtilStoredFiles
                                                            .getDbFileName(context);
                                                    File new_dbFile = new File(
                                                            new_dbPath);

                                                    if (!old_dbFile.getPath()
                                                            .equals(new_dbFile
                                                                    .getPath())) {
                                                        boolean moved = UtilStoredFiles
                                                                .move(old_dbFile,
                                                                        new_dbFile);

                                                        if (moved) {
                                                            sp.edit()
                                                                    .putString(
                                                                            "_db_path",
                                                                            new_dbPath)
                                                                    .apply();
                                                        }
                                                    } else {
                                                        sp.edit()
                                                                .putString(
                                                                        "_db_path",
                                                                        new_dbPath)
                                                                .apply();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The sync time is stored on user as milliseconds since the epoch wrapped
                        // as /Date(<millis>)/. The user is written back to "USER-DATA" as JSON
                        // before sync_done runs.
                        user.setLASTSYNCHRO("/Date("
                                + Calendar.getInstance().getTimeInMillis()
                                + ")/");
                        sp.edit()
                                .putString("USER-DATA", gson.toJson(user))
                                .apply();
                        sync_done();
                    }
                });
    }

    /**
     * Ends every path of the chain: it unlocks the view and hides progress and cancel. If any
     * message was collected, it lists them as HTML with a retry button. When one of them is the
     * token error or the ID 3 error, it shows only the token message instead, relabels the button
     * for login and sets FORCE_LOGIN. With no messages it sets "sincronizzazione" to true and
     * calls sync_close.
     */
    public void sync_done() {
        LOCKED_VIEW = false;
        progressBar.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);

        if (results.size() > 0) {

            if (!results.contains(getResources().getString(
                    R.string.sync_token_error))
                    && !results.contains(getResources().getString(
                    R.string.ServerError_Id_3))) {
                String html = "<b>"
                        + getResources().getString(R.string.sync_error_title)
                        + "</b><br/><br/>";
                // Each collected message becomes its own small paragraph, in the order it was
                // added.
                for (String result : results) {
                    html += "<small>1. " + result + "</small><br/><br/>";
                }

                html += "<small>"
                        + getResources().getString(R.string.sync_error_retry)
                        + "</small>";
                tv_status.setText(Html.fromHtml(html));
                tv_status.setGravity(Gravity.CENTER);
                btnRetry.setVisibility(View.VISIBLE);

            } else {

                String html = "<b>"
                        + getResources()
                        .getString(R.string.sync_token_error)
                        + "</b><br/><br/>";
                html += "<small> "
                        + getResources().getString(
                        R.string.sync_token_message)
                        + "</small><br/><br/>";
                tv_status.setText(Html.fromHtml(html));
                tv_status.setGravity(Gravity.CENTER);
                btnRetry.setText(R.string.sync_token_button);
                btnRetry.setVisibility(View.VISIBLE);

                FORCE_LOGIN = true;
            }
        } else {
            // sincronizzazione effettuata con successo

            sp.edit().putBoolean("sincronizzazione", true).apply();
            btnRetry.setVisibility(View.GONE);

            ActSincronizza.this.sync_close();
        }
    }

    /**
     * Reports success to the server without waiting for the reply, sets "FORCE-DB-RELOAD" and
     * stores the current time in milliseconds as "last_sincro", then opens the home screen. No
     * intent flag is added here, unlike the offline path in onCreate.
     */
    public void sync_close() {
        Synchronized(context);

        Date ora = new Date();
        sp.edit().putBoolean("FORCE-DB-RELOAD", true).apply();

        sp.edit().putLong("last_sincro", ora.getTime()).apply();
        Intent intent = new Intent(ActSincronizza.this, ActHome.class);
        startActivity(intent);

    }

    /**
     * Static, so any Context can call it: posts "synchronized" with the token and the same four
     * device keys as StartSync, with DEVICE_TYPE set to smartphone. Both handlers are empty, so
     * the result is never read and nothing in this class waits for it.
     */
    public static void Synchronized(Context context) {

        final AsyncHttpClient client = new AsyncHttpClient();
        final RequestParams params = new RequestParams();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String _token = sp.getString("_token", "");

        params.put("token", _token);
        params.put("command", "synchronized");

        JSONObject device_os = new JSONObject();
        try {
            String osVersion = android.os.Build.VERSION.RELEASE;
            String deviceManufacturer = android.os.Build.MANUFACTURER;
            String deviceModel = android.os.Build.MODEL;

            String version = "";
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }

            device_os.put("DEVICE_TYPE", "smartphone");
            device_os.put("DEVICE_MODEL", deviceManufacturer + " " + deviceModel);
            device_os.put("DEVICE_OS", "Android " + osVersion);
            device_os.put("APP_VERSION", version);

            params.add("device_os", device_os.toString().trim());

        } catch (JSONException e) {
            e.printStackTrace();
            params.add("device_os", "");
        }

        client.post(AppConfiguration.server_url(context), params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    }
                }
        );

    }

    /**
     * Back is ignored while LOCKED_VIEW is set, from initSync until sync_done, so during that span
     * a running sync can be left only through the cancel button.
     */
    @Override
    public void onBackPressed() {
        if (!LOCKED_VIEW) {
            super.onBackPressed();
        }
    }

    /**
     * Holds this activity typed as ActBase for the code above that needs a Context. Field
     * initializers run during construction, before onCreate reads it.
     */
    public final ActBase context = this;

}
