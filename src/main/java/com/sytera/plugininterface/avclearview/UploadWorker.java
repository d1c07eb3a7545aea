/*
 * Uploads a finished recording through ClearViewManager.UploadRecording as a WorkManager job,
 * reading the file path, UUID and recording timestamp from the job's input data. With no Wi-Fi or
 * cellular connection it asks WorkManager to retry. With a connection it uploads only while less
 * than one calendar day has passed since the timestamp, and reports success either way.
 */
package com.sytera.plugininterface.avclearview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;
import java.util.Date;

public class UploadWorker extends Worker {

    /**
     * Input-data keys; whoever enqueues this worker must set values under these exact names.
     */
    public static final String TimestampKey = "Timestamp";
    public static final String FilePathKey = "filePath";
    public static final String UuidKey = "videoUUID";

    public UploadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        if(IsInternetAvailable()) {
            // A missing timestamp reads as 0, so the cutoff falls a day after the epoch and the
            // upload is skipped.
            long timestamp = getInputData().getLong(TimestampKey, 0);
            Calendar timeCalendar = Calendar.getInstance();
            timeCalendar.setTime(new Date(timestamp));
            // Cutoff is one calendar day after the timestamp: a recording ending at 10:00 may
            // upload until 10:00 the next day.
            timeCalendar.add(Calendar.DATE, 1);

            Calendar todayCalendar = Calendar.getInstance();
            todayCalendar.setTime(new Date());

            if(todayCalendar.before(timeCalendar)){
                UploadFile(getInputData().getString(FilePathKey), getInputData().getString(UuidKey));
            } else {
                Log.e(ClearViewManager.LogTag, "Cannot upload file! Too much time has passed since recording has ended");
            }

            // Success is returned even when the upload was skipped, so an expired job is not
            // rescheduled.
            return Result.success();
        }
        return Result.retry();
    }

    private boolean IsInternetAvailable(){
        ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isAvailable = false;
        if(manager != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
                // Only Wi-Fi or cellular transports count, so other transports such as Ethernet
                // are treated as offline and lead to a retry.
                if(networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))){
                    isAvailable = true;
                }
            } else {
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    isAvailable = true;
                }
            }
        }
        return  isAvailable;
    }

    private void UploadFile(String filePath, String videoUuid){
        ClearViewManager.UploadRecording(filePath, videoUuid);
    }
}
