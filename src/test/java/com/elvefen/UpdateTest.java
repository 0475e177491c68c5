/*
 * Checks that an update offered at login reaches the user as both a dialog and a drawer item.
 * Accepting either must queue a download with the offered URL, read back through DownloadManager's
 * own query. The offer comes from the coreapi.updateUrl system property, which tearDown clears
 * because it is JVM-wide.
 */
package com.elvefen;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.VpnService;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * An update offered by the core: the dialog, the drawer's update item and the download
 * through DownloadManager (UpdateHelper), through ClientActivity and KipsService with the core
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private SystemHost mHost;

    @Before
    public void setUp() {
        // SystemHost comes first so storeCredentials writes into freshly reset settings.
        mHost = new SystemHost();
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowVpnService.setPrepareResult(new Intent(VpnService.SERVICE_INTERFACE));
        mHost.storeCredentials("localhost");
    }

    @After
    public void tearDown() {
        System.clearProperty("coreapi.updateUrl");
    }

    @Test
    public void offeredUpdateIsDownloaded() {
        // A single https URL, which must come back as the only queued download.
        System.setProperty("coreapi.updateUrl", "https://localhost/client-2.apk");
        ClientActivity activity = login();
        // Both are awaited, since the dialog and the drawer item may appear on different looper
        // passes.
        mHost.until(() -> ShadowDialog.getLatestDialog() != null && updateItem(activity).isVisible());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.update_available),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // The download list is polled afterwards because queuing may finish after the click
        // returns.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mHost.until(() -> !downloads().isEmpty());
        assertEquals(List.of("https://localhost/client-2.apk"), downloads());
    }

    @Test
    public void drawerItemFallsBackToTheNextUrlAndGoesAwayOnLogout() {
        // Two URLs, the first with an ftp scheme; only the https one is expected among the
        // downloads.
        System.setProperty("coreapi.updateUrl", "ftp://localhost/client-2.apk#$#$%&https://localhost/client-2.apk");
        ClientActivity activity = login();
        mHost.until(() -> updateItem(activity).isVisible());
        // The offer dialog is closed unanswered so the only download comes from the drawer item.
        ShadowDialog.getLatestDialog().dismiss();
        // Called directly instead of clicking the drawer row; the check below runs without
        // waiting, so the download is queued within this call.
        activity.onNavigationItemSelected(updateItem(activity));
        assertEquals(List.of("https://localhost/client-2.apk"), downloads());

        activity.findViewById(R.id.logout_button).performClick();
        mHost.until(() -> activity.findViewById(R.id.password_container).getVisibility() == View.VISIBLE);
        // Logging out hides the update item again.
        assertFalse(updateItem(activity).isVisible());
    }

    private static MenuItem updateItem(ClientActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.action_update);
    }

    /** The URLs of the downloads that DownloadManager holds. */
    private List<String> downloads() {
        List<String> urls = new ArrayList<>();
        // An empty Query matches every download; try-with-resources closes the cursor.
        try (Cursor cursor = mApp.getSystemService(DownloadManager.class).query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                urls.add(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));
            }
        }
        return urls;
    }

    /** A new ClientActivity: types a PIN, presses login, consents the VPN and waits until connected. */
    private ClientActivity login() {
        ClientActivity activity = mHost.login(Robolectric.buildActivity(ClientActivity.class).setup().get(), "1234");
        // Only the logged-in hint is checked here, not the user id.
        mHost.until(() -> ((TextView) activity.findViewById(R.id.logout_status_hint)).getText().toString()
                .equals(activity.getString(R.string.logged_in_hint)));
        return activity;
    }
}
