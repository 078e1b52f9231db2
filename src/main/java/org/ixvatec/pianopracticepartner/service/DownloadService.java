/*
 * Downloads purchased products one at a time from the configured API and unpacks each zip into the
 * pieces folder, while a foreground notification shows progress. Bound clients hand a product to
 * the binder. The product is appended to a queue, and advanceDownloadQueue starts the next item
 * only when none is current. A DownloadTask fetches and unzips the file on a background thread and
 * publishes percentages that rebuild the notification. onPostExecute then calls downloadCompleted
 * or downloadError, and each of these clears mCurrentDownload and advances the queue.
 * mCurrentDownload and currentProgress are shared by the service and its task.
 */
package org.ixvatec.pianopracticepartner.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.ixvatec.pianopracticepartner.R;
import org.ixvatec.pianopracticepartner.activity.YourPiecesActivity;
import org.ixvatec.pianopracticepartner.factory.PipelineFactory;
import org.ixvatec.pianopracticepartner.model.BaseProduct;
import org.ixvatec.pianopracticepartner.pipeline.IFilePathsPipeline;
import org.ixvatec.pianopracticepartner.preferences.Config;

public class DownloadService extends Service {

    private static final String TAG = "DownloadService";

    /**
     * Separate ids let the error notification stay after the progress notification is removed.
     */
    private static final int SERVICE_NOTIFICATION_ID = 457;
    private static final int SERVICE_ERROR_NOTIFICATION_ID = 458;

    /**
     * Last percentage shown in the notification. A stored -1 never matches an incoming value, so
     * the next update always redraws.
     */
    private int currentProgress = -1;
    /**
     * Product whose task is running. Null means idle, which lets advanceDownloadQueue start the
     * next product.
     */
    private BaseProduct mCurrentDownload;
    private DownloadTask mCurrentDownloadTask;
    private IFilePathsPipeline mFilePathsPipeline;
    /**
     * Stays empty below Android O, where no channel is created and NotificationCompat does not use
     * the id.
     */
    private String mNotificationChannelId = "";

    /**
     * Pending products in arrival order. Duplicates are not filtered, so adding the same product
     * twice downloads it twice.
     */
    private List<BaseProduct> mDownloadQueue = new ArrayList<>();

    public DownloadService() {
        // The pipeline is fetched once and is later told which product is now on the device.
        mFilePathsPipeline = PipelineFactory.getCurrent().getFilePathsPipeline();
    }

    // Binder given to clients
    public class DownloadServiceBinder extends Binder {

        /**
         * Null products are dropped silently. Any other product is queued and starts at once if
         * nothing is downloading.
         */
        public void startDownload(BaseProduct productInfo) {
            if (productInfo == null) {
                return;
            }
            addDownload(productInfo);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but all binders feed the queue of this one service
        // instance.
        return getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Channels exist only from Android O on, so the channel id is set here before any
        // notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel();
        }
    }

    private void addDownload(BaseProduct productInfo) {
        mDownloadQueue.add(productInfo);
        advanceDownloadQueue();
    }

    /**
     * The head is removed only when nothing is current, so at most one task runs. For example,
     * three quick adds start the first product and leave two queued until it finishes or fails.
     */
    private void advanceDownloadQueue() {
        if (mCurrentDownload == null && mDownloadQueue.size() >= 1) {
            mCurrentDownload = mDownloadQueue.get(0);
            mDownloadQueue.remove(0);
            startDownload(mCurrentDownload);
        }
    }

    private void startDownload(BaseProduct productInfo) {
        mCurrentDownloadTask = new DownloadTask();
        // The notification is posted before execute, so the service is already in the foreground
        // when the background work begins.
        showNotification();
        String url = getDownloadUrl(productInfo.getIapId());
        Log.d(TAG, "Executing DownloadTask for " + productInfo.getName() + " (" + productInfo.getIapId() + ") from " + url);
        mCurrentDownloadTask.execute(url);
    }

    /**
     * Runs on the main thread from onPostExecute. It resets progress so the next download's first
     * update redraws, and it records the product with the pipeline before clearing it and pulling
     * the next one.
     */
    private void downloadCompleted() {
        currentProgress = -1;
        hideNotification();
        mFilePathsPipeline.updateOnDevice(mCurrentDownload);
        mCurrentDownload = null;
        advanceDownloadQueue();
    }

    private void downloadError() {
        currentProgress = -1;
        hideNotification();
        // The error notification is built while mCurrentDownload is still set, so it can name the
        // product. The pipeline is not updated on failure.
        showErrorNotification();
        mCurrentDownload = null;
        advanceDownloadQueue();
    }

    private String getDownloadUrl(final String productId) {
        // For example, product id abc gives the API URL followed by /productdownloads/abc.
        return Config.getCurrent().getApiUrl() + "/productdownloads/" + productId;
    }

    private IBinder getBinder() {
        return new DownloadServiceBinder();
    }

    private void showErrorNotification() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, mNotificationChannelId);
        builder.setSmallIcon(R.drawable.ic_launcher_practicepartner)
                .setContentTitle(getString(R.string.downloader_title));
        // Tapping removes the error notification, unlike the foreground progress notification.
        builder.setAutoCancel(true);

        Intent intent = new Intent(this, YourPiecesActivity.class);

        if (mCurrentDownload != null) {
            builder.setContentText(getString(R.string.error_downloading_product, mCurrentDownload.getName()));
        } else {
            builder.setContentText(getString(R.string.error_downloading));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress notification is cancelled before the error is posted, so only the error
        // remains.
        notificationManager.cancel(SERVICE_NOTIFICATION_ID);
        notificationManager.notify(SERVICE_ERROR_NOTIFICATION_ID, builder.build());
    }

    private void showNotification() {
        updateNotification(0);
    }

    private void hideNotification() {
        // Passing true removes the notification when the service leaves the foreground state.
        stopForeground(true);
    }

    private void updateNotification(int progress) {
        // Many 1024-byte chunks map to the same percentage, so an unchanged value skips the
        // rebuild.
        if (currentProgress == progress && currentProgress != -1) {
            return;
        }
        currentProgress = progress;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, mNotificationChannelId);
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.downloader_title));

        Intent intent = new Intent(this, YourPiecesActivity.class);

        if (mCurrentDownload != null) {
            // The notification shows 100 once the reported length has been read. At that point the
            // task moves on to unzipping, so the text switches to the unzipping message.
            if (progress < 100) {
                builder.setContentText(getString(R.string.downloading_product, mCurrentDownload.getName(), progress));
            } else {
                builder.setContentText(getString(R.string.unzipping_product, mCurrentDownload.getName()));
            }
        } else {
            builder.setContentText(getString(R.string.downloader));
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pIntent);

        // Calling startForeground again with the same id replaces the existing notification, so
        // every progress change goes through it.
        startForeground(SERVICE_NOTIFICATION_ID, builder.build());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void initNotificationChannel() {
        final String channelId = "download_service";
        mNotificationChannelId = channelId;
        final String channelName = getString(R.string.download_service_notification_channel_name);

        NotificationChannel downloadServiceChannel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        downloadServiceChannel.setDescription(getString(R.string.download_service_notification_channel_description));
        // With no vibration, lights or sound, frequent progress updates stay silent.
        downloadServiceChannel.enableVibration(false);
        downloadServiceChannel.enableLights(false);
        downloadServiceChannel.setSound(null, null);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(downloadServiceChannel);
    }

    @Override
    public void onDestroy() {
        hideNotification();
    }

    /**
     * Takes a URL string as input, publishes integer percentages as progress, and returns either
     * "done" or null.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private static final String TAG = "DownloadTask";

        @Override
        protected String doInBackground(String... urls) {

            InputStream input = null;
            BufferedInputStream bufferedInput = null;
            OutputStream output = null;
            URLConnection connection = null;
            ZipInputStream zipInput = null;
            FileInputStream zipFileInput = null;

            // Set before the URL checks, so a task that fails early still leaves the value at 0
            // until downloadError resets it.
            currentProgress = 0;

            // A missing or malformed URL returns null, which onPostExecute treats as an error.
            if (urls.length < 1) {
                return null;
            }

            URL apiUrl;
            try {
                apiUrl = new URL(urls[0]);
            } catch (MalformedURLException e) {
                Log.e(TAG, "Error creating URL.", e);
                return null;
            }

            try {
                Log.d(TAG, "Opening connection to " + urls[0]);
                connection = apiUrl.openConnection();
                connection.setRequestProperty("Type", "mp3");
                connection.setRequestProperty("AppId", getPackageName());
                // Checked after openConnection but before connect, so a product with no purchase
                // token fails before any request is sent.
                if (mCurrentDownload == null || mCurrentDownload.getPurchaseToken() == null) {
                    Log.d(TAG, "Returning early because " + ((mCurrentDownload == null) ? "mCurrentDownload is null" : "mCurrentDownload has no purchase token"));
                    return null;
                }
                connection.setRequestProperty("PlayToken", mCurrentDownload.getPurchaseToken());
                Log.d(TAG, "Connecting...");
                connection.connect();

                // Get length of remote zip file
                final int fileLength = connection.getContentLength();
                Log.d(TAG, "... connected, connection length is " + fileLength + " bytes");

                // Get remote zip file as input stream
                input = connection.getInputStream();
                bufferedInput = new BufferedInputStream(input);

                // Save remote zip file to external storage
                File externalFilesDir = new File(Config.getCurrent().getPiecesDir());
                Log.d(TAG, "Download location is " + externalFilesDir);
                // mkdirs returns false when the folder already exists. The result is only logged,
                // and the write below is attempted either way.
                boolean wasFolderCreated = externalFilesDir.mkdirs();
                boolean isFolderValid = externalFilesDir.isDirectory() && externalFilesDir.canWrite();
                Log.d(TAG, "Location " + (wasFolderCreated ? "was created" : "already existed or could not be created") + " and " + (isFolderValid ? "is writeable" : "does not exist or is not writeable"));

                final String zipFileName = mCurrentDownload.getIapId() + ".zip";
                File zipFile = new File(externalFilesDir, zipFileName);
                // Any stale zip from an earlier attempt is removed first. For example, product id
                // abc writes abc.zip in the pieces folder.
                boolean wasExistingZipFileDeleted = zipFile.delete();
                Log.d(TAG, zipFile.getName() + (wasExistingZipFileDeleted ? " was deleted and will be rewritten" : " will be written"));
                output = new FileOutputStream(zipFile);

                byte data[] = new byte[1024];
                int count;
                long total = 0;
                Log.d(TAG, "Commencing data read...");
                int numZeroes = 0;
                // The count of zero-byte reads is never reset, so the loop quits after 500 of them
                // in total across the download, not 500 in a row.
                final int abortAfterZeroes = 500;
                while ((count = bufferedInput.read(data)) != -1) {
                    // Each chunk is counted before it is written, so the percentage includes that
                    // chunk.
                    total += count;
                    // Progress is the fraction of the reported length. For example, 51200 of
                    // 102400 bytes gives 50. An unknown (-1) or zero length publishes none.
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                    if (count == 0) {
                        numZeroes++;
                    }
                    if (numZeroes == abortAfterZeroes) {
                        output.close();
                        bufferedInput.close();
                        input.close();
                        Log.d(TAG, "... but quitting early after encountering " + numZeroes + " zeroes in " + total + " bytes");
                        // Returning here leaves the partial zip on disk until the next attempt for
                        // the product deletes it.
                        return null;
                    }
                }
                Log.d(TAG, "... completed read, got " + total + " bytes");
                // The zip is fully written and closed before it is reopened for reading.
                output.flush();
                output.close();
                bufferedInput.close();
                input.close();

                // Read remote zip file contents
                Log.d(TAG, "Reading zip...");
                zipFileInput = new FileInputStream(zipFile);
                zipInput = new ZipInputStream(zipFileInput);
                // Entries must stay inside the download location
                final String rootPath = externalFilesDir.getCanonicalPath() + File.separator;
                ZipEntry entry = null;
                while ((entry = zipInput.getNextEntry()) != null) {
                    // The separator added to both sides stops a sibling folder such as pieces2
                    // from matching the root pieces/. An entry named ../x resolves to a path above
                    // the root and is skipped.
                    if (!(new File(externalFilesDir, entry.getName()).getCanonicalPath() + File.separator).startsWith(rootPath)) {
                        Log.w(TAG, "... skipping entry outside download location " + entry.getName());
                        zipInput.closeEntry();
                        continue;
                    }
                    // Only directory entries create folders. A file entry whose parent folder does
                    // not exist makes FileOutputStream throw, and the task ends as an error.
                    if (entry.isDirectory()) { // Directory: create if necessary
                        File folder = new File(externalFilesDir, entry.getName());
                        Log.d(TAG, "... found zip directory " + entry.getName());
                        if (!folder.isDirectory()) {
                            wasFolderCreated = folder.mkdirs();
                            isFolderValid = folder.isDirectory() && folder.canWrite();
                            Log.d(TAG, "Location " + folder.getAbsolutePath() + (wasFolderCreated ? " was created" : " could not be created") + " and " + (isFolderValid ? " is writeable" : " does not exist or is not writeable"));
                        } else {
                            Log.d(TAG, "Location " + folder.getAbsolutePath() + " already exists");
                        }
                        zipInput.closeEntry();
                    } else { // File: copy file to external storage
                        Log.d(TAG, "... found entry " + entry.getName());
                        byte[] buffer = new byte[2048];
                        FileOutputStream fos = new FileOutputStream(externalFilesDir.getAbsolutePath() + "/" + entry.getName());
                        BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);
                        int size = 0;
                        // Here read returns -1 at the end of the current entry, not at the end of
                        // the archive.
                        while ((size = zipInput.read(buffer, 0, buffer.length)) != -1) {
                            bos.write(buffer, 0, size);
                        }
                        bos.flush();
                        bos.close();
                        Log.d(TAG, "... finished reading entry " + entry.getName());
                        zipInput.closeEntry();
                        fos.close();
                    }
                }
                zipInput.close();
                zipFileInput.close();
                // The archive is deleted only after every entry is extracted. An IOException
                // before this point leaves it in place.
                zipFile.delete();
            } catch (IOException e) {
                Log.e(TAG, "Error downloading or unzipping files", e);
                return null;
            }
            return "done";
        }

        protected void onProgressUpdate(final Integer... progress) {
            // Runs on the main thread with the value from publishProgress, and only the first
            // value is used.
            updateNotification(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Only the exact string "done" counts as success, and every early return gives null.
            if (result == null || !result.equals("done")) {
                downloadError();
                return;
            }
            downloadCompleted();
        }

    }
}
