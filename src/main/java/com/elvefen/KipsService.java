/*
 * Runs a VPN service that reads one server zone from settings, resolves its host names, builds the
 * device tunnel and hands it to a native core through CoreJniWrapper, then logs in to server after
 * server until one succeeds or the retry budget runs out. Control starts in onStartCommand,
 * continues in onHostNameResolved once names resolve, then in onVpnConnect when VpnMonitor reports
 * the tunnel up, and after that through the core's listener callbacks. Bound clients send requests
 * as Messenger messages and get replies through a registered ResultReceiver, with Bundle keys
 * prefixed by the package name. mServiceStatus and mIsStopping together gate retries,
 * notifications and shutdown.
 */
package com.elvefen;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.elvefen.common.Route;
import com.elvefen.common.RoutesContainer;
import com.elvefen.common.ServerConfigurationAddress;
import com.elvefen.common.ServerConfigurationZone;
import com.elvefen.common.Utils;
import com.elvefen.corejni.ClientPolicies;
import com.elvefen.corejni.ClientUpdateInfo;
import com.elvefen.corejni.CoreJniWrapper;
import com.elvefen.corejni.KipsPolicies;
import com.elvefen.corejni.ServerNeighborInfo;
import com.elvefen.corejni.ServerNeighborPolicies;
import com.elvefen.log.LogsRepository;
import com.elvefen.log.LogsType;
import com.elvefen.settings.SettingsDataManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * Implements the callbacks of the VPN monitor, the native core and the address resolver, so each
 * later stage of the start sequence re-enters the service through one of these methods.
 */
public class KipsService extends VpnService implements VpnMonitor.OnVpnStatusChange,
        CoreJniWrapper.OnAuthenticationListener, CoreJniWrapper.OnJniLogMessageListener,
        CoreJniWrapper.OnDialogRequestListener, AddressResolver.OnHostNameResolvedListener {

    /**
     * Only the presence of this extra matters, not its value; onStartCommand then takes the PIN
     * from KIPS_SERVICE_MODULE_PIN instead of requiring a stored auto-login PIN.
     */
    public static final String KIPS_SERVICE_START_ON_DEMAND = "KIPS_SERVICE_START_ON_DEMAND";
    public static final String KIPS_SERVICE_MODULE_PIN = "KIPS_SERVICE_MODULE_PIN";
    public static final String KIPS_SERVICE_PARAM_DIALOG_RESULT = "KIPS_SERVICE_PARAM_DIALOG_RESULT";
    public static final String KIPS_SERVICE_PARAM_OTP_MESSAGE = "KIPS_SERVICE_PARAM_OTP_MESSAGE";
    public static final String KIPS_LOG_TAG = "app-service";
    public static final String KIPS_SERVICE_PARAM_PHONE_NUMBER = "KIPS_SERVICE_PARAM_PHONE_NUMBER";
    public static final String KIPS_SERVICE_RESULT_RECV = "KIPS_SERVICE_RESULT_RECV";
    public static final String KIPS_DIALOG_TITLE = "KIPS_DIALOG_TITLE";
    public static final String KIPS_DIALOG_HINT = "KIPS_DIALOG_HINT";
    public static final String KIPS_DIALOG_TIMEOUT = "KIPS_DIALOG_TIMEOUT";
    public static final short KIPS_DEFAULT_MTU = 1300;
    public static final String KIPS_SERVICE_PARAM_SECONDS_FOR_NEW_OTP = "KIPS_SERVICE_PARAM_SECONDS_FOR_NEW_OTP";
    public static final String KIPS_SERVICE_UPDATE_URL = "KIPS_SERVICE_UPDATE_URL";
    /**
     * Status codes sent to clients under KIPS_SERVICE_PARAM_RESULT and used to pick the
     * notification text; their numbers do not follow the start sequence, which runs STOPPED,
     * RESOLVING, STARTED, INITIALIZED, AUTHENTICATING, then AUTHENTICATED or PAUSED.
     */
    public static final int KIPS_SERVICE_STATUS_STOPPED = 0;
    public static final int KIPS_SERVICE_STATUS_STARTED = 1;
    public static final int KIPS_SERVICE_STATUS_INITIALIZED = 2;
    public static final int KIPS_SERVICE_STATUS_AUTHENTICATING = 3;
    public static final int KIPS_SERVICE_STATUS_PAUSED = 4;
    public static final int KIPS_SERVICE_STATUS_AUTHENTICATED = 5;
    public static final int KIPS_SERVICE_STATUS_STOPPING = 6;
    public static final int KIPS_SERVICE_STATUS_RESOLVING = 7;
    /**
     * Request codes matched against Message.what in KipsServiceCommandHandler; any other value
     * goes to Handler's default handling.
     */
    public static final int KIPS_SERVICE_REQUEST_STOP_SERVICE = 1;
    public static final int KIPS_SERVICE_REQUEST_CHANGE_PIN = 4;
    public static final int KIPS_SERVICE_REQUEST_GET_STATUS = 5;
    public static final int KIPS_SERVICE_REQUEST_SET_RESULT_RECEIVER = 6;
    public static final int KIPS_SERVICE_REQUEST_SET_DIALOG_RESULT = 7;
    public static final int KIPS_SERVICE_REQUEST_SEND_OTP = 8;
    public static final int KIPS_SERVICE_REQUEST_MFA_METHODS = 9;
    /**
     * Used as a result code on the ResultReceiver, next to the RESPONSE codes below, when the core
     * reports an update URL; its value does not collide with theirs.
     */
    public static final int KIPS_SERVICE_UPDATE_INFO = 10;
    /**
     * Result codes passed to ResultReceiver.send; the Bundle sent with each carries values under
     * the PARAM keys, each prefixed with the package name.
     */
    public static final int KIPS_SERVICE_RESPONSE_SET_STATUS = 1;
    public static final int KIPS_SERVICE_RESPONSE_AUTH_SUCCEED = 2;
    public static final int KIPS_SERVICE_RESPONSE_SNACK_MESSAGE = 3;
    public static final int KIPS_SERVICE_RESPONSE_SERVER_DISCONNECT = 4;
    public static final int KIPS_SERVICE_RESPONSE_CHANGE_PIN = 5;
    public static final int KIPS_SERVICE_RESPONSE_SEND_OTP = 6;
    public static final int KIPS_SERVICE_RESPONSE_MFA_METHODS = 7;
    public static final int KIPS_SERVICE_RESPONSE_SEND_QR_CODE = 8;
    public static final String KIPS_SERVICE_PARAM_RESULT = "KIPS_SERVICE_PARAM_RESULT";
    public static final String KIPS_SERVICE_PARAM_RESULT_EXTRA = "KIPS_SERVICE_PARAM_RESULT_EXTRA";
    public static final String KIPS_SERVICE_PARAM_RESULT_USER_ID = "KIPS_SERVICE_PARAM_RESULT_USER_ID";
    public static final String KIPS_SERVICE_PARAM_MFA_METHODS = "KIPS_SERVICE_PARAM_MFA_METHODS";
    public static final String KIPS_SERVICE_PARAM_SELECTED_MFA_METHOD = "KIPS_SERVICE_PARAM_SELECTED_MFA_METHOD";
    public static final String KIPS_SERVICE_PARAM_TYPE = "KIPS_SERVICE_PARAM_TYPE";
    public static final String KIPS_SERVICE_PARAM_MODULE_OLD_PIN = "KIPS_SERVICE_PARAM_MODULE_OLD_PIN";
    public static final String KIPS_SERVICE_PARAM_MODULE_NEW_PIN = "KIPS_SERVICE_PARAM_MODULE_NEW_PIN";
    public static final String KIPS_SERVICE_PARAM_QR_CODE = "KIPS_SERVICE_PARAM_QR_CODE";
    /**
     * Holds the generated device identifier string that calculatePcId reuses on every later start.
     */
    private static final String APP_SHARED_PREF = "kc_shared_preference";
    private static final String KEY_PC_ID = "kc_pc_id";

    final private int KIPS_NOTIFICATION_ID = 101;
    final private int INVALID_USER_ID = -1;
    /**
     * Error code from onAuthenticationFailed that marks a forced PIN change when auto-login is
     * off.
     */
    final private long FORCE_CHANGE_PIN_ERROR_CODE = 0x0102;

    private NotificationCompat.Builder mNotificationBuilder = null;

    /**
     * One native wrapper for the service's lifetime; initializeVpn calls initializeWrapper, and
     * finalizeWrapper runs on each of its failure paths and in onAuthenticationStopped.
     */
    final private CoreJniWrapper mJniWrapper = new CoreJniWrapper();
    private int mServiceStatus = KIPS_SERVICE_STATUS_STOPPED;
    /**
     * Seeded with the current time; drives the random tunnel address, random server choice and
     * retry delay jitter.
     */
    private final Random mRandom = new Random(new Date().getTime());
    /**
     * Binder handed to clients whose bind intent is not the VpnService interface; see onBind.
     */
    private final Messenger mMessenger = new Messenger(new KipsServiceCommandHandler(this));
    /**
     * Every sender checks this for null first, so with no client registered replies and status
     * updates are simply dropped.
     */
    private volatile ResultReceiver mResponse = null;
    private LogsRepository mLogsRepository;

    private final NetworkConnectivityReceiver mNetworkChangeReceiver = new NetworkConnectivityReceiver();

    /**
     * Active servers paired with the IP address resolved for each; mCurrentServer and authenticate
     * index this list, not mActiveServers.
     */
    private final List<Pair<ServerConfigurationAddress, String>> mResolvedServers = new ArrayList<>();
    private long mUserId = INVALID_USER_ID;
    /**
     * mCurrentServer indexes mResolvedServers; mReconnectTry counts attempts against the
     * mMaxExternalRetry limit that handleAuthenticate sets.
     */
    private int mCurrentServer = 0;
    private int mReconnectTry = 0;
    private int mMaxExternalRetry = 1;
    private volatile boolean mIsStopping = false;
    /**
     * Set by NetworkConnectivityReceiver when no network is available; tryNextServer only consults
     * it when mIsNetworkAware is on.
     */
    private volatile boolean mIsReconnectingPaused = false;
    private boolean mIsOnDemand = false;
    private boolean mIsNetworkAware = false;
    /**
     * Makes the waiting-for-network warning appear once per pause rather than on each 5-second
     * poll.
     */
    private boolean mIsWaitingForNetwork = false;
    private String mLocalIp = "";

    /**
     * Module parameters, PIN and module type used by initModule in onVpnConnect; mParams is
     * replaced after a successful PIN change.
     */
    private byte[] mParams = null;
    private byte[] mPin = null;
    private int mModuleType = -1;
    private boolean mIsReconnectAllowed = false;
    private String mZoneName = "";
    private boolean mRandomServerConnect = false;
    /**
     * -1 means no zone was parsed, which loadConnectionSettings rejects before any network work
     * starts.
     */
    private long mZoneUserId = -1;
    private List<ServerConfigurationAddress> mActiveServers = new ArrayList<>();
    private final String mWakelockTag = "VpnCoreWakelockTag";
    private PowerManager.WakeLock mWakelock = null;
    private SettingsDataManager mSettings;
    /**
     * Handler on the thread that created the service; it runs both the retry and network-wait
     * runnables, and handleStopService clears all of them.
     */
    private final Handler mRetryHandler = new Handler();
    private AddressResolver mAddressResolver = null;
    /**
     * Receives this service both as context and as the OnVpnStatusChange listener, whose callbacks
     * here are onVpnConnect and onVpnDisconnect.
     */
    private final VpnMonitor mVpnMonitor = new VpnMonitor(this, this);

    static {
        // Enables AppCompat vector drawable loading for the process once this class is loaded.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Relies on mLogsRepository, which onStartCommand assigns before the start sequence begins.
     */
    private void addLog(int logType, String logMessage) {
        mLogsRepository.addUiLog(logType, logMessage);
    }

    private void addRoutes(VpnService.Builder builder, List<String> routes) {
        final String routePattern = "/";
        for (String route : routes) {
            if (!TextUtils.isEmpty(route)) {
                String[] routeParts = route.split(routePattern);
                int prefix;
                if (routeParts.length > 1) {
                    prefix = Integer.parseInt(routeParts[1]);
                } else {
                    prefix = 32; // if prefix is not specified, is presumed to be full address
                }
                builder.addRoute(routeParts[0], prefix);
            }
        }
    }

    private void addRoutes(VpnService.Builder builder, RoutesContainer routes) {
        if (routes.isAllTrafficCaptured()) {
            builder.addRoute("0.0.0.0", 0);
        } else {
            for (Route route : routes.getActiveRoutes()) {
                builder.addRoute(route.getAddress(), route.getPrefixLength());
            }
        }
    }

    /**
     * Derives a stable 64-bit machine id: a random UUID is created once and stored with a
     * synchronous commit, and every later call rebuilds that UUID and XORs its two 64-bit halves,
     * so the result repeats across starts.
     */
    private long calculatePcId() {
        SharedPreferences sharedPreferences = getSharedPreferences(APP_SHARED_PREF, Context.MODE_PRIVATE);
        String pcId = sharedPreferences.getString(KEY_PC_ID, null);
        if (pcId == null || pcId.isEmpty()) {
            pcId = UUID.randomUUID().toString();
            sharedPreferences.edit().putString(KEY_PC_ID, pcId).commit();
        }
        UUID uuid = UUID.fromString(pcId);
        return uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits();
    }

    /**
     * After login, a neighbor list from the server replaces the configured zone: one zone reusing
     * the current name and user id is saved to settings and parsed again, so later starts use the
     * new servers. An empty list leaves settings untouched, and it returns early when the core
     * gives no policies or no client receiver is registered.
     */
    synchronized private void checkServerNeighbors() {
        ServerNeighborPolicies neighborPolicies = mJniWrapper.getServerNeighborPolicies();
        if (neighborPolicies == null || mResponse == null) {
            return; // if encountering problems with data from server/JNI there is no use to continue
        }
        ServerNeighborInfo[] serverNeighbors = neighborPolicies.getNewServerList();
        if (serverNeighbors.length > 0) {
            ArrayList<ServerConfigurationZone> fakeServerZones = new ArrayList<>();
            ServerConfigurationZone fakeServerZone = new ServerConfigurationZone(mZoneName);
            fakeServerZone.setUserID(mZoneUserId);
            fakeServerZone.setRandomServerSelection(neighborPolicies.isServerOrderRandom());
            for (ServerNeighborInfo serverNeighborInfo : serverNeighbors) {
                fakeServerZone.addAddress(new ServerConfigurationAddress(serverNeighborInfo.getName(),
                        serverNeighborInfo.getAddress(), serverNeighborInfo.getId(),
                        serverNeighborInfo.getPort(), true, serverNeighborInfo.getWeight()));
            }
            fakeServerZones.add(fakeServerZone);
            mSettings.setZones(fakeServerZones); // save settings
            parseZones(fakeServerZones); // use newly created settings
            // If the rebuilt zone yields no active servers the session is shut down after a toast.
            if (mActiveServers == null || mActiveServers.size() == 0) {
                // if there are no active servers, we should of course stop
                Toast.makeText(this, getString(R.string.server_authentication_no_server),
                        Toast.LENGTH_LONG).show();
                handleStopService();
            }
        }
    }

    /**
     * Low importance keeps the ongoing status notification silent; creating a channel with an
     * existing id does not add a second channel.
     */
    private void createChannel(String channelId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            nm.createNotificationChannel(
                    new NotificationChannel(channelId, getString(R.string.service_notification_channel_name),
                            importance)
            );
        }
    }

    // the delay grows with the number of retries
    private long getReconnectDelaySeconds(int retryCount) {
        // Ranges in seconds: counts 0 to 9 wait 2 to 4, 10 to 19 wait 4 to 8, 20 to 39 wait 10 to
        // 16, and 40 or more wait 23 to 31. For example, retryCount 15 gives nextInt(5), 0 to 4,
        // plus 4, so 4 to 8 seconds.
        if (retryCount < 10) {
            return mRandom.nextInt(3) + 2;
        } else if (retryCount < 20) {
            return mRandom.nextInt(5) + 4;
        } else if (retryCount < 40) {
            return mRandom.nextInt(7) + 10;
        } else {
            return mRandom.nextInt(9) + 23;
        }
    }

    /**
     * Order is kept, so index i of the resolver result lines up with mActiveServers.get(i) in
     * onHostNameResolved.
     */
    private String[] getServersAddresses(List<ServerConfigurationAddress> activeServers) {
        ArrayList<String> addresses = new ArrayList<>();
        for (ServerConfigurationAddress server : activeServers) {
            addresses.add(server.getAddress());
        }
        return addresses.toArray(new String[]{});
    }

    /**
     * Builds the shared builder once per service instance, then on each call only swaps the text
     * and small icon for mServiceStatus; STOPPED, STARTED and INITIALIZED fall through to the
     * unauthenticated default.
     */
    private NotificationCompat.Builder getStatusNotificationBuilder() {
        if (mNotificationBuilder == null) {
            // This channel id must match the one passed to the builder below.
            createChannel("ky_notification_default_channel");
            Intent activityIntent = new Intent(this, ClientActivity.class);
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; tapping the
            // notification opens ClientActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent,
                    PendingIntent.FLAG_IMMUTABLE);
            float density = getResources().getDisplayMetrics().density;
            // 64 dp converted to pixels, for example 64 * 2.0 = 128 px on a density-2 screen.
            int iconWidth = (int) (64 * density);
            int iconHeight = iconWidth;
            Bitmap icon = Utils.getBitmap(this, R.drawable.ic_main_pic, iconWidth, iconHeight);
            mNotificationBuilder = new NotificationCompat.Builder(this, "ky_notification_default_channel")
                    .setContentTitle(getString(R.string.service_notification_title, getString(R.string.app_full_name)))
                    .setContentIntent(contentIntent)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setLargeIcon(icon)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE);
            mNotificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorAccent));
        }

        // default value
        String notificationText = getString(R.string.service_notification_text_unauthenticated);
        int iconId = R.drawable.ic_notification_shield_disconnected;
        switch (mServiceStatus) {
            case KIPS_SERVICE_STATUS_AUTHENTICATED:
                notificationText = getString(R.string.service_notification_text_authenticated);
                iconId = R.drawable.ic_notification_shield_connected;
                break;
            case KIPS_SERVICE_STATUS_AUTHENTICATING:
                notificationText = getString(R.string.service_notification_text_authenticating);
                iconId = R.drawable.ic_notification_shield_connecting_animated;
                break;
            case KIPS_SERVICE_STATUS_RESOLVING:
                notificationText = getString(R.string.resolving_hint);
                iconId = R.drawable.ic_notification_shield_connecting_animated;
                break;
            case KIPS_SERVICE_STATUS_STOPPING:
                notificationText = getString(R.string.service_notification_text_stopping);
                iconId = R.drawable.ic_notification_shield_paused;
                break;
            case KIPS_SERVICE_STATUS_PAUSED:
                notificationText = getString(R.string.service_notification_text_paused);
                iconId = R.drawable.ic_notification_shield_paused;
                break;
        }

        mNotificationBuilder.setContentText(notificationText).setSmallIcon(iconId);

        return mNotificationBuilder;
    }

    /**
     * Returns true when another attempt has been scheduled and false when the caller should give
     * up. While network-aware and offline it polls every 5 seconds without spending a retry;
     * otherwise it schedules the next server after a jittered delay until mReconnectTry reaches
     * mMaxExternalRetry.
     */
    synchronized private boolean tryNextServer(final String msgPrefix) {
        if (mIsStopping) {
            return false;
        }
        if (mIsNetworkAware && mIsReconnectingPaused) {
            if (mServiceStatus != KIPS_SERVICE_STATUS_PAUSED) {
                updateAuthenticationStatus(KIPS_SERVICE_STATUS_PAUSED);
            }
            if (!mIsWaitingForNetwork) {
                // we need to inform user we are not trying to reconnect but are waiting for network
                addLog(LogsType.LOG_WARNING, getString(R.string.service_waiting_for_network));
                mIsWaitingForNetwork = true;
            }
            mRetryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tryNextServer(msgPrefix);
                }
            }, 5000);
            return true;
        }
        // Reached when the network is back or not watched, so the next pause logs its warning
        // again.
        mIsWaitingForNetwork = false;
        // With mMaxExternalRetry 1, as onVpnConnect sets when reconnect is not allowed,
        // mReconnectTry is already 1 from handleAuthenticate, so this fails at once and the caller
        // stops.
        if (mReconnectTry < mMaxExternalRetry) {
            ++mReconnectTry;
            mRetryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The server index is chosen when the runnable fires, not when it is posted.
                    // Sequential mode wraps around: with 3 servers it runs 0, 1, 2, 0.
                    if (mRandomServerConnect) {
                        mCurrentServer = mRandom.nextInt(mResolvedServers.size());
                    } else {
                        if (mCurrentServer < mResolvedServers.size() - 1) {
                            ++mCurrentServer;
                        } else {
                            mCurrentServer = 0;
                        }
                    }
                    // authenticate is synchronized and checks mIsStopping first, so a retry firing
                    // during shutdown does nothing.
                    authenticate(mCurrentServer, msgPrefix);
                }
            }, getReconnectDelaySeconds(mReconnectTry) * 1000);
            return true;
        }
        return false;
    }

    /**
     * Picks the interface address, starts the native core on it, configures routes, DNS and
     * allowed apps on a VpnService.Builder, then passes the established descriptor to the core.
     * After initializeWrapper succeeds, each failure undoes the native setup before returning
     * false.
     */
    private boolean initializeVpn() {

        String vip = mSettings.getInterfaceVip();
        if (TextUtils.isEmpty(vip)) {
            mLocalIp = String.format(Locale.ENGLISH, "10.2.0.%d", mRandom.nextInt(254) + 1);
        } else {
            mLocalIp = vip;
        }

        int clientPort = mSettings.getDefaultClientPort();
        String dnsServer = mSettings.getDns();

        String fileName = SettingsDataManager.getLogFile(this);
        int fileSize = mSettings.getLogSize();

        boolean allApps = mSettings.isAllApplicationsAllowed();
        ArrayList<String> appNames = mSettings.getAllowedApplications();

        // Checked after reading settings but before touching the native wrapper, so nothing needs
        // undoing here.
        if (clientPort == 0) {
            Toast.makeText(this, getString(R.string.jni_param_invalid), Toast.LENGTH_LONG).show();
            return false;
        }

        if (!mJniWrapper.initializeWrapper(6, 11, 1, 44903, fileName, fileSize)) {
            Toast.makeText(this, getString(R.string.jni_load_failed), Toast.LENGTH_LONG).show();
            return false;
        }
        mJniWrapper.setOnAuthenticationListener(this);
        mJniWrapper.setOnJniMessageListener(this);
        mJniWrapper.setOnDialogRequestListener(this);
        if (mJniWrapper.kipsInit(mLocalIp, clientPort) != 0) {
            // Only the wrapper exists at this point, so kipsFinish is not called here, unlike the
            // later failure paths.
            mJniWrapper.finalizeWrapper();
            return false;
        }
        VpnService.Builder builder = new VpnService.Builder();
        ParcelFileDescriptor pfd;
        try {
            builder.setMtu(KIPS_DEFAULT_MTU);
            // A /32 address: the interface owns only this one IP.
            builder.addAddress(mLocalIp, 32);

            addRoutes(builder, mSettings.getRoutes());
            // Every resolved server IP gets a host route into the tunnel; authenticate later calls
            // protect on the core's socket so that socket itself stays outside the tunnel.
            ArrayList<String> serverIps = new ArrayList<>();
            for (Pair<ServerConfigurationAddress, String> server : mResolvedServers) {
                serverIps.add(server.second);
            }
            addRoutes(builder, serverIps);

            // set the DNS server if it is specified
            if (!TextUtils.isEmpty(dnsServer)) {
                builder.addDnsServer(dnsServer);
            }

            // In restricted mode the own package goes in first and a failure there aborts the
            // build, whereas unknown packages from settings are only logged and skipped.
            if (!allApps) {
                try {
                    // our own package is always allowed
                    builder.addAllowedApplication(getPackageName());
                } catch (PackageManager.NameNotFoundException e) {
                    mJniWrapper.kipsFinish();
                    mJniWrapper.finalizeWrapper();
                    return false;
                }

                for (String packageName : appNames) {
                    try {
                        builder.addAllowedApplication(packageName);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.i(KIPS_LOG_TAG, "Application is not found: " + packageName);
                    }
                }
            }

            // Sets the session name the system shows for this VPN connection.
            builder.setSession(getString(R.string.service_session_text));
            pfd = builder.establish();
        } catch (Exception e) {
            Log.e(KIPS_LOG_TAG, "Cannot establish VPN: " + e.toString());
            mJniWrapper.kipsFinish();
            mJniWrapper.finalizeWrapper();
            return false;
        }

        // establish gives null when the VPN consent is not held (never given or revoked). detachFd
        // hands the tunnel descriptor to the native side, so pfd no longer closes it. Without a
        // tunnel or on a non-zero result the native session is finished before the wrapper is
        // finalized, the same order used on every other failure path below.
        if (pfd == null || mJniWrapper.kipsStart(pfd.detachFd()) != 0) {
            mJniWrapper.kipsFinish();
            mJniWrapper.finalizeWrapper();
            return false;
        }

        return true;
    }

    /**
     * Loads module and zone settings into fields; zones are parsed before validation so
     * mZoneUserId and mActiveServers are current when checked. Missing module data, no zone or no
     * active server each show a toast and return false, and onStartCommand then stops.
     */
    private boolean loadConnectionSettings() {
        mParams = mSettings.getModuleParams();
        mModuleType = mSettings.getModuleType();
        mIsReconnectAllowed = mSettings.isReconnectAllowed();
        mIsNetworkAware = mSettings.isNetworkAware();
        ArrayList<ServerConfigurationZone> zones = mSettings.getZones();
        parseZones(zones); // zones contain active servers
        if (mParams == null || mModuleType == -1) {
            Toast.makeText(this, getString(R.string.start_network_no_usf), Toast.LENGTH_LONG).show();
            return false;
        }
        if (mZoneUserId == -1) {
            Toast.makeText(this, getString(R.string.server_authentication_no_zone), Toast.LENGTH_LONG).show();
            return false;
        }
        if (mActiveServers == null || mActiveServers.size() == 0) {
            Toast.makeText(this, getString(R.string.server_authentication_no_server), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Runs on every status change; on Android 13 and later without POST_NOTIFICATIONS it opens the
     * request activity instead, again on each change while the permission stays denied.
     */
    private void handleNotificationPermissionAndSend() {
        // Check if the device is running Android 13 (TIRAMISU) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Check if notification permissions are granted
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                // Permissions are granted, send notification
                sendNotification();
            } else {
                // Permissions are not granted, request permission
                requestNotificationPermission();
            }
        } else {
            // Devices below Android 13 do not need to request this permission
            sendNotification();
        }
    }

    // Opens an activity that requests the notification permission
    private void requestNotificationPermission() {
        Intent intent = new Intent(this, PermissionRequestActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Required if starting activity from a service
        startActivity(intent);
    }

    /**
     * Posts under the foreground notification's id, so the status notification is updated in place
     * rather than added anew.
     */
    private void sendNotification() {
        try {
            // Attempt to send the notification
            NotificationManagerCompat.from(this).notify(KIPS_NOTIFICATION_ID, getStatusNotificationBuilder().build());
        } catch (SecurityException e) {
            // Handle the exception if the permission is denied
            Toast.makeText(this, "Notification permission denied!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * It hears every answer while the service lives (registered in onCreate, unregistered in
     * onDestroy). A missing "granted" extra counts as denied.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean granted = intent.getBooleanExtra("granted", false);
            if (granted) {
                // Send the notification
                sendNotification();
            } else {
                Toast.makeText(KipsService.this, "Notification permission denied!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Sends the update URL only when a client is registered and the core reports an update;
     * handleSetResultReceiver also calls it, so a client that registers after login still receives
     * it.
     */
    private void sendUpdateInfo() {
        ClientUpdateInfo updateInfo = mJniWrapper.getUpdateInfo();
        if (mResponse != null && updateInfo.isUpdateAvailable()) { // no update available, no need to show window
            Bundle params = new Bundle();
            params.putString(getPackageName() + KIPS_SERVICE_UPDATE_URL, updateInfo.getUrl());
            mResponse.send(KIPS_SERVICE_UPDATE_INFO, params);
        }
    }

    /**
     * While authenticated the extra value is the configured address of the current server, not its
     * resolved IP; in every other state it is empty.
     */
    private void setServiceStatus() {
        String serverAddress = "";
        if (mServiceStatus == KIPS_SERVICE_STATUS_AUTHENTICATED) {
            serverAddress = mResolvedServers.get(mCurrentServer).first.getAddress();
        }
        setServiceStatus(serverAddress);
    }

    /**
     * Every status message carries the status, the extra string and mUserId, which stays -1 until
     * authenticate first runs.
     */
    private void setServiceStatus(String extraValue) {
        if (mResponse != null) {
            String mainPackage = getPackageName();
            Bundle params = new Bundle();
            params.putInt(mainPackage + KIPS_SERVICE_PARAM_RESULT, mServiceStatus);
            params.putString(mainPackage + KIPS_SERVICE_PARAM_RESULT_EXTRA, extraValue);
            params.putLong(mainPackage + KIPS_SERVICE_PARAM_RESULT_USER_ID, mUserId);
            mResponse.send(KIPS_SERVICE_RESPONSE_SET_STATUS, params);
        }
    }

    /**
     * A failure that is not a close or timeout skips retrying; otherwise tryNextServer decides,
     * and only when it declines does the client get SERVER_DISCONNECT with serverId and the
     * service stop. The trailing newline makes the failure text a prefix line in the next
     * attempt's snackbar.
     */
    private void handleNextRetry(String message, String serverId, boolean isClosedOrTimeout) {
        if (!isClosedOrTimeout || !tryNextServer(message + "\n")) {
            if (mResponse != null) {
                Bundle params = new Bundle();
                params.putString(getPackageName() + KIPS_SERVICE_PARAM_RESULT, serverId);
                mResponse.send(KIPS_SERVICE_RESPONSE_SERVER_DISCONNECT, params);
            }
            handleStopService();
        }
    }

    /**
     * Only the first zone counts. Name and user id are reset on each call, while
     * mRandomServerConnect is only assigned when a zone exists and mActiveServers only when that
     * zone is active.
     */
    private synchronized void parseZones(ArrayList<ServerConfigurationZone> zones) {
        // in this application only one zone is allowed
        mZoneName = "";
        mZoneUserId = -1;
        if (zones != null && zones.size() >= 1) { // there must be at least one zone, first one is the zone
            ServerConfigurationZone zone = zones.get(0);
            mZoneName = zone.getName();
            mZoneUserId = zone.getUserID();
            mRandomServerConnect = zone.isRandomServerSelection();
            if (zone.isActive()) {
                mActiveServers = zone.getActiveServers();
            }
        }
    }

    private void showSnackbar(String message) {
        if (mResponse != null) {
            Bundle params = new Bundle();
            params.putString(getPackageName() + KIPS_SERVICE_PARAM_RESULT, message);
            mResponse.send(KIPS_SERVICE_RESPONSE_SNACK_MESSAGE, params);
        }
    }

    /**
     * Sets the status, then informs the client and refreshes the notification; places that assign
     * mServiceStatus directly skip one or both.
     */
    private void updateAuthenticationStatus(int newStatus) {
        mServiceStatus = newStatus;
        setServiceStatus();
        handleNotificationPermissionAndSend();
    }

    /**
     * Points the native core at one resolved server and starts login there; success or failure
     * arrives later through the listener callbacks. A failed server switch or a socket the system
     * refuses to protect is reported at once through onAuthenticationFailed, which posts the next
     * attempt rather than recursing.
     */
    public synchronized void authenticate(int currentServer, final String msgPrefix) {
        if (mIsStopping) {
            // ignore stop or logout when stopping of service is started
            return;
        }
        mUserId = mZoneUserId; // user id is set in policies, for now zone user id is valid
        updateAuthenticationStatus(KIPS_SERVICE_STATUS_AUTHENTICATING);
        ServerConfigurationAddress server = mResolvedServers.get(currentServer).first;
        String address = mResolvedServers.get(currentServer).second;
        // msgPrefix carries the previous failure text, so the snackbar shows why the last server
        // was left and which one comes next.
        showSnackbar(msgPrefix + getString(R.string.server_authentication_next_server, server.getAddress()));
        if (mJniWrapper.kipsChangeServer(address) != 0) { // if there is an error
            onAuthenticationFailed(server.getAddress(), -1);
            return;
        }
        // protect keeps the core's socket outside this VPN; without it the login traffic would be
        // routed back into the tunnel being authenticated.
        if (!protect(mJniWrapper.kipsGetSocket())) {
            onAuthenticationFailed(server.getAddress(), -1);
            return;
        }
        // The resolved IP is used for connecting, while the server's ID and the zone user id go to
        // the core for the login.
        mJniWrapper.authenticationStart(address, server.getID(), mUserId);
    }

    public void handleSelectMfaMethod(int mfaMethod) {
        mJniWrapper.setAuthenticationMethod(mfaMethod);
    }

    /**
     * A null or empty result from the core counts as failure; on success the new parameters
     * replace the in-memory ones and are persisted. The client receives 0 for success and 1 for
     * failure.
     */
    public void handleChangePin(byte[] oldPin, byte[] newPin) {
        byte[] newModuleParams = mJniWrapper.moduleChangePin(oldPin, newPin);
        boolean isSuccessful = (newModuleParams != null && newModuleParams.length != 0);
        if (isSuccessful) {
            mParams = newModuleParams; // change parameters so we can authenticate later
            mSettings.setModuleParams(mParams); // persist those parameters for future settings
        }
        // inform user whether we succeeded or not
        if (mResponse != null) {
            Bundle params = new Bundle();
            params.putInt(getPackageName() + KIPS_SERVICE_PARAM_RESULT, isSuccessful ? 0 : 1);
            mResponse.send(KIPS_SERVICE_RESPONSE_CHANGE_PIN, params);
        }
    }

    /**
     * Forwards the dialog text, including the null KipsServiceCommandHandler passes when the key
     * is missing from the request.
     */
    public void handleSetDialogGetStringResult(String otp) {
        mJniWrapper.setDialogGetStringResult(otp);
    }

    public synchronized void handleGetServiceStatus() {
        setServiceStatus();
    }

    /**
     * Guarded by mIsStopping: the first call releases the wake lock, sets the flag, and either
     * cancels resolving or ends the session, and later calls return at once until onStartCommand
     * clears the flag. Active sessions are asked to stop in the core; other states are torn down
     * at once through onAuthenticationStopped.
     */
    private synchronized void handleStopService() {
        if (mIsStopping) {
            // don't start if we are stopping
            return;
        }

        if (mWakelock != null) { // release sleep mode
            mWakelock.release();
        }

        mIsStopping = true;
        // While resolving, initializeVpn has not yet run, so only the resolver is cancelled.
        if (mServiceStatus == KIPS_SERVICE_STATUS_RESOLVING) {
            updateAuthenticationStatus(KIPS_SERVICE_STATUS_STOPPING);
            mAddressResolver.cancel(false);
            return; //at this point there's nothing but stop resolving
        }
        addLog(LogsType.LOG_ERROR, getString(R.string.logout_hint, Calendar.getInstance())); // inform user that we are logging out
        // Cleared before the state changes so no queued retry or network poll calls authenticate
        // afterwards.
        mRetryHandler.removeCallbacksAndMessages(null); // stop all of the implicit authentication retries
        switch (mServiceStatus) {
            case KIPS_SERVICE_STATUS_AUTHENTICATED:
            case KIPS_SERVICE_STATUS_AUTHENTICATING:
            case KIPS_SERVICE_STATUS_PAUSED:
                updateAuthenticationStatus(KIPS_SERVICE_STATUS_STOPPING);
                mJniWrapper.authenticationStop();
                break;
            default:
                onAuthenticationStopped();
                break;
        }
    }

    /**
     * A null receiver detaches the client; a new one at once gets the current status and, when
     * authenticated, the update info.
     */
    public void handleSetResultReceiver(ResultReceiver receiver) {
        mResponse = receiver;
        if (mResponse != null) {
            setServiceStatus(); // update client's service status whenever the client does a callback registration
            if (mServiceStatus == KIPS_SERVICE_STATUS_AUTHENTICATED) {
                sendUpdateInfo();
            }
        }
    }

    /**
     * Loads the key module, then logs in with the PIN; each failure is both sent to the client and
     * logged, and returns -1 so onVpnConnect stops the service.
     */
    public int initModule(int typeModule, byte[] paramsModule, byte[] pin) {
        if (mJniWrapper.moduleInitialize(typeModule, paramsModule) != 0) {
            showSnackbar(getString(R.string.usf_key_error));
            addLog(LogsType.LOG_ERROR, getString(R.string.usf_key_error));
            return -1;
        }
        if (mJniWrapper.moduleLogin(pin) != 0) {
            showSnackbar(getString(R.string.usf_login_failed_error));
            addLog(LogsType.LOG_ERROR, getString(R.string.usf_login_failed_error));
            return -1;
        }
        return 0;
    }

    /**
     * A PFX module uses PKI authentication, and all other module types use PSK. INITIALIZED is
     * set here without notifying the client, and the next status update comes from authenticate.
     */
    public int handleInitAuthentication(long pcId) {
        int authType = CoreJniWrapper.PSK_AUTHENTICATION;
        if (mModuleType == CoreJniWrapper.MODULE_PFX) {
            authType = CoreJniWrapper.PKI_AUTHENTICATION;
        }
        if (mJniWrapper.authenticationInit(authType, mLocalIp, pcId) != 0) {
            showSnackbar(getString(R.string.auth_init_failed_error));
            return -1;
        }
        mServiceStatus = KIPS_SERVICE_STATUS_INITIALIZED;
        return 0;
    }

    public void handleSetOtp(String otp) {
        mJniWrapper.setOtpValue(otp);
    }

    /**
     * Starts at index 0 and counts this first try as attempt 1, so maxRetryCount is the total
     * number of attempts: with 160, one first try plus up to 159 retries.
     */
    public void handleAuthenticate(int maxRetryCount) {
        mCurrentServer = 0;
        mReconnectTry = 1; // we already try once
        mMaxExternalRetry = maxRetryCount;
        authenticate(mCurrentServer, "");
    }

    /**
     * Reached directly from handleStopService and as the core's stop callback. Cleanup runs only
     * from INITIALIZED or STOPPING; module logout, core finish, the STOPPED status to the client,
     * removal of the foreground notification, wrapper finalization and stopSelf then follow in
     * that order.
     */
    @Override
    public void onAuthenticationStopped() {
        if (mServiceStatus == KIPS_SERVICE_STATUS_INITIALIZED
                || mServiceStatus == KIPS_SERVICE_STATUS_STOPPING) {
            mJniWrapper.authenticationCleanup();
            mServiceStatus = KIPS_SERVICE_STATUS_STARTED;
        }
        mJniWrapper.moduleLogout();
        mJniWrapper.kipsFinish();
        mServiceStatus = KIPS_SERVICE_STATUS_STOPPED;
        setServiceStatus();
        stopForeground(true);
        mJniWrapper.finalizeWrapper();
        stopSelf();
    }

    /**
     * Ignored once stopping has begun. Otherwise records status and user id, applies the server's
     * policies to the core, stores the assigned VIP and DNS that the next initializeVpn reads, and
     * resets mReconnectTry to 0 so a later disconnect gets the full retry budget again.
     */
    @Override
    public synchronized void onAuthenticationSucceeded(String result, long userId) {
        if (mIsStopping) {
            return;
        }

        // Assigned directly, so the client learns of AUTHENTICATED through AUTH_SUCCEED below
        // rather than a SET_STATUS message.
        mServiceStatus = KIPS_SERVICE_STATUS_AUTHENTICATED;
        mUserId = userId;

        handleNotificationPermissionAndSend();
        sendUpdateInfo();

        KipsPolicies kipsPolicies = mJniWrapper.getKipsPolicies();
        if (kipsPolicies != null) { // policies may be unavailable
            mJniWrapper.kipsAddSimplePolicies(mUserId, kipsPolicies.getSimplePoliciesArray(),
                    kipsPolicies.getPatAddresses());
        }

        ClientPolicies clientPolicies = mJniWrapper.getClientPolicies();
        mSettings.setInterfaceVip(clientPolicies.getVip());
        String[] dnsServers = clientPolicies.getClientDns(); // we ignore DNS2 because we only use one
        if (clientPolicies.isDnsSet()) {
            mSettings.setDns(dnsServers[0]);
        }

        // reset the retry counter
        mReconnectTry = 0;

        if (mResponse != null) {
            Bundle params = new Bundle();
            params.putString(getPackageName() + KIPS_SERVICE_PARAM_RESULT, result);
            params.putLong(getPackageName() + KIPS_SERVICE_PARAM_RESULT_USER_ID, mUserId);
            mResponse.send(KIPS_SERVICE_RESPONSE_AUTH_SUCCEED, params);
        }

        // Runs last, after the client has the success reply, because it may replace the zone or
        // stop the service.
        checkServerNeighbors();
    }

    /**
     * The forced-PIN flag is stored only when auto-login is off. Every failure is passed on as a
     * close or timeout, so it always reaches the retry decision.
     */
    @Override
    public void onAuthenticationFailed(String server, long errorCode) {
        if (errorCode == FORCE_CHANGE_PIN_ERROR_CODE && !mSettings.isAutoLogin()) {
            mSettings.setChangePinForced(true);
        }
        final String serverFailed = getString(R.string.server_authentication_failed);
        handleNextRetry(serverFailed, server, true);
    }

    @Override
    public void onOtpDialogRequest(String title, String phoneNumber, int secondsForNewOtp) {
        if (mResponse != null) {
            String pkgName = getPackageName();
            Bundle params = new Bundle();
            params.putString(pkgName + KIPS_SERVICE_PARAM_TYPE, title);
            params.putString(pkgName + KIPS_SERVICE_PARAM_PHONE_NUMBER, phoneNumber);
            params.putInt(pkgName + KIPS_SERVICE_PARAM_SECONDS_FOR_NEW_OTP, secondsForNewOtp);
            mResponse.send(KIPS_SERVICE_RESPONSE_SEND_OTP, params);
        }
    }

    @Override
    public void onPushDialogRequest() {
        addLog(LogsType.LOG_INFO_URGENT, getString(R.string.send_push_notification));
    }

    /**
     * networkProblem decides whether a retry is attempted; reason also goes to the client as the
     * server identifier if retries end.
     */
    @Override
    public void onServerDisconnected(String reason, boolean networkProblem) {
        final String serverDisconnect = getString(R.string.server_disconnect, reason,
                Calendar.getInstance());
        handleNextRetry(serverDisconnect, reason, networkProblem);
    }

    @Override
    public void onJniLogMessage(int type, String msg) {
        addLog(type, msg);
    }

    @Override
    public void onQrCodeRegister(String registrationCode) {
        if (mResponse != null) {
            Bundle params = new Bundle();
            params.putString(getPackageName() + KIPS_SERVICE_PARAM_QR_CODE, registrationCode);
            mResponse.send(KIPS_SERVICE_RESPONSE_SEND_QR_CODE, params);
        }
    }

    @Override
    public void onShowMfaLoginMethod(int methods) {
        if (mResponse != null) {
            Bundle params = new Bundle();
            params.putInt(getPackageName() + KIPS_SERVICE_PARAM_MFA_METHODS, methods);
            mResponse.send(KIPS_SERVICE_RESPONSE_MFA_METHODS, params);
        }
    }

    /**
     * Answers at once with null unless the start was on demand; otherwise opens OtpReceiver with
     * the title, hint and timeout.
     */
    @Override
    public void onDialogGetString(String title, String hint, int seconds) {
        if (!mIsOnDemand) {
            handleSetDialogGetStringResult(null); // cancel as we are not prepared
            return;
        }
        // show dialog to get OTP
        Intent otpIntent = new Intent(this, OtpReceiver.class);
        otpIntent.putExtra(KIPS_DIALOG_TITLE, title);
        otpIntent.putExtra(KIPS_DIALOG_HINT, hint);
        otpIntent.putExtra(KIPS_DIALOG_TIMEOUT, seconds);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP brings an
        // existing OtpReceiver in the task to the front instead of stacking another.
        otpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(otpIntent);
    }

    /**
     * Monitoring stops first; module login and authentication init must then both return 0, or the
     * service stops. The wake lock is held from here until handleStopService releases it.
     */
    @Override
    public void onVpnConnect() {
        mVpnMonitor.stopMonitor();
        if ((initModule(mModuleType, mParams, mPin) != 0 || // initialize local connection
                handleInitAuthentication(calculatePcId()) != 0)) {
            // if necessary conditions are not met we stop
            handleStopService();
            return;
        }
        // 160 total login attempts when reconnect is allowed, else just the single first try.
        int maxExternalRetry = mIsReconnectAllowed ? 160 : 1;
        if (mWakelock != null) {
            mWakelock.acquire(); // this will take effect after initialization, preventing sleep till service is stopped
        }
        handleAuthenticate(maxExternalRetry);
    }

    /**
     * The tunnel going down ends the session after telling the client.
     */
    @Override
    public void onVpnDisconnect() {
        // something must be wrong with VPN
        showSnackbar(getString(R.string.vpn_cannot_start));
        handleStopService();
    }

    /**
     * ipAddresses is read in step with mActiveServers; a null entry drops that server, so
     * mResolvedServers can be shorter and its indexes no longer match mActiveServers. With nothing
     * resolved or a failed tunnel build the service stops directly, since initializeVpn has
     * already undone any native setup.
     */
    @Override
    public void onHostNameResolved(String[] ipAddresses) {
        mResolvedServers.clear();
        if (ipAddresses != null) {
            for (int i = 0; i < mActiveServers.size(); ++i) {
                if (ipAddresses[i] != null) {
                    mResolvedServers.add(new Pair(mActiveServers.get(i), ipAddresses[i]));
                }
            }
        }

        if (mResolvedServers.size() == 0) {
            addLog(LogsType.LOG_ERROR, getString(R.string.hostname_resolve_failed));
        }

        if (mResolvedServers.size() == 0 || !initializeVpn()) {
            mServiceStatus = KIPS_SERVICE_STATUS_STOPPED;
            setServiceStatus();
            stopForeground(true);
            stopSelf();
            return;
        }

        // STARTED is announced and monitoring begins; login continues in onVpnConnect.
        updateAuthenticationStatus(KIPS_SERVICE_STATUS_STARTED);
        mVpnMonitor.startMonitor();
    }

    /**
     * Each failed start step reports the current status to the client and stops; only full success
     * returns START_STICKY. A null intent is what the system passes when restarting a sticky
     * service, and this code stops instead of resuming.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // if we are null we are not running any VPN at this point, it is safe to close
            setServiceStatus();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Refuses to start while VpnMonitor reports a VPN connection already up.
        if (mVpnMonitor.isVpnConnectionUp()) {
            Toast.makeText(this, getString(R.string.start_network_vpn_up), Toast.LENGTH_LONG).show();
            setServiceStatus();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Settings and logs are bound here rather than in onCreate, so the start sequence depends
        // on this step having run.
        mSettings = SettingsDataManager.getInstance(getApplicationContext());
        mLogsRepository = LogsRepository.getRepository(this);
        if (!loadConnectionSettings()) {
            // again we are not running anything, safe to stop
            setServiceStatus();
            stopSelf();
            return START_NOT_STICKY;
        }

        boolean isAutoLogin = mSettings.isAutoLogin();
        byte[] pin = mSettings.getAutoLoginPin();

        // On demand the PIN comes from the intent; otherwise auto-login with a stored PIN is
        // required. A stored auto-login PIN then overrides the intent's PIN in both cases.
        mIsOnDemand = intent.hasExtra(KIPS_SERVICE_START_ON_DEMAND);
        if (mIsOnDemand) {
            mPin = Utils.toUtf8Bytes(intent.getStringExtra(KIPS_SERVICE_MODULE_PIN));
        } else if (!isAutoLogin || pin == null) {
            // without autologin we need to know PIN
            Toast.makeText(this, getString(R.string.service_autostart_autologin_error), Toast.LENGTH_LONG).show();
            setServiceStatus();
            stopSelf();
            return START_NOT_STICKY;
        }

        if (isAutoLogin && pin != null) {
            mPin = pin;
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        String packageName = getPackageName();
        // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off; it is only acquired later
        // in onVpnConnect.
        mWakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                packageName + ":" + mWakelockTag);
        if (mWakelock == null) {
            setServiceStatus();
            stopSelf();
            return START_NOT_STICKY;
        }
        mWakelock.setReferenceCounted(false); // this means one release is enough to free lock

        mIsStopping = false; // if stopping was on and we are starting, we automatically change that
        // Resolution runs asynchronously and ends in onHostNameResolved.
        mAddressResolver = new AddressResolver(this, 3000);
        mServiceStatus = KIPS_SERVICE_STATUS_RESOLVING;
        setServiceStatus();
        // Goes foreground with the RESOLVING notification before resolution starts, since the
        // status was just set above.
        startForeground(KIPS_NOTIFICATION_ID, getStatusNotificationBuilder().build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        mAddressResolver.execute(getServersAddresses(mActiveServers));
        return START_STICKY;
    }

    /**
     * RECEIVER_NOT_EXPORTED limits both receivers to broadcasts from the system or this app.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // register network change receiver
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkChangeReceiver, intentFilter, RECEIVER_NOT_EXPORTED);

        // register notification permission receiver
        IntentFilter permissionFilter = new IntentFilter("com.elvefen.PERMISSION_RESULT");
        registerReceiver(permissionReceiver, permissionFilter, RECEIVER_NOT_EXPORTED);
    }

    /**
     * Releases the two receivers registered in onCreate, one unregistration each.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister receivers
        unregisterReceiver(mNetworkChangeReceiver);
        unregisterReceiver(permissionReceiver);
    }

    /**
     * System binds with SERVICE_INTERFACE go to VpnService; any other bind gets the Messenger for
     * client requests, and a null intent binds nothing.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            if (SERVICE_INTERFACE.equals(intent.getAction())) {
                return super.onBind(intent);
            } else {
                return mMessenger.getBinder();
            }
        }
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        if ((intent != null) && SERVICE_INTERFACE.equals(intent.getAction())) {
            super.onRebind(intent);
        }
    }

    /**
     * Only a client unbinding clears the receiver; returning false means onRebind is not called
     * for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if ((intent != null) && (!SERVICE_INTERFACE.equals(intent.getAction()))) {
            mResponse = null;
        }
        return false;
    }

    /**
     * Called by the system when VPN permission is withdrawn; ends the session the same way a user
     * stop does.
     */
    @Override
    public void onRevoke() {
        addLog(LogsType.LOG_ERROR, getString(R.string.vpn_permission_revoked));
        handleStopService();
    }

    /**
     * Static with a weak reference, so queued messages do not keep a destroyed service reachable;
     * messages arriving after it is collected are dropped.
     */
    private static class KipsServiceCommandHandler extends Handler {
        private final WeakReference<KipsService> mService;

        KipsServiceCommandHandler(KipsService service) {
            mService = new WeakReference<KipsService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            KipsService service = mService.get();
            if (service == null) {
                return;
            }

            String mainPackage = service.getPackageName();
            // getData never returns null, so a message without data yields null arrays and strings
            // and 0 for the MFA method.
            Bundle params = msg.getData();

            switch (msg.what) {
                case KIPS_SERVICE_REQUEST_STOP_SERVICE:
                    service.handleStopService();
                    break;
                case KIPS_SERVICE_REQUEST_GET_STATUS:
                    service.handleGetServiceStatus();
                    break;
                case KIPS_SERVICE_REQUEST_CHANGE_PIN:
                    byte[] oldPin = params.getByteArray(mainPackage + KIPS_SERVICE_PARAM_MODULE_OLD_PIN);
                    byte[] newPin = params.getByteArray(mainPackage + KIPS_SERVICE_PARAM_MODULE_NEW_PIN);
                    service.handleChangePin(oldPin, newPin);
                    break;
                case KIPS_SERVICE_REQUEST_SET_RESULT_RECEIVER:
                    ResultReceiver receiverResult = params.getParcelable(mainPackage + KIPS_SERVICE_RESULT_RECV);
                    service.handleSetResultReceiver(receiverResult);
                    break;
                case KIPS_SERVICE_REQUEST_SET_DIALOG_RESULT:
                    String otp = params.getString(mainPackage + KIPS_SERVICE_PARAM_DIALOG_RESULT, null);
                    service.handleSetDialogGetStringResult(otp);
                    break;
                case KIPS_SERVICE_REQUEST_SEND_OTP:
                    String msgOtp = params.getString(mainPackage + KIPS_SERVICE_PARAM_OTP_MESSAGE, null);
                    service.handleSetOtp(msgOtp);
                    break;
                case KIPS_SERVICE_REQUEST_MFA_METHODS:
                    int selectedMfaMethod = params.getInt(mainPackage + KIPS_SERVICE_PARAM_SELECTED_MFA_METHOD);
                    service.handleSelectMfaMethod(selectedMfaMethod);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Each connectivity broadcast recomputes the pause flag; tryNextServer picks the change up on
     * its next 5-second poll rather than being woken by this receiver.
     */
    private class NetworkConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mIsReconnectingPaused = !NetworkManager.isNetworkAvailable(context);
        }
    }
}
