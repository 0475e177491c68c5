/*
 * Main screen of the client: it hosts a two-page pager (login and status page, log list) or, when
 * the layout has no pager, binds both panes directly, plus a navigation drawer for logs, settings,
 * update, help and about. A PIN typed in or returned by the biometric prompt goes through
 * startConnection to the Authentication object. That object is built with this activity, which
 * implements its request and UI listener interfaces, so it calls back here to ask for VPN consent,
 * an OTP, an MFA choice or a forced PIN change, and to redraw the status views through
 * onUpdateLoginUi. The views of the main page are bound only when that page is built, so their
 * fields stay null until then. onResume and onPause are forwarded to Authentication's onStart and
 * onStop. An update URL reported by the client becomes a drawer item and a one-time dialog that
 * leads to downloadUpdate, which may first detour through the storage permission request.
 */
package com.elvefen;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.elvefen.biometric.BiometricAccessAuthenticator;
import com.elvefen.common.LocaleHelper;
import com.elvefen.common.UpdateHelper;
import com.elvefen.common.Utils;
import com.elvefen.dialogs.ChangePinDialog;
import com.elvefen.dialogs.ConfirmationDialog;
import com.elvefen.dialogs.OtpReceiverDialog;
import com.elvefen.dialogs.QrCodeDialog;
import com.elvefen.dialogs.SelectMfaMethodDialog;
import com.elvefen.log.LogsData;
import com.elvefen.log.LogsRepository;
import com.elvefen.log.LogsType;
import com.elvefen.settings.LogsViewModel;
import com.elvefen.settings.SettingsActivity;
import com.elvefen.settings.SettingsDataManager;

import java.io.File;
import java.util.List;

/**
 * Implements the listener interfaces of the drawer, Authentication, ChangePinDialog, the biometric
 * authenticator, the OTP dialog and the MFA dialog, so every dialog and the connection logic
 * report back to this one activity.
 */
public class ClientActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        Authentication.OnKeyhanAuthenticationRequestListener,
        Authentication.OnKeyhanAuthenticationUiListener,
        ChangePinDialog.OnChangePasswordListener,
        ChangePinDialog.OnChangePasswordDismissListener,
        BiometricAccessAuthenticator.OnBiometricAuthenticationListener,
        OtpReceiverDialog.OnOtpDialogClickListener,
        SelectMfaMethodDialog.OnSelectMfaDialogClickListener {

    static {
        // Lets AppCompat inflate vector drawables that are referenced from resources on older
        // platform versions. Being in a static block, it takes effect before any view of this
        // class is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * The two request codes differ, so onActivityResult and onRequestPermissionsResult can each
     * tell their own request apart from any other.
     */
    private final int VPN_PREPARE_ACTIVITY_REQUEST = 501;
    private final int APP_REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 601;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ViewPager mPager;
    private LogsViewModel mLogsViewModel;
    /**
     * Null until setupLogsViewLayout runs for the log pane; onShowSnackbar-free paths such as the
     * log observer check it before scrolling.
     */
    private RecyclerView mLogsRecyclerView = null;
    /**
     * Created in setupLogsAdapter during onCreate, before any layout is bound, so
     * setupLogsViewLayout always receives a non-null adapter.
     */
    private LogsViewAdapter mLogsAdapter = null;
    private SettingsDataManager mSettings;
    /**
     * The last toast is kept so that onShowSnackbar can cancel it before it shows the next one,
     * and messages then replace each other instead of queuing.
     */
    private Toast mToast = null;

    private TextView mInfoId = null;
    private TextView mInfoServer = null;
    /**
     * Filled in onCreate with the formatted version string before setupLogsAdapter passes it to
     * the log adapter. It is also shown in the drawer and in the about dialog.
     */
    private String mVersionString = "";

    private Authentication mAuthentication = null;
    /**
     * PIN of the current login, stored by the login button or by a biometric success. It is handed
     * to ChangePinDialog and SettingsActivity, and it is replaced only after a PIN change
     * succeeds.
     */
    private String mPassword = "";

    /**
     * Holds the requested new PIN between onRequestChangePassword and onPinChanged. It is promoted
     * to mPassword only when the change result is 0.
     */
    private String mTmpPassword = "";
    /**
     * Request codes tag the dialogs, so the callbacks act only on the dialog instance they were
     * opened for.
     */
    private final int REQ_FORCE_CHANGE_PIN = 7;
    private final int REQ_GET_OTP_MESSAGE = 8;

    /**
     * These status views are bound in setupMainContentViewLayout and are null until the main page
     * exists.
     */
    private ProgressBar mConnectionProgress = null;
    private TextView mLogoutStatusHint = null;
    private ImageView mStatusImage = null;
    private TableLayout mInfoFrame = null;

    /**
     * Stays null when construction threw, which hides the fingerprint button and makes its click
     * do nothing.
     */
    private BiometricAccessAuthenticator mBiometricAccessAuthenticator = null;

    private LinearLayout mPasswordLayout = null;
    private ImageButton mSwitchFingerprintBtn = null;
    private TextInputLayout mPinEditTextContainer = null;
    private TextInputEditText mPinEditText = null;
    private TextView mAutoLoginHint = null;

    private LinearLayout mLogoutLayout = null;
    private Button mLogoutBtn = null;

    private UpdateHelper updateHelper;

    /**
     * Records whether the update dialog was already shown. It is saved in the instance state, so
     * recreating the activity does not show the dialog a second time.
     */
    private boolean mWasUpdateAlerted = false;
    /**
     * Set together with mUpdateUrl by onClientUpdateAvailable and cleared by disableUpdateOption.
     * It drives the visibility of the drawer's update item.
     */
    private boolean mUpdateAvailable = false;
    private String mUpdateUrl = "";
    private final String INSTANCE_STATE_WAS_UPDATE_ALERTED =
            "UPDATE_ALERT";

    @Override
    protected void attachBaseContext(Context newBase) {
        // The settings must be created here, because attachBaseContext runs before onCreate and
        // every later use of mSettings depends on it. The base context is wrapped with the stored
        // language, so all resources resolve in that language.
        mSettings = SettingsDataManager.getInstance(newBase);
        String lang = mSettings.getLanguage();
        super.attachBaseContext(LocaleHelper.setLocale(newBase, lang));
    }

    /**
     * After the permission gate, an empty URL ends the call quietly. Otherwise a file name is
     * taken from the URL and a new UpdateHelper replaces any earlier one.
     */
    private void downloadUpdate() {

        // Without the storage permission the permission is asked for, after the rationale when one
        // is due, and this call returns. A grant re-enters downloadUpdate from
        // onRequestPermissionsResult. From Android 10 on, the download into the public Downloads
        // folder needs no permission, so with no rationale due execution goes on to the download.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, the permission is requested only after the user confirms
            // the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ConfirmationDialog.create(this,
                        0,
                        R.string.write_external_permission_rationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(ClientActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        APP_REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);
                            }
                        });
                return;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Below Android 10 the system permission prompt is shown right away, with no
                // explanation first.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        APP_REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);
                return;
            }
        }

        if (TextUtils.isEmpty(mUpdateUrl)) return;
        // With a null content disposition and a null MIME type, the name comes from the URL path:
        // a URL ending in /files/client.apk gives client.apk.
        String fileName = URLUtil.guessFileName(mUpdateUrl, null, null);

        updateHelper = new UpdateHelper(this, mUpdateUrl, fileName);
        Toast.makeText(this, "start download new apk....", Toast.LENGTH_LONG).show();
        updateHelper.startDownload();
    }

    /**
     * Supplies exactly two pages. Each one is inflated on demand and handed back to the activity
     * for binding, and the page view itself serves as the pager's key object.
     */
    private static class KeyhanMainPagerAdapter extends PagerAdapter {

        private static final int PAGE_MAIN_CONTENT = 0;
        private static final int PAGE_LOG_CONTENT = 1;

        /**
         * The class is static, so it reaches the activity only through this explicit reference.
         */
        private final ClientActivity mKeyhanActivity;

        private KeyhanMainPagerAdapter(ClientActivity keyhanActivity) {
            mKeyhanActivity = keyhanActivity;

        }

        @Override
        public int getCount() {
            // Matches the two page constants, 0 and 1.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key, so identity is the right test
            // here.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View target;
            switch (position) {
                case PAGE_MAIN_CONTENT:
                    target = LayoutInflater.from(mKeyhanActivity)
                            .inflate(R.layout.content_client, container, false);
                    // Binding page 0 fills the activity's login view fields; until the pager
                    // builds this page, those fields are null.
                    mKeyhanActivity.setupMainContentViewLayout(target);
                    break;
                case PAGE_LOG_CONTENT:
                    target = LayoutInflater.from(mKeyhanActivity)
                            .inflate(R.layout.logs_fragment, container, false);
                    mKeyhanActivity.setupLogsViewLayout(target);
                    break;
                default:
                    // getCount returns 2, so only positions 0 and 1 reach this switch.
                    throw new RuntimeException("invalid state reached");
            }

            // A PagerAdapter must add the view to the container itself. The page is inflated with
            // attachToRoot false, so it is added once, here.
            container.addView(target);
            return target;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            container.removeView((View) object);
        }
    }

    /**
     * Empties the UI logs in the repository and in the adapter. This relies on mLogsAdapter, which
     * setupLogsAdapter creates during onCreate.
     */
    private void clearUiLogs() {
        LogsRepository.getRepository(getApplicationContext()).deleteAllUi();
        mLogsAdapter.clearAll();
    }

    private void hideSoftKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            // When nothing has focus, a throwaway View stands in, so the call below still has a
            // view to ask for a window token.
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(),
                0);
    }

    /**
     * Pins a footer to the bottom of the drawer. After the first layout pass, the menu list gets a
     * bottom margin equal to the footer's height, so its last items are not hidden behind the
     * footer; a 120 px footer gives a 120 px margin.
     */
    private void navigationViewAddFooter(NavigationView navigationView) {

        LayoutInflater inflater = LayoutInflater.from(navigationView.getContext());
        final View footer = inflater.inflate(R.layout.nav_footer_layout, navigationView, false);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        navigationView.addView(footer, layoutParams);

        footer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // keep the menu content above the footer
                        int footerHeight = footer.getHeight();
                        // This is the id of the menu list that Material's NavigationView builds
                        // internally. NavigationView is a FrameLayout, so the cast to FrameLayout
                        // params holds.
                        View content = navigationView.findViewById(com.google.android.material.R.id.design_navigation_view);
                        FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams)
                                content.getLayoutParams();
                        contentParams.setMargins(0, 0, 0, footerHeight);
                        content.setLayoutParams(contentParams);
                        // The listener removes itself, so the margin is set only once, from the
                        // first measured height.
                        footer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    /**
     * The button is visible only when a biometric authenticator exists and auto-login is off. It
     * is enabled only when an encrypted PIN is stored. The null check covers the time before the
     * main page is bound.
     */
    private void setSwitchFingerprintBtnVisibility() {

        if (mSwitchFingerprintBtn != null) {
            mSwitchFingerprintBtn.setVisibility(mBiometricAccessAuthenticator == null
                    || mSettings.isAutoLogin() ? View.GONE : View.VISIBLE);
            mSwitchFingerprintBtn.setEnabled(!TextUtils.isEmpty(mSettings.getEncryptedPin()));
        }
    }

    /**
     * The update item is visible exactly when mUpdateAvailable is true. This runs from
     * onPrepareOptionsMenu, so invalidateOptionsMenu also refreshes the drawer.
     */
    private void setUpdateMenuItemVisibility() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu navMenu = navigationView.getMenu();
        MenuItem updateNavItem = navMenu.findItem(R.id.action_update);
        updateNavItem.setVisible(mUpdateAvailable);
    }

    /**
     * Supports two layouts: one with a pager, whose adapter binds the pages when they are built,
     * and one where the main and log panes are both present and are bound at once. Any pane
     * missing from the layout is skipped.
     */
    private void setupContentLayouts() {

        mPager = findViewById(R.id.main_view_pager);
        if (mPager != null) {
            mPager.setAdapter(new KeyhanMainPagerAdapter(ClientActivity.this));
        } else {
            ConstraintLayout contentLayout = findViewById(R.id.main_content_layout);
            if (contentLayout != null) {
                setupMainContentViewLayout(contentLayout);
            }
            LinearLayout logLayout = findViewById(R.id.main_log_layout);
            if (logLayout != null) {
                setupLogsViewLayout(logLayout);
            }
        }
    }

    /**
     * The adapter must exist before setupContentLayouts, since setupLogsViewLayout attaches it to
     * the RecyclerView.
     */
    private void setupLogsAdapter() {

        mLogsAdapter = new LogsViewAdapter(ClientActivity.this, mVersionString);
        mLogsViewModel = new ViewModelProvider(ClientActivity.this).get(LogsViewModel.class);

        // The observer is bound to this activity's lifecycle, so updates arrive only while the
        // activity is started and stop once it is destroyed.
        mLogsViewModel.getRecentUiLogs().observe(ClientActivity.this, (List<LogsData> list) -> {
            if (list != null && mLogsAdapter != null) {
                int listSize = list.size();
                if (listSize > 0) {
                    // Each delivered list is appended to the entries the adapter already holds,
                    // not swapped in for them.
                    mLogsAdapter.appendLogs(list);
                    LogsData lastLog = list.get(listSize - 1);
                    // Only the last entry of the batch is checked. LOG_INFO_URGENT raises a toast.
                    if (lastLog.getLevel() == LogsType.LOG_INFO_URGENT) {
                        onShowSnackbar(lastLog.getDesc());
                    }
                    if (mLogsRecyclerView != null) {
                        // Scrolls to the newest entry: with 10 items in the adapter, this scrolls
                        // to position 9.
                        mLogsRecyclerView.scrollToPosition(mLogsAdapter.getItemCount() - 1);
                    }
                }
            }
        });
    }

    /**
     * With auto-login on, the PIN field is hidden and the hint is shown in its place.
     * mAutoLoginHint is bound in the same method as the two checked views, so it is set whenever
     * they are.
     */
    private void showPasswordEdit() {
        if (mPinEditTextContainer != null && mPinEditText != null) {
            if (mSettings.isAutoLogin()) {
                mAutoLoginHint.setVisibility(View.VISIBLE);
                mPinEditText.setVisibility(View.GONE);
                mPinEditTextContainer.setVisibility(View.GONE);
            } else {
                mAutoLoginHint.setVisibility(View.GONE);
                mPinEditText.setVisibility(View.VISIBLE);
                mPinEditTextContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opened on the first run of a fresh launch and from the help item in the drawer.
     */
    private void startTutorial() {
        Intent tutorial = new Intent(ClientActivity.this, TutorialActivity.class);
        startActivity(tutorial);
    }

    /**
     * Clears all three update fields. Resetting mWasUpdateAlerted lets a later update offer show
     * its dialog again, and invalidating the menu hides the drawer item.
     */
    @Override
    public void disableUpdateOption() {
        mUpdateAvailable = false;
        mUpdateUrl = "";
        mWasUpdateAlerted = false;
        this.invalidateOptionsMenu();
    }

    /**
     * Any state without its own case, AUTH_UNAUTHENTICATED among them, falls through to the
     * stopping hint.
     */
    int getStatusHintResource(int statusId) {

        switch (statusId) {
            case Authentication.AUTH_AUTHENTICATING:
                return R.string.connecting_hint;
            case Authentication.AUTH_RESOLVING:
                return R.string.resolving_hint;
            case Authentication.AUTH_AUTHENTICATED:
                return R.string.logged_in_hint;
            case Authentication.AUTH_PAUSED:
                return R.string.paused_hint;
            default:
                return R.string.stopping_hint;
        }
    }

    /**
     * Only the VPN consent result is handled here: RESULT_OK starts the service. onRequestVpnStart
     * also calls this directly when no consent screen is needed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == VPN_PREPARE_ACTIVITY_REQUEST) {
            if (resultCode == RESULT_OK) {
                mAuthentication.startKeyhanService();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Back closes an open drawer first; only with the drawer closed does the default back
        // behaviour run.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A cancelled prompt shows nothing and leaves the PIN form as it is.
     */
    @Override
    public void onBiometricAuthenticationCanceled() {
    }

    @Override
    public void onBiometricAuthenticationError(String error) {
        // The error text is not shown; the user always sees the same generic fingerprint failure
        // message.
        onShowSnackbar(getString(R.string.fingerprint_failed));
    }

    @Override
    public void onBiometricAuthenticationFailed() {
        //not used
    }

    /**
     * An empty PIN is ignored. Otherwise the PIN is stored and the connection starts exactly as it
     * does from the login button.
     */
    @Override
    public void onBiometricAuthenticationSucceed(String password) {
        if (!TextUtils.isEmpty(password)) {
            mPassword = password;
            startConnection(mPassword);
        }
    }

    /**
     * onPinChanged clears the forced flag on success. A dismissal while the flag is still set
     * therefore means the forced change did not happen, and the connection is stopped.
     */
    @Override
    public void onChangePasswordDismissed(int request) {
        if (request == REQ_FORCE_CHANGE_PIN && mSettings.isChangePinForced()) {
            mAuthentication.stopConnection();
        }
    }

    /**
     * When the client requires a PIN change, the dialog opens with the current PIN. Its outcome
     * returns through onRequestChangePassword, onPinChanged and onChangePasswordDismissed.
     */
    @Override
    public void onClientReady() {
        if (mSettings.isChangePinForced()) {
            ChangePinDialog.newInstance(mPassword, REQ_FORCE_CHANGE_PIN)
                    .show(getSupportFragmentManager(), "forcechangepassword");
        }
    }

    /**
     * Stores the URL and shows the drawer item on every report. The dialog, though, appears only
     * once until disableUpdateOption resets the flag, and its positive button calls
     * downloadUpdate.
     */
    @Override
    public void onClientUpdateAvailable(String updateUrl) {
        if (!TextUtils.isEmpty(updateUrl)) { //should not be null nor empty
            mUpdateUrl = updateUrl;
            mUpdateAvailable = true;
            this.invalidateOptionsMenu();
            if (!mWasUpdateAlerted) {
                mWasUpdateAlerted = true;
                ConfirmationDialog.create(
                        ClientActivity.this,
                        R.string.update_available_title,
                        R.string.update_available,
                        R.string.download,
                        R.string.remind_later,
                        (DialogInterface dialogInterface, int i) -> downloadUpdate()
                );
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);
        setTitle(R.string.app_name);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Restores the alert flag so a recreated activity does not show the update dialog again.
        if (savedInstanceState != null) {
            mWasUpdateAlerted = savedInstanceState.getBoolean(INSTANCE_STATE_WAS_UPDATE_ALERTED);
        }
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );

        // Set after the toggle is built, so this is the listener the toolbar actually uses. It
        // hides the keyboard before opening or closing the drawer.
        toolbar.setNavigationOnClickListener(view -> {
            hideSoftKeyboard();
            if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });

        mDrawerLayout.addDrawerListener(
                new DrawerLayout.DrawerListener() {

                    // Arms the keyboard hide. A drag hides the keyboard at most once, and a settle
                    // that starts while the drawer is not visible arms it again.
                    private boolean mShouldTryClosingSoftKey = true;

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {
                        if (newState == DrawerLayout.STATE_SETTLING) {
                            mShouldTryClosingSoftKey = !mDrawerLayout.isDrawerVisible(GravityCompat.START);
                        } else if (newState == DrawerLayout.STATE_DRAGGING && mShouldTryClosingSoftKey) {
                            hideSoftKeyboard();
                            mShouldTryClosingSoftKey = false;
                        }
                    }
                }
        );

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // keep the menu icons in their own colors
        navigationView.setItemIconTintList(null);
        // Added before the version text is set below, since the version view is looked up after
        // the footer exists.
        navigationViewAddFooter(navigationView);

        Button exitBtn = findViewById(R.id.force_exit_btn);
        exitBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Exit stops any connection before finishing, so leaving the app this way
                        // does not keep the session up.
                        if (mAuthentication != null) {
                            mAuthentication.stopConnection();
                        }
                        finish();
                    }
                }
        );

        // If the package lookup fails, "unknown" is formatted into the version string instead.
        try {
            mVersionString = getPackageManager().
                    getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mVersionString = "unknown";
        }
        mVersionString = getString(R.string.app_full_version, mVersionString);
        TextView appVerTextView = findViewById(R.id.app_version_text_view);
        appVerTextView.setText(mVersionString);

        // Built with the saved state so the connection state carries over. It must exist before
        // setupContentLayouts, because binding the main page calls getAuthenticationState.
        mAuthentication = new Authentication(this, savedInstanceState);

        try {
            // A failure while building the authenticator is treated as having no biometric
            // support.
            mBiometricAccessAuthenticator = new BiometricAccessAuthenticator(this);
        } catch (RuntimeException re) {
            mBiometricAccessAuthenticator = null;
        }

        // Creates the log directory if it is missing; the result of mkdirs is not checked.
        File logPath = SettingsDataManager.getLogFilePath(this);
        if (!logPath.exists()) {
            logPath.mkdirs();
        }

        // The adapter must be created before the layouts are bound; see setupLogsAdapter.
        setupLogsAdapter();
        setupContentLayouts();

        // The tutorial opens on a first run only for a fresh launch, never when the activity is
        // recreated.
        if (savedInstanceState == null) {
            if (mSettings.isFirstRun()) {
                startTutorial();
            }
        }
    }

    /**
     * The chosen method comes back through onSelectMfaMethodClick.
     */
    @Override
    public void onMfaLoginType(int type) {
        SelectMfaMethodDialog.newInstance(type)
                .show(getSupportFragmentManager(), "selectMfaType");
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Only the pager layout needs a page switch; the two-pane layout already shows the logs.
        if (id == R.id.action_logs) {
            if (mPager != null) {
                mPager.setCurrentItem(KeyhanMainPagerAdapter.PAGE_LOG_CONTENT);
            }
        } else if (id == R.id.action_settings) {
            Intent i = new Intent(ClientActivity.this, SettingsActivity.class);
            // The current PIN is passed along as well.
            i.putExtra(SettingsActivity.APP_IS_AUTHENTICATED,
                    mAuthentication.getAuthenticationState() == Authentication.AUTH_AUTHENTICATED);
            // The two flags are both false in the intermediate states: AUTH_PAUSED or
            // AUTH_RESOLVING sends false for authenticated and false for disconnected.
            i.putExtra(SettingsActivity.APP_IS_DISCONNECTED,
                    mAuthentication.getAuthenticationState() == Authentication.AUTH_UNAUTHENTICATED);
            i.putExtra(SettingsActivity.APP_AUTHENTICATION_PASSWORD, mPassword);
            startActivity(i);
        } else if (id == R.id.action_update) {
            downloadUpdate();
        } else if (id == R.id.action_help) {
            startTutorial();
        } else if (id == R.id.action_about) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            // The layout is inflated with no parent, because the dialog supplies its own
            // container.
            View dialogLayout = getLayoutInflater().inflate(R.layout.about_layout, null);
            TextView aboutAppVersion = dialogLayout.findViewById(R.id.about_app_full_version);
            aboutAppVersion.setText(mVersionString);
            TextView aboutCopyright = dialogLayout.findViewById(R.id.about_copyright);
            aboutCopyright.setText(getString(R.string.about_copyright, BuildConfig.YEAR_BUILT));
            Dialog dialog = dialogBuilder.setView(dialogLayout).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
        // The drawer closes after any item, and returning true marks the item as handled.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // The clear action is consumed even when there is no adapter, and then nothing is cleared.
        if (id == R.id.action_logs_clear_all) {
            if (mLogsAdapter != null) {
                clearUiLogs();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty OTP entry is still forwarded and the connection is then stopped; a non-empty one is
     * only forwarded.
     */
    @Override
    public void onOtpDialogPositiveClick(int requestCode, String msgBody) {
        if (requestCode == REQ_GET_OTP_MESSAGE) {
            if(msgBody.isEmpty()) {
                mAuthentication.setOtpValue(msgBody);
                mAuthentication.stopConnection();
            } else {
                mAuthentication.setOtpValue(msgBody);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, which calls onStart on the same object.
        mAuthentication.onStop();
    }

    /**
     * A result of 0 means the change succeeded. The temporary PIN then becomes the current one,
     * and the forced flag is cleared so that onChangePasswordDismissed will not stop the
     * connection. Any other result stops the connection.
     */
    @Override
    public void onPinChanged(int result) {

        if (result == 0) {
            mPassword = mTmpPassword;
            mTmpPassword = "";

            //whatever the previous pin state is if a pin is changed by user
            //we should erase it and not use fingerprint as long as it is not
            //saved again.
            mSettings.setEncryptedPin("");
            // Clearing the stored PIN also disables the fingerprint button the next time its state
            // is refreshed.
            mSettings.setChangePinForced(false);
        } else {
            mAuthentication.stopConnection();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // In the pager layout, the clear-logs item is visible only on the log page; in the
        // two-pane layout it keeps the visibility set in the menu resource.
        getMenuInflater().inflate(R.menu.log_menu, menu);
        if (mPager != null) {
            menu.findItem(R.id.action_logs_clear_all).setVisible(mPager.getCurrentItem() == KeyhanMainPagerAdapter.PAGE_LOG_CONTENT);
        }
        // The drawer's update item is refreshed on the same invalidation.
        setUpdateMenuItemVisibility();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onReadOtp(String title, String msgBody, int otpLen) {
        // The dialog is tagged with REQ_GET_OTP_MESSAGE, the only code that
        // onOtpDialogPositiveClick acts on.
        OtpReceiverDialog.newInstance(REQ_GET_OTP_MESSAGE, title, msgBody, otpLen)
                .show(getSupportFragmentManager(), "otpreceived");
    }

    @Override
    public void onRequestChangePassword(int request, String newPass) {

        // The new PIN is kept in mTmpPassword until onPinChanged reports the result.
        if (request == REQ_FORCE_CHANGE_PIN) {
            mTmpPassword = newPass;
            mAuthentication.changePin(mPassword, newPass);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        if (requestCode == APP_REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION) {

            // A grant calls downloadUpdate again, which now passes the permission check. A denial,
            // or an empty result from a cancelled request, does nothing.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                downloadUpdate();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onRequestVpnStart() {
        // prepare returns null when consent was already given. That case is handled exactly like a
        // user approval, by calling onActivityResult directly with RESULT_OK.
        Intent prepareVpnIntent = VpnService.prepare(this);
        if (prepareVpnIntent != null) {
            startActivityForResult(prepareVpnIntent, VPN_PREPARE_ACTIVITY_REQUEST);
        } else {

            onActivityResult(
                    VPN_PREPARE_ACTIVITY_REQUEST,
                    RESULT_OK, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAuthentication.onStart();
        // Refreshed here because auto-login or the stored PIN may have changed in settings.
        setSwitchFingerprintBtnVisibility();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Authentication's state and the alert flag are both written before super saves the view
        // state.
        mAuthentication.onSaveInstanceState(outState);
        outState.putBoolean(INSTANCE_STATE_WAS_UPDATE_ALERTED, mWasUpdateAlerted);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSelectMfaMethodClick(int selectId) {
        mAuthentication.selectAuthenticationMethod(selectId);
    }

    @Override
    public void onShowRegistrationCode(String qrCodeString) {
        QrCodeDialog.newInstance(qrCodeString).
                show(getSupportFragmentManager(), "registerWithQrCode");
    }

    @Override
    public void onShowSnackbar(String message) {
        if (mToast != null) {
            mToast.cancel();
        }
        // The message is parsed as HTML before display. The previous toast is cancelled even when
        // the new one is not shown, as happens without a pager or when the log page is in front.
        Spanned msg = Utils.fromHtml(message);
        if (mPager != null) {
            if (mPager.getCurrentItem() == KeyhanMainPagerAdapter.PAGE_MAIN_CONTENT) { //toast should only be shown when on home page
                mToast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                mToast.show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The toggle listener and the page listener are added here and removed in onStop, so
        // repeated starts do not stack them up.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        if (mPager != null) {
            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    String title;
                    switch (position) {
                        case KeyhanMainPagerAdapter.PAGE_MAIN_CONTENT:
                            title = getString(R.string.app_name);
                            break;
                        case KeyhanMainPagerAdapter.PAGE_LOG_CONTENT:
                            title = getString(R.string.action_logs);
                            break;
                        default:
                            title = "";
                            break;
                    }
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setTitle(title);
                    }
                    // Invalidating the menu makes the clear-logs item follow the page that is now
                    // selected.
                    invalidateOptionsMenu();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mDrawerLayout.removeDrawerListener(mDrawerToggle);
        if (mPager != null) {
            // This removes every page change listener, not only the one added in onStart.
            mPager.clearOnPageChangeListeners();
        }
    }

    @Override
    public void onUpdateLoginUi(int state) {

        // Uses the views bound in setupMainContentViewLayout, which stay null until page 0 is
        // built. Unauthenticated shows the PIN form; authenticating, resolving and paused show
        // progress; authenticated and stopping show the status without progress.
        switch (state) {
            case Authentication.AUTH_UNAUTHENTICATED:
                mPasswordLayout.setVisibility(View.VISIBLE);
                mLogoutLayout.setVisibility(View.INVISIBLE);
                mConnectionProgress.setVisibility(View.INVISIBLE);
                // Besides the PIN form, this refreshes whether the fingerprint button is enabled
                // and whether the PIN field or the auto-login hint is shown.
                mSwitchFingerprintBtn.setEnabled(!TextUtils.isEmpty(mSettings.getEncryptedPin()));
                mInfoFrame.setVisibility(View.GONE);
                showPasswordEdit();
                break;
            case Authentication.AUTH_AUTHENTICATING:
                // fall through
            case Authentication.AUTH_RESOLVING:
                // fall through
            case Authentication.AUTH_PAUSED:
                mPasswordLayout.setVisibility(View.INVISIBLE);
                mLogoutLayout.setVisibility(View.VISIBLE);
                mConnectionProgress.setVisibility(View.VISIBLE);
                mInfoFrame.setVisibility(View.VISIBLE);
                break;
            case Authentication.AUTH_AUTHENTICATED:
                // fall through
            case Authentication.AUTH_STOPPING:
                mPasswordLayout.setVisibility(View.INVISIBLE);
                mLogoutLayout.setVisibility(View.VISIBLE);
                mConnectionProgress.setVisibility(View.INVISIBLE);
                mInfoFrame.setVisibility(View.VISIBLE);
                break;
        }

        // Logout is disabled only while stopping.
        mLogoutBtn.setEnabled(state != Authentication.AUTH_STOPPING);
        mLogoutStatusHint.setText(getStatusHintResource(state));
        // The state constant doubles as the image level, so the drawable's levels have to match
        // the state values.
        mStatusImage.setImageLevel(state);
    }

    @Override
    public void onUpdateUiInfo(String userId, String serverAddress) {
        String unknown = getString(R.string.unknown);
        // An empty or null value is shown as the localized unknown text.
        mInfoId.setText(TextUtils.isEmpty(userId) ? unknown : userId);
        mInfoServer.setText(TextUtils.isEmpty(serverAddress) ? unknown : serverAddress);
    }

    /**
     * Reached either from the pager adapter or from the two-pane setup; it needs mLogsAdapter to
     * exist already.
     */
    public void setupLogsViewLayout(View contentView) {

        mLogsRecyclerView = contentView.findViewById(R.id.logs_view);
        mLogsRecyclerView.setLayoutManager(new LinearLayoutManager(ClientActivity.this));
        mLogsRecyclerView.setAdapter(mLogsAdapter);
    }

    /**
     * Binds every main-page field and its listeners, then ends with onUpdateLoginUi, so the page
     * matches the current connection state as soon as it appears.
     */
    public void setupMainContentViewLayout(View contentView) {

        mPinEditTextContainer = contentView.findViewById(R.id.usf_password_container);
        mPinEditText = contentView.findViewById(R.id.usf_password);
        mAutoLoginHint = contentView.findViewById(R.id.auto_login_hint);
        mLogoutStatusHint = contentView.findViewById(R.id.logout_status_hint);
        mPasswordLayout = contentView.findViewById(R.id.password_container);
        mLogoutLayout = contentView.findViewById(R.id.logout_container);
        mConnectionProgress = contentView.findViewById(R.id.connect_progress_bar);
        mStatusImage = contentView.findViewById(R.id.main_status_image);
        mInfoId = contentView.findViewById(R.id.info_user_id_value);
        mInfoServer = contentView.findViewById(R.id.info_server_address_value);
        mInfoFrame = contentView.findViewById(R.id.info_frame);
        showPasswordEdit();

        mPinEditText.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Losing focus hides the keyboard; the editor action and the login button
                        // both rely on this by clearing focus.
                        if (!hasFocus) {
                            InputMethodManager imm = (InputMethodManager)
                                    v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }
                        }
                    }
                }
        );

        mPinEditText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Any edit clears a shown error, such as the empty-PIN message.
                        mPinEditTextContainer.setError(null);
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                }
        );

        mPinEditText.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            mPinEditText.clearFocus();
                        }
                        // Returning false lets the default handling of the action go on after
                        // focus is cleared.
                        return false;
                    }
                }
        );

        Button loginBtn = contentView.findViewById(R.id.login_button);
        loginBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mPinEditText.clearFocus();

                        String pin = Utils.getEditboxString(mPinEditText.getText());
                        // An empty PIN is rejected with an error only when auto-login is off; with
                        // auto-login on, an empty PIN goes on to startConnection.
                        if (TextUtils.isEmpty(pin) & !mSettings.isAutoLogin()) {
                            mPinEditTextContainer.setError(getString(R.string.pin_empty_error));
                        } else {
                            mPassword = pin;
                            startConnection(mPassword);
                        }
                    }
                }
        );

        mSwitchFingerprintBtn = contentView.findViewById(R.id.fingerprint_toggle_button);
        setSwitchFingerprintBtnVisibility();
        mSwitchFingerprintBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mBiometricAccessAuthenticator != null) {
                            // A false return means the prompt could not start. A successful prompt
                            // delivers its PIN through onBiometricAuthenticationSucceed instead of
                            // returning it here.
                            if (!mBiometricAccessAuthenticator.authenticate(mSettings.getEncryptedPin())) {
                                onShowSnackbar(getString(R.string.fingerprint_failed));
                            }
                        }
                    }
                }
        );

        mLogoutBtn = contentView.findViewById(R.id.logout_button);
        mLogoutBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAuthentication.stopConnection();
                    }
                }
        );

        // Brings the newly bound views in line with the state Authentication already holds, for
        // example after a recreation mid-connection.
        onUpdateLoginUi(mAuthentication.getAuthenticationState());
    }

    /**
     * Without a network, this only offers a dialog that opens the network settings. Otherwise it
     * clears the UI logs and the PIN field, then hands the PIN to Authentication. It uses
     * mPinEditText, so the main page must already be bound.
     */
    public void startConnection(String password) {

        if (!NetworkManager.isNetworkAvailable(ClientActivity.this)) {
            ConfirmationDialog.create(
                    ClientActivity.this,
                    R.string.start_network_unavailable_error_title,
                    R.string.start_network_unavailable_error,
                    R.string.open_settings,
                    R.string.close,
                    (DialogInterface dialogInterface, int i) -> NetworkManager.openSettings(
                            ClientActivity.this
                    )
            );
            return;
        }

        clearUiLogs();
        mPinEditText.setText("");
        mAuthentication.startConnection(password);
    }
}
