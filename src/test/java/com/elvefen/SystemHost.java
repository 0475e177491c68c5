/*
 * Plays the Android system around the app under Robolectric, so tests can run the real login flow.
 * It holds one KipsService, routes every matching bind to that service's binder, and turns each
 * startService the app makes into an onStartCommand with a rising start id. until() is the pump
 * every test waits with: it idles the main looper, delivers pending starts, and repeats until a
 * condition holds or ten seconds pass. Create it before touching settings, since the constructor
 * drops the singletons that storeCredentials and the activities then rebuild.
 */
package com.elvefen;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvefen.common.ServerConfigurationAddress;
import com.elvefen.common.ServerConfigurationZone;

import com.elvefen.log.LogsRepository;
import com.elvefen.log.LogsRoomDatabase;
import com.elvefen.settings.SettingsDataManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part under Robolectric: one KipsService that the app's binds reach (its Messenger)
 * and to which each startService of the app is delivered, the VPN consent answered, and the main
 * looper run while background work (name resolution, the database) finishes.
 */
public final class SystemHost {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ServiceController<KipsService> mService;
    private final Intent mBind;
    /**
     * Incremented before each delivery, so the first start id is 1.
     */
    private int mStartId = 0;

    public SystemHost() {
        // Runs before the service is created so KipsService builds its singletons on this test's
        // application.
        newProcess();
        Intent bind = new Intent(mApp, KipsService.class);
        // Only create() runs here; starts come later through until(), as the app calls
        // startService.
        mService = Robolectric.buildService(KipsService.class, bind).create();
        // Registers the binder for this intent, so every bindService the app makes with an equal
        // intent reaches this one service and all screens share it.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(mApp, KipsService.class), mService.get().onBind(bind));
        mBind = bind;
    }

    /**
     * Each test is a fresh start of the app's process: the singletons a previous test left in this
     * JVM (settings, log database) are dropped, so they are built again on this test's application.
     */
    public static void newProcess() {
        // The field names must match the static fields of these classes; if one is renamed,
        // setStaticField throws.
        ReflectionHelpers.setStaticField(SettingsDataManager.class, "singleton", null);
        ReflectionHelpers.setStaticField(LogsRepository.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(LogsRoomDatabase.class, "INSTANCE", null);
    }

    public KipsService service() {
        return mService.get();
    }

    /** The credentials as SettingsActivity stores them after reading a USF version 5: one zone (user id 7) with these servers. */
    public void storeCredentials(String... servers) {
        // ClientActivity shows this zone's 7 as its user id once logged in.
        ServerConfigurationZone zone = new ServerConfigurationZone("zone", (byte) 0, 7, false, true);
        for (int i = 0; i < servers.length; i++) {
            // The index i + 1 numbers the addresses from 1, in the order the servers are given.
            zone.addAddress(new ServerConfigurationAddress(servers[i], servers[i], i + 1, 0, true, 1));
        }
        ArrayList<ServerConfigurationZone> zones = new ArrayList<>();
        zones.add(zone);
        SettingsDataManager settings = SettingsDataManager.getInstance(mApp);
        settings.setZones(zones);
        settings.setModuleParams(new byte[]{1, 2, 3});
        // apply() writes to disk later, but the in-memory preferences change at once, so reads in
        // this process see 5.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putInt("Module_type", 5).apply();
        settings.setDefaultClientPort(4433);
    }

    /** Types the PIN into the PIN form, presses login and consents the VPN, as the user would. */
    public ClientActivity login(ClientActivity activity, String pin) {
        // The PIN form may appear only after the looper and the service have run, so wait for it
        // before typing.
        until(() -> activity.findViewById(R.id.password_container).getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.usf_password)).setText(pin);
        activity.findViewById(R.id.login_button).performClick();
        // Needs ShadowVpnService.setPrepareResult beforehand; otherwise there is no consent
        // request to answer.
        consentVpn(activity, true);
        return activity;
    }

    /** The lines of the log page as its rows show them. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String logText(ClientActivity activity) {
        RecyclerView list = activity.findViewById(R.id.logs_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        StringBuilder text = new StringBuilder();
        // Starts at index 1, so the adapter's first item is never included.
        for (int i = 1; i < adapter.getItemCount(); i++) {
            // Building and binding each row directly reads every item, whether or not the list has
            // laid it out.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            text.append(((TextView) row.itemView.findViewById(R.id.row_description)).getText()).append('\n');
        }
        return text.toString();
    }

    /** Answers the VPN consent activity that the activity asked for, as the user would. */
    public void consentVpn(Activity activity, boolean granted) {
        // Assumes the next started-for-result request is the VPN consent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** Runs the main looper and delivers service starts until the condition holds (10 s at most). */
    public void until(BooleanSupplier condition) {
        // The deadline is wall-clock time, so sleeps and background work both count toward the ten
        // seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent start;
            // Drains the whole queue, including starts made while earlier ones were delivered,
            // since each delivery idles the looper.
            while ((start = shadowOf(mApp).getNextStartedService()) != null) {
                // filterEquals ignores extras, so a real startService of KipsService that carries
                // extras still gets through.
                if (start.filterEquals(mBind) && start.getExtras() == null) {
                    continue; // Robolectric lists each bindService among the started services
                }
                // withIntent sets the intent the service sees in onStartCommand; the flags are 0.
                mService.withIntent(start).startCommand(0, ++mStartId);
                // Idling after each start lets replies the service posts reach the screens before
                // the next start is delivered.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Checked only after a full pump, so even a condition that is already true advances
            // the app once.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            try {
                // Gives background threads time to post their results, which the next pass then
                // runs on the looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
