/*
 * Has no layout: it only asks for the notification permission when created, turns the answer into
 * a boolean broadcast for the service and closes.
 */
package com.elvefen;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Started by KipsService, which cannot ask for a permission itself. It asks for
 * POST_NOTIFICATIONS, reports the answer to the service with the broadcast
 * com.elvefen.PERMISSION_RESULT (boolean extra "granted") and finishes.
 */
public class PermissionRequestActivity extends AppCompatActivity {
    /**
     * Any fixed value works; it only matches the answer to this request.
     */
    private static final int REQUEST_POST_NOTIFICATIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POST_NOTIFICATIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes go to super only, and the activity stays open.
        if (requestCode == REQUEST_POST_NOTIFICATIONS) {
            // an interrupted request has no results and counts as denied
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // the service's receiver is not exported, so the broadcast stays in this app
            Intent result = new Intent("com.elvefen.PERMISSION_RESULT");
            result.setPackage(getPackageName());
            result.putExtra("granted", granted);
            sendBroadcast(result);
            // Finishes only after the broadcast is sent, so the service hears the answer even
            // though this activity shows nothing.
            finish();
        }
    }
}
