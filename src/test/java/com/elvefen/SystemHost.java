package com.elvefen;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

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
    private int mStartId = 0;

    public SystemHost() {
        Intent bind = new Intent(mApp, KipsService.class);
        mService = Robolectric.buildService(KipsService.class, bind).create();
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(mApp, KipsService.class), mService.get().onBind(bind));
    }

    public KipsService service() {
        return mService.get();
    }

    /** Answers the VPN consent activity that the activity asked for, as the user would. */
    public void consentVpn(Activity activity, boolean granted) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** Runs the main looper and delivers service starts until the condition holds (10 s at most). */
    public void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent start;
            while ((start = shadowOf(mApp).getNextStartedService()) != null) {
                // Robolectric lists each bindService intent among the started services too; the
                // app's binds carry no extras, its startService the on-demand ones
                if (start.getExtras() == null) {
                    continue;
                }
                mService.withIntent(start).startCommand(0, ++mStartId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
