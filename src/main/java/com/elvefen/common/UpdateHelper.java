/*
 * Downloads an installer package through the system DownloadManager, trying a list of source URLs
 * in turn until one succeeds. startDownload registers a completion receiver and enqueues the first
 * URL. The receiver matches each broadcast against the current download ID. checkDownloadStatus
 * then either finishes or calls fallbackToNext, which removes the failed download and enqueues the
 * next URL. The URL index, current download ID and receiver are shared across these steps. The
 * receiver is unregistered on success, when the list runs out, or when startup fails.
 */
package com.elvefen.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.elvefen.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class UpdateHelper {

    private static final String TAG = "UpdateHelper";

    private final String filename;
    private final List<String> updateUrls = new ArrayList<>();

    private BroadcastReceiver downloadReceiver;
    private final Context context;

    private int currentUrlIndex = 0;
    private long currentDownloadId = -1L;

    private static final String URL_DELIMITER = "#$#$%&";

    public UpdateHelper(Context context, String urlString, String filename) {
        // Only the application context is kept, so the helper holds no reference to a
        // shorter-lived context such as an Activity.
        this.context = context.getApplicationContext();
        this.filename = filename;

        if (urlString != null && !urlString.trim().isEmpty()) {
            // Pattern.quote makes the delimiter match literally, since $ is a regex metacharacter.
            // "a #$#$%& b" yields a and b, and empty pieces are skipped.
            String[] urls = urlString.split(Pattern.quote(URL_DELIMITER));

            for (String url : urls) {
                String trimmed = url.trim();
                if (!trimmed.isEmpty()) {
                    updateUrls.add(trimmed);
                }
            }
        }
    }

    public void startDownload() {
        // With no usable URL, only a toast is shown and no receiver is registered.
        if (updateUrls.isEmpty()) {
            showToast("No update source available.", Toast.LENGTH_SHORT);
            return;
        }

        try {
            // The receiver is put in place before the first enqueue so that its completion
            // broadcast is not missed. A failure here or in the first attempt unregisters it and
            // shows a toast.
            registerDownloadReceiver();
            currentUrlIndex = 0;
            tryDownloadNextUrl();
        } catch (Throwable e) {
            cleanupReceiver();
            showToast("Unable to start download process.", Toast.LENGTH_SHORT);
        }
    }

    private void tryDownloadNextUrl() {
        // Past the last URL the attempt ends: the receiver is removed and a failure toast is
        // shown.
        if (currentUrlIndex >= updateUrls.size()) {
            cleanupReceiver();
            showToast("Unable to download the update.", Toast.LENGTH_LONG);
            return;
        }

        String url = updateUrls.get(currentUrlIndex);

        try {
            File oldFile = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    filename
            );

            // Any earlier file with this name in the public Downloads folder is deleted before the
            // new request targets the same path.
            if (oldFile.exists()) {
                oldFile.delete();
            }

            Uri uri = Uri.parse(url);
            // The Request constructor throws for schemes other than http and https; that and any
            // other exception move on to the next URL.
            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setTitle(context.getString(R.string.app_name))
                    .setDescription(filename)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setMimeType("application/vnd.android.package-archive")
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                fallbackToNext();
                return;
            }

            // The receiver accepts only this ID, so completions for any other download are
            // ignored.
            currentDownloadId = dm.enqueue(request);

        } catch (Exception e) {
            fallbackToNext();
        }
    }

    private void registerDownloadReceiver() {
        // Registration happens at most once per helper, until cleanupReceiver clears the field.
        if (downloadReceiver != null) return;

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = (intent != null) ? intent.getAction() : null;

                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long receivedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (receivedId == currentDownloadId) {
                        checkDownloadStatus(receivedId);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        try {
            // From API 33 the overload that takes a flag is used; RECEIVER_EXPORTED lets the
            // broadcast from the system download service reach the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                        downloadReceiver,
                        filter,
                        Context.RECEIVER_EXPORTED
                );
            } else {
                context.registerReceiver(downloadReceiver, filter);
            }
        } catch (Throwable t) {
            // Registration errors are not rethrown; dropping the reference lets a later
            // startDownload try to register again.
            cleanupReceiver();
        }
    }

    private void checkDownloadStatus(long downloadId) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            fallbackToNext();
            return;
        }

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        // Try-with-resources closes the cursor on every path.
        try (Cursor cursor = dm.query(query)) {
            // A missing row counts as a failure.
            if (cursor == null || !cursor.moveToFirst()) {
                fallbackToNext();
                return;
            }

            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(statusIndex);

            // Only success and failure act; any other status leaves the receiver waiting and the
            // index unchanged.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                cleanupReceiver();
                onDownloadCompleteSuccess();
            } else if (status == DownloadManager.STATUS_FAILED) {
                fallbackToNext();
            }
        } catch (Exception e) {
            fallbackToNext();
        }
    }

    private void onDownloadCompleteSuccess() {
        showToast("Download completed successfully.", Toast.LENGTH_SHORT);
    }

    private void fallbackToNext() {
        // Removing the abandoned download also drops its partial file. Errors are ignored so that
        // the next URL is still tried.
        if (currentDownloadId != -1) {
            try {
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (dm != null) {
                    dm.remove(currentDownloadId);
                }
            } catch (Exception ignored) {}
        }

        // Each failure advances one URL and recurses, so the recursion depth is bounded by the
        // number of URLs.
        currentUrlIndex++;
        tryDownloadNextUrl();
    }

    private void showToast(String message, int duration) {
        // Posting to the main looper lets callers on any thread show a toast.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Toast.makeText(context, message, duration).show();
            } catch (Exception ignored) {}
        });
    }

    public void cleanupReceiver() {
        // Repeated calls do nothing once the field is null; unregister errors are ignored, and the
        // reference is always cleared.
        if (downloadReceiver != null) {
            try {
                context.unregisterReceiver(downloadReceiver);
            } catch (Exception ignored) {}
            downloadReceiver = null;
        }
    }
}
