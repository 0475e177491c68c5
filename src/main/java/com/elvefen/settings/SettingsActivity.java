/*
 * Builds a tree of settings screens, groups and items in onCreate, hands it to SettingsFragment,
 * and keeps the items' summaries and states in step with the values saved through
 * SettingsDataManager. A tap on an item opens a dialog, a sub-screen fragment or a system file
 * picker. The answer comes back through one of the listener callbacks this activity implements,
 * keyed by a request code. The callback saves the value and updates the matching item, which it
 * finds by its string id. Loading a credentials file replaces the saved zones, clears any
 * fingerprint setup and clears the DNS address. Fingerprint setup runs in order: switch tap, PIN
 * check, biometric activation, then an asynchronous result.
 */
package com.elvefen.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.elvefen.Authentication;
import com.elvefen.BuildConfig;
import com.elvefen.ClientActivity;
import com.elvefen.R;
import com.elvefen.biometric.BiometricAccessManager;
import com.elvefen.common.LocaleHelper;
import com.elvefen.common.Route;
import com.elvefen.common.RoutesContainer;
import com.elvefen.common.ServerConfigurationAddress;
import com.elvefen.common.ServerConfigurationZone;
import com.elvefen.common.Utils;
import com.elvefen.dialogs.ChangePinDialog;
import com.elvefen.dialogs.ConfirmationDialog;
import com.elvefen.dialogs.LanguageDialog;
import com.elvefen.dialogs.NumberDialog;
import com.elvefen.dialogs.StringDialog;
import com.elvefen.dialogs.VerifyPinDialog;
import com.elvefen.settingslibrary.SettingsCommentItem;
import com.elvefen.settingslibrary.SettingsFragment;
import com.elvefen.settingslibrary.SettingsGroup;
import com.elvefen.settingslibrary.SettingsItem;
import com.elvefen.settingslibrary.SettingsScreenHeaderItem;
import com.elvefen.settingslibrary.SettingsSwitchItem;
import com.elvefen.settingslibrary.SettingsTextItem;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the listener for every dialog and fragment it opens, so each result arrives here with
 * the request code given when the dialog was created.
 */
public class SettingsActivity extends AppCompatActivity implements SettingsFragment.OnSettingsRequestListener, NumberDialog.OnNumberDialogClickListener, StringDialog.OnStringDialogClickListener, ServerConfigurationFragment.OnZonesStoreRestore, RoutesConfigurationFragment.OnRoutesChangedListener, AllowedAppFragment.OnAllowedAppsChangedListener, ChangePinDialog.OnChangePasswordListener, Authentication.OnKeyhanAuthenticationRequestListener, VerifyPinDialog.OnPinVerifiedListener, LanguageDialog.OnLanguageDialogClickListener, BiometricAccessManager.OnBiometricAccessManagerListener {
	static {
		/* Enabling backward compatibility for vector drawables */
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/* Package constants */
	public static final String APP_AUTHENTICATION_PASSWORD = "APP_AUTHENTICATION_PASSWORD";
	/**
	 * These keys are read from both the starting Intent and the saved-state Bundle in onCreate,
	 * and written back in onSaveInstanceState.
	 */
	public static final String APP_IS_AUTHENTICATED = "APP_IS_AUTHENTICATED";
	public static final String APP_IS_DISCONNECTED = "APP_IS_DISCONNECTED";

	/* Local constants */
	private final int REQ_CREDENTIALS_FILE_OPEN = 401;
	/**
	 * Request codes 401 and 402 go to startActivityForResult for the file pickers, and
	 * onActivityResult handles only these two.
	 */
	private final int REQ_CONFIG_FILE_OPEN = 402;
	/**
	 * Dialog request codes 1 to 6 are passed to each dialog's newInstance and checked in the
	 * matching callback, so each value must stay distinct.
	 */
	private final int REQ_LOG_SIZE = 1;
	private final int REQ_UDP_PORT = 2;
	private final int REQ_DNS_ADDR = 3;
	private final int REQ_FINGERPRINT_VERIFY_PIN = 4;
	private final int REQ_LANGUAGE = 5;
	private final int REQ_CHANGE_PIN = 6;
	/**
	 * Name of the single zone that replaces every saved zone when a .pfx or .p12 file is loaded.
	 */
	private final String PKI_DEFAULT_ZONE_NAME = "PKI";

	/* Local attributes */
	private SettingsDataManager mDataManager;
	/**
	 * Root of the settings tree, built by setupSettings; items are later looked up in it with
	 * findSettingsItemById using ids such as "UDP" or "Fingerprint".
	 */
	private SettingsScreenHeaderItem mSettings;
	/**
	 * Text form of the client port. OnSettingsReady, loadUsfFile and the UDP-port dialog callback
	 * set it, and handleServerSettings parses it back with Integer.parseInt.
	 */
	private String mDefaultPort = "";
	/**
	 * These defaults hold only until onCreate overwrites them from the Intent extras or the saved
	 * state.
	 */
	private boolean mIsAuthenticated = false;
	private boolean mIsDisconnected = true;
	/**
	 * Current PIN. It is null if the Intent lacks the extra, and TextUtils.isEmpty treats null as
	 * empty when deciding whether to show the PIN and fingerprint items.
	 */
	private String mPassword = "";
	/**
	 * Holds the requested new PIN between onRequestChangePassword and onPinChanged; it becomes
	 * mPassword only when the change reports result 0.
	 */
	private String mTmpPassword = "";
	/**
	 * True from a verified PIN in onPinVerified until onBiometricAccessActivationResult arrives;
	 * while true, a tap on the fingerprint switch forces it off.
	 */
	private boolean mEnablingFingerprint = false;
	/**
	 * Created in onCreate; onResume and onPause call its onStart and onStop only when
	 * mIsAuthenticated is set.
	 */
	private Authentication mAuthentication;
	/**
	 * Built at field initialisation with this activity as its listener, so activation results come
	 * back in onBiometricAccessActivationResult.
	 */
	private BiometricAccessManager mBiometricAccessManager = new BiometricAccessManager(this);

	/* Private methods */
	private SettingsGroup createAccessGroup() {
		// Access group: connection port, server zones, routes, a DNS sub-screen and config import.
		// The third constructor argument is the id later used to find the item.
		SettingsGroup group = new SettingsGroup(getString(R.string.pref_title_access_setting));

		SettingsTextItem connection = new SettingsTextItem(getString(R.string.pref_connection), null, "UDP", mIsDisconnected);
		connection.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
			@Override
			public void OnSettingsClick(View v, SettingsItem settings) {
				// Opens a port NumberDialog; the chosen value comes back in
				// onNumberDialogPositiveClick as REQ_UDP_PORT.
				handleConnectionSettings();
			}
		});
		group.addItem(connection);

		SettingsTextItem servers = new SettingsTextItem(getString(R.string.pref_server), getString(R.string.pref_server_summary), "Zones", mIsDisconnected);
		servers.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
			@Override
			public void OnSettingsClick(View v, SettingsItem settings) {
				handleServerSettings();
			}
		});
		group.addItem(servers);

		SettingsTextItem routes = new SettingsTextItem(getString(R.string.pref_routes), getString(R.string.pref_routes_summary), "Routes", mIsDisconnected);
		routes.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
			@Override
			public void OnSettingsClick(View v, SettingsItem settings) {
				handleRoutesSettings();
			}
		});
		group.addItem(routes);

		SettingsScreenHeaderItem dnsSettings = new SettingsScreenHeaderItem(getString(R.string.pref_dns), getString(R.string.pref_dns_summary), "Dns", mIsDisconnected);
		dnsSettings.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
			@Override
			public void OnSettingsClick(View v, SettingsItem settings) {
				// Opens a SettingsFragment for this header's id, which shows the nested group
				// attached below.
				handleSubSettings(settings.getId());
			}
		});
		// The DNS items live in their own group under this header, so they appear only on the DNS
		// sub-screen.
		dnsSettings.addGroup(createDNSSettings());
		group.addItem(dnsSettings);

		// This item is built without an id, so no code finds or updates it later.
		SettingsTextItem importConfig = new SettingsTextItem(getString(R.string.pref_import_config), getString(R.string.pref_import_config_summary), mIsDisconnected);
		importConfig.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
			@Override
			public void OnSettingsClick(View v, SettingsItem settings) {
				// The picked file comes back in onActivityResult, which passes it to
				// loadConfigFile.
				handleFileSelect(REQ_CONFIG_FILE_OPEN);
			}
		});
		group.addItem(importConfig);

		return group;
	}

	private SettingsGroup createAdvancedGroup() {
		SettingsGroup group = new SettingsGroup(getString(R.string.pref_title_advanced_setting));

		// The allowed-apps choice is saved through onAllowedAppsChanged when AllowedAppFragment
		// reports back.
		SettingsTextItem allowedApps = new SettingsTextItem(getString(R.string.pref_allowed_apps), getString(R.string.pref_allowed_apps_summary), "Apps", mIsDisconnected);
		allowedApps.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
			@Override
			public void OnSettingsClick(View v, SettingsItem settings) {
				handleAllowedApplicationSettings();
			}
		});
		group.addItem(allowedApps);

		return group;
	}

	private SettingsGroup createClientSettingsGroup() {
		// Client group: credentials file, log sub-screen, reconnect and network switches, plus
		// optional always-on, change-PIN and fingerprint items.
		SettingsGroup group = new SettingsGroup(getString(R.string.pref_title_client_setting));

		SettingsTextItem credentials = new SettingsTextItem(getString(R.string.pref_access_credentials), null, "Access_Credentials", mIsDisconnected);
		credentials.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
			@Override
			public void OnSettingsClick(View v, SettingsItem settings) {
				// The picked credentials file comes back in onActivityResult, which runs
				// loadCredentialsFile on it.
				handleFileSelect(REQ_CREDENTIALS_FILE_OPEN);
			}
		});
		group.addItem(credentials);

		SettingsScreenHeaderItem logSettings = new SettingsScreenHeaderItem(getString(R.string.pref_log), null, "Log");
		logSettings.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
			@Override
			public void OnSettingsClick(View v, SettingsItem settings) {
				handleSubSettings(settings.getId());
			}
		});
		logSettings.addGroup(createLogSettings());
		group.addItem(logSettings);

		// The switch starts from the stored flag, and the click handler saves whatever state the
		// switch holds when clicked.
		SettingsSwitchItem reconnect = new SettingsSwitchItem(getString(R.string.pref_auto_reconnect), getString(R.string.pref_auto_reconnect_summary), mDataManager.isReconnectAllowed(), "Do_recon", mIsDisconnected);
		reconnect.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
			@Override
			public void OnSettingsClick(View v, SettingsItem settings) {
				mDataManager.setReconnectAllowed(((SettingsSwitchItem) settings).getState());
			}
		});
		group.addItem(reconnect);

		SettingsSwitchItem networkAware = new SettingsSwitchItem(getString(R.string.pref_network_aware), getString(R.string.pref_network_aware_summary), mDataManager.isNetworkAware(), "Do_net_aware", mIsDisconnected);
		networkAware.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
			@Override
			public void OnSettingsClick(View v, SettingsItem settings) {
				mDataManager.setNetworkAware(((SettingsSwitchItem) settings).getState());
			}
		});
		group.addItem(networkAware);

		// Shown only when auto-login is on. It opens the system VPN settings with request code 0,
		// which onActivityResult ignores.
		if (mDataManager.isAutoLogin()) {
			SettingsTextItem alwaysOn = new SettingsTextItem(getString(R.string.pref_always_on), getString(R.string.pref_always_on_summary));
			alwaysOn.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
				@Override
				public void OnSettingsClick(View v, SettingsItem settings) {
					startActivityForResult(new Intent(Settings.ACTION_VPN_SETTINGS), 0);
				}
			});
			group.addItem(alwaysOn);
		}
		// Offered only to an authenticated user with a non-empty PIN and without auto-login.
		if (mIsAuthenticated && !TextUtils.isEmpty(mPassword) && !mDataManager.isAutoLogin()) {
			SettingsTextItem pin = new SettingsTextItem(getString(R.string.pref_change_pin), getString(R.string.pref_change_pin_summary));
			pin.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
				@Override
				public void OnSettingsClick(View v, SettingsItem settings) {
					handleChangePin();
				}
			});
			group.addItem(pin);
		}

		// Same conditions as change PIN, plus biometric hardware being available. The switch
		// starts on when an encrypted PIN is stored.
		if (mIsAuthenticated && !TextUtils.isEmpty(mPassword) && !mDataManager.isAutoLogin() && BiometricAccessManager.isBiometricAvailable(this)) {
			SettingsSwitchItem fingerprintSwitch = new SettingsSwitchItem(getString(R.string.pref_fingerprint), getString(R.string.pref_fingerprint_summary), !TextUtils.isEmpty(mDataManager.getEncryptedPin()), "Fingerprint");
			fingerprintSwitch.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
				@Override
				public void OnSettingsClick(View v, SettingsItem settings) {
					// handleFingerprintSettings reads the switch state after the tap to decide
					// whether to start enabling.
					handleFingerprintSettings();
				}
			});
			group.addItem(fingerprintSwitch);
		}

		return group;
	}

	private SettingsGroup createDNSSettings() {
		SettingsGroup group = new SettingsGroup();

		// Builds the DNS sub-screen with an enable switch and an address item.
		SettingsSwitchItem useDns = new SettingsSwitchItem(getString(R.string.pref_enable), mDataManager.isDnsEnable(), "Use_Dns");
		useDns.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
			@Override
			public void OnSettingsClick(View v, SettingsItem settings) {
				mDataManager.setDnsEnable(((SettingsSwitchItem) settings).getState());
			}
		});
		group.addItem(useDns);

		SettingsTextItem dnsAddress = new SettingsTextItem(getString(R.string.pref_dns_address), "", "Dns_Addr");
		// Links the address item to the enable switch.
		dnsAddress.setDependantSwitch(useDns);
		dnsAddress.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
			@Override
			public void OnSettingsClick(View v, SettingsItem settings) {
				// Opens the dialog pre-filled with the saved DNS value and checked against the
				// server-IP regex; the result arrives in onStringDialogPositiveClick as
				// REQ_DNS_ADDR.
				StringDialog dialog = StringDialog.newInstance(getString(R.string.pref_dns_dialog_title), "", REQ_DNS_ADDR, mDataManager.getDns(), Utils.getServerIpValidationRegex(), getString(R.string.invalid_ip_address));
				dialog.show(getSupportFragmentManager(), "dnsaddr");
			}
		});
		group.addItem(dnsAddress);

		return group;
	}

	private SettingsGroup createLogSettings() {
		// Builds the log sub-screen with an enable switch, a size item and a viewer, the last two
		// linked to the switch.
		SettingsGroup group = new SettingsGroup();

		SettingsSwitchItem enable = new SettingsSwitchItem(getString(R.string.pref_enable), null, mDataManager.isLogEnable(), "Do_log", mIsDisconnected);
		enable.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
			@Override
			public void OnSettingsClick(View v, SettingsItem settings) {
				SettingsSwitchItem switchItem = (SettingsSwitchItem) settings;
				mDataManager.setLogEnabled(switchItem.getState());
				// When logging is on, the summary names the log file; when it is off, the summary
				// is blanked.
				if (switchItem.getState()) {
					switchItem.setSummary(String.format(Locale.ENGLISH, getString(R.string.pref_auto_log_summary), SettingsDataManager.LOG_FILE_NAME));
				} else {
					switchItem.setSummary("");
				}
			}
		});
		group.addItem(enable);

		SettingsTextItem size = new SettingsTextItem(getString(R.string.pref_log_size), "", "Log_size", mIsDisconnected);
		size.setDependantSwitch(enable);
		size.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
			@Override
			public void OnSettingsClick(View v, SettingsItem settings) {
				int logSize = mDataManager.getLogSize();
				// The current log size pre-fills the dialog; the answer comes back in
				// onNumberDialogPositiveClick as REQ_LOG_SIZE.
				NumberDialog dialog = NumberDialog.newInstance(getString(R.string.pref_log_size_dialog_title), getString(R.string.pref_log_size_dialog_hint), REQ_LOG_SIZE, logSize, false);
				dialog.show(getSupportFragmentManager(), "logsize");
			}
		});
		group.addItem(size);

		SettingsTextItem viewLog = new SettingsTextItem(getString(R.string.pref_view_log), null);
		viewLog.setDependantSwitch(enable);
		viewLog.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
			@Override
			public void OnSettingsClick(View v, SettingsItem settings) {
				handleViewLogs();
			}
		});
		group.addItem(viewLog);

		return group;
	}

	private SettingsGroup createOtherSettingsGroup() {
		// Built only when more than one language is supported, as setupSettings checks.
		SettingsGroup group = new SettingsGroup(getString(R.string.pref_title_other_settings));

		Locale defaultLocale = new Locale("en");
		// The summary starts as the English name of "en"; OnSettingsReady then replaces it with
		// the saved language's own name.
		SettingsTextItem language = new SettingsTextItem(getString(R.string.pref_language), defaultLocale.getDisplayLanguage(Locale.ENGLISH), "Lang");
		language.setOnSettingsClickListener(new SettingsItem.OnSettingsClickListener() {
			@Override
			public void OnSettingsClick(View v, SettingsItem settings) {
				// Lists BuildConfig.SUPPORTED_LANGUAGES with the saved language preselected; the
				// choice arrives in onLanguageSelected as REQ_LANGUAGE.
				LanguageDialog dialog = LanguageDialog.newInstance(getString(R.string.language_dialog_title), BuildConfig.SUPPORTED_LANGUAGES, mDataManager.getLanguage(), REQ_LANGUAGE);
				dialog.show(getSupportFragmentManager(), "language_dialog");
			}
		});
		group.addItem(language);

		return group;
	}

	/**
	 * Gets the file name from the given URI.
	 *
	 * @param uri URI from which to retrieve the file name.
	 * @return File name, or "unknown" if it could not be retrieved, or null if the URI scheme is not "content".
	 */
	private String getFileName(Uri uri) {
		// The "unknown" string stays the result when the query returns no cursor or no rows.
		String result = getString(R.string.pref_unknown);
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// DISPLAY_NAME is the name shown to the user, such as "client.usf", and its
					// extension drives loadCredentialsFile.
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
				// Closed only on the non-null path, after the first row has been read.
				cursor.close();
			}
			return result;
		}
		return null;
	}

	private void handleAllowedApplicationSettings() {
		// Passes the saved all-apps flag and the app list to the fragment.
		replaceSettingsFragment(AllowedAppFragment.newInstance(mDataManager.isAllApplicationsAllowed(), mDataManager.getAllowedApplications()));
	}

	private void handleConnectionSettings() {
		// The dialog limits input to ServerConfigurationAddress.MIN_ALLOWED_PORT through
		// MAX_ALLOWED_PORT.
		NumberDialog dialog = NumberDialog.newInstance(getString(R.string.pref_connection_dialog_title), getString(R.string.pref_connection_dialog_hint), REQ_UDP_PORT, mDataManager.getDefaultClientPort(), false, ServerConfigurationAddress.MIN_ALLOWED_PORT, ServerConfigurationAddress.MAX_ALLOWED_PORT);
		dialog.show(getSupportFragmentManager(), "udpport");
	}

	private void handleFileSelect(int requestCode) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		// Any MIME type is accepted here; loadCredentialsFile and ConfigurationFileReader do the
		// file checks later.
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"*/*"});
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

		// The request code picks the chooser title. Any other code starts nothing.
		if (requestCode == REQ_CREDENTIALS_FILE_OPEN) {
			startActivityForResult(Intent.createChooser(intent, getString(R.string.pref_access_credentials_dialog_title)), requestCode);
		} else if (requestCode == REQ_CONFIG_FILE_OPEN) {
			startActivityForResult(Intent.createChooser(intent, getString(R.string.pref_import_config_dialog_title)), requestCode);
		}
	}

	private void handleFingerprintSettings() {
		// The stored encrypted PIN and biometric access are cleared on every tap, so turning the
		// switch off needs nothing more.
		mDataManager.setEncryptedPin("");
		mBiometricAccessManager.deactivateBiometricAccess();
		SettingsSwitchItem fingerprint = (SettingsSwitchItem) mSettings.findSettingsItemById("Fingerprint");
		if (fingerprint != null) {
			// A tap while enabling is in progress forces the switch back off without starting a
			// second activation.
			if (mEnablingFingerprint) {
				fingerprint.setState(false);
			} else if (fingerprint.getState()) {
				fingerprint.setState(false);
				VerifyPinDialog.newInstance(getString(R.string.fingerprint_description), mPassword, REQ_FINGERPRINT_VERIFY_PIN).show(getSupportFragmentManager(), "verify_pin_finger");
			}
		}
	}

	private void handleRoutesSettings() {
		replaceSettingsFragment(RoutesConfigurationFragment.newInstance(mDataManager.getRoutes()));
	}

	private void handleServerSettings() {
		// Opens ServerConfigurationFragment with mDefaultPort as its port, parsed back from text.
		// It reads and saves zones through restoreZones and storeZones.
		replaceSettingsFragment(ServerConfigurationFragment.newInstance(Integer.parseInt(mDefaultPort)));
	}

	private void handleSubSettings(String id) {
		replaceSettingsFragment(SettingsFragment.newInstance(id));
	}

	private void handleViewLogs() {
		// Pushed like the other sub-screens, so up-navigation pops back to the log settings.
		replaceSettingsFragment(new ExtendedLogsFragment());
	}

	private void loadConfigFile(final Uri configFileUri) {
		// Nothing is read until the user confirms, and every step below runs inside the
		// positive-button handler.
		ConfirmationDialog.create(this, R.string.import_dialog_title, R.string.import_dialog_message, R.string.import_dialog_positive_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Open and validate the URI for reading.
				InputStream iStream;
				try {
					// A FileNotFoundException stops the import with a toast, and nothing is
					// changed.
					iStream = getContentResolver().openInputStream(configFileUri);
				} catch (FileNotFoundException ex) {
					showToast(getString(R.string.pref_import_config_load_fail));
					return;
				}

				ConfigurationFileReader cfgFile = new ConfigurationFileReader(getApplicationContext());
				// A file that fails to parse is rejected before any saved setting is touched.
				if (!cfgFile.readFile(iStream)) {
					showToast(getString(R.string.pref_import_config_load_fail));
					return;
				}
				// Push Imported setting into saved settings.
				onImportServersSettings(cfgFile.getServers());
				// Servers, DNS and routes are merged in this order, and each step skips empty
				// imported data.
				onImportDnsSettings(cfgFile.getDns());
				onImportRoutesSettings(cfgFile.getRoutes());
			}
		});
	}

	/**
	 * Loads the selected access credentials file (.pfx/.p12 or .usf).
	 * Stores its content and file name, and updates the UI and settings such as VPN zones.
	 */
	private boolean loadCredentialsFile(Uri credentialsFileURI) {
		// A null name means the URI is not a content URI, which counts as failure.
		String credentialFileName = getFileName(credentialsFileURI);
		if (credentialFileName == null) return false;

		// Check file extension.
		int separatorIndex = credentialFileName.lastIndexOf('.');
		// lastIndexOf returns -1 when there is no dot, so substring(0) yields the whole name. For
		// example, "creds" falls to the default branch and "a.b.p12" yields "p12". The match is
		// case-sensitive, so "PFX" is rejected.
		String fileExtension = credentialFileName.substring(separatorIndex + 1);

		boolean success;
		switch (fileExtension) {
			case "pfx":
			case "p12":
				success = loadPfxFile(credentialFileName, credentialsFileURI);
				break;

			case "usf":
				success = loadUsfFile(credentialFileName, credentialsFileURI);
				break;

			default:
				// Unknown file extension.
				success = false;
				break;
		}
		return success;
	}

	private boolean loadPfxFile(String fileName, Uri pfxFileUri) {

		byte[] pfxContent;
		try (InputStream iStream = getContentResolver().openInputStream(pfxFileUri)) {

			if (iStream == null) {
				return false;
			}
			// The stream is read to its end, whatever available() says, and closed either way. A
			// zero-length stream reads 0 bytes and passes, which stores empty content.
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int len; (len = iStream.read(buffer)) != -1; ) {
				content.write(buffer, 0, len);
			}
			pfxContent = content.toByteArray();
		} catch (IOException ex) {
			return false;
		}

		// Settings change only after the file has been read in full, so a failed read leaves them
		// as they were.
		clearFingerprint();

		// Remove all servers for the saved server configuration and add PKI zone.
		ArrayList<ServerConfigurationZone> zones = new ArrayList<>();
		zones.add(new ServerConfigurationZone(PKI_DEFAULT_ZONE_NAME));
		// All saved zones are replaced by one empty zone named PKI.
		storeZones(zones);

		mDataManager.setCredentialsFileName(fileName);
		// The file name and raw bytes are saved; onActivityResult then clears the DNS.
		mDataManager.setPfx(pfxContent);

		// Update the UI
		SettingsItem credentialsFile = mSettings.findSettingsItemById("Access_Credentials");
		if (credentialsFile != null) {
			((SettingsTextItem) credentialsFile).setSummary(getString(R.string.pref_access_credentials_file_summary, fileName));
		}

		return true;
	}

	private boolean loadUsfFile(String fileName, Uri usfFileUri) {

		UsfFileReader usf;
		try {
			// Open and validate the URI for reading.
			InputStream iStream = getContentResolver().openInputStream(usfFileUri);
			if (iStream == null) {
				return false;
			}

			// UsfFileReaderHandler parses the stream; a null result means the file is unusable and
			// is reported as failure before any setting changes.
			usf = UsfFileReaderHandler.from(fileName, iStream);
			iStream.close();
		} catch (IOException ex) {
			return false;
		}
		if (usf == null) {
			return false;
		}

		clearFingerprint();

		storeZones(usf.getZones());
		// For a .usf file, the stored and displayed name comes from the parsed content, not from
		// the picked file name.
		mDataManager.setCredentialsFileName(usf.getName());
		mDataManager.setUsf(usf);

		// The file's default client port is saved even if the UDP item is missing. mDefaultPort is
		// updated only when the item is found.
		mDataManager.setDefaultClientPort(usf.getClientDefaultPort());

		// Update the UI
		SettingsItem credentialsFile = mSettings.findSettingsItemById("Access_Credentials");
		if (credentialsFile != null) {
			((SettingsTextItem) credentialsFile).setSummary(getString(R.string.pref_access_credentials_file_summary, usf.getName()));
		}
		SettingsItem connection = mSettings.findSettingsItemById("UDP");
		if (connection != null) {
			mDefaultPort = Integer.toString(usf.getClientDefaultPort());
			((SettingsTextItem) connection).setSummary(getString(R.string.pref_connection_default_summary, mDefaultPort));
		}

		return true;
	}

	private void onImportDnsSettings(String dns) {
		// An empty or null imported DNS keeps the saved one.
		if (TextUtils.isEmpty(dns)) {
			return;
		}
		mDataManager.setDns(dns);
	}

	private void onImportRoutesSettings(List<Route> newRoutes) {
		if (newRoutes == null || newRoutes.isEmpty()) {
			return;
		}
		RoutesContainer routes = mDataManager.getRoutes();
		// Merges the imported routes into the saved container, then saves the whole container
		// back.
		routes.importRoutes(newRoutes);
		mDataManager.setRoutes(routes);
	}

	/**
	 * Adds imported server addresses to the first saved zone.
	 *
	 * @param newServers imported server addresses.
	 */
	private void onImportServersSettings(List<ServerConfigurationAddress> newServers) {
		if (newServers == null || newServers.isEmpty()) {
			return;
		}

		// Get the current Zones.
		ArrayList<ServerConfigurationZone> zones = mDataManager.getZones();
		if (zones == null || zones.isEmpty()) {
			showToast(getString(R.string.pref_import_server_failed));
			return;
		}
		// Imported servers always go into the first zone. For example, with zones [A, B], only A
		// gains the addresses.
		zones.get(0).addAddresses(newServers);
		mDataManager.setZones(zones);
	}

	/**
	 * Replaces the fragment in the main layout container.
	 *
	 * @param fragment Fragment to attach to the main layout.
	 */
	private void replaceSettingsFragment(Fragment fragment) {
		// Added to the back stack, so onSupportNavigateUp or Back returns to the previous screen.
		getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).replace(R.id.settings_main_layout, fragment).addToBackStack(null).commit();
	}

	/**
	 * Initializes root settings.
	 */
	private void setupSettings() {
		// Must run after onCreate has read mIsAuthenticated, mPassword and mIsDisconnected,
		// because the group builders use them to decide which items exist.
		mSettings = new SettingsScreenHeaderItem();
		mSettings.setTitle(getString(R.string.pref_title_settings));
		mSettings.setId("Settings_menu");

		// Groups show in the order they are added: client, access, advanced, then other.
		SettingsGroup connectionGroup = createClientSettingsGroup();
		mSettings.addGroup(connectionGroup);

		SettingsGroup accessGroup = createAccessGroup();
		mSettings.addGroup(accessGroup);

		SettingsGroup advancedGroup = createAdvancedGroup();
		mSettings.addGroup(advancedGroup);

		// Only display other settings if more than one language is supported.
		if (BuildConfig.SUPPORTED_LANGUAGES.length > 1) {
			SettingsGroup otherSettingsGroup = createOtherSettingsGroup();
			mSettings.addGroup(otherSettingsGroup);
		}

		// Add comments.
		SettingsCommentItem comment = new SettingsCommentItem(getString(R.string.settings_notification));
		// The notice goes into whichever group was added last: the other-settings group when it is
		// built, otherwise the advanced group.
		mSettings.addToLastGroup(comment);
	}

	private void showToast(CharSequence msg) {
		Toast.makeText(SettingsActivity.this, msg, Toast.LENGTH_LONG).show();
	}

	/* Public methods */
	@Override
	public SettingsScreenHeaderItem OnSettingsItemRequest() {
		// Gives SettingsFragment the tree built in onCreate; sub-screens find their headers in it
		// by id.
		return mSettings;
	}

	@Override
	public void OnSettingsReady() {
		// UI setting from preferences.
		SettingsTextItem credentialsFile = (SettingsTextItem) mSettings.findSettingsItemById("Access_Credentials");
		if (credentialsFile != null) {
			String fileName = mDataManager.getCredentialsFileName();
			if (!TextUtils.isEmpty(fileName)) {
				credentialsFile.setSummary(getString(R.string.pref_access_credentials_file_summary, fileName));
			} else {
				// With no saved credentials file, the summary asks the user to pick one.
				credentialsFile.setSummary(getString(R.string.pref_access_credentials_select_summary));
			}
		}

		SettingsSwitchItem log = (SettingsSwitchItem) mSettings.findSettingsItemById("Do_log");
		if (log != null && mDataManager.isLogEnable()) {
			log.setSummary(getString(R.string.pref_auto_log_summary, SettingsDataManager.LOG_FILE_NAME));
		}

		SettingsTextItem logSize = (SettingsTextItem) mSettings.findSettingsItemById("Log_size");
		if (logSize != null) {
			logSize.setSummary(getString(R.string.pref_log_size_summary, Integer.toString(mDataManager.getLogSize())));
		}

		SettingsTextItem connection = (SettingsTextItem) mSettings.findSettingsItemById("UDP");
		if (connection != null) {
			// mDefaultPort is first set here from the saved port, before any server screen can
			// parse it.
			mDefaultPort = Integer.toString(mDataManager.getDefaultClientPort());
			connection.setSummary(getString(R.string.pref_connection_default_summary, mDefaultPort));
		}

		SettingsTextItem language = (SettingsTextItem) mSettings.findSettingsItemById("Lang");
		if (language != null) {
			Locale locale = new Locale(mDataManager.getLanguage());
			// Shows the language name in that language, for example "de" as "Deutsch".
			language.setSummary(locale.getDisplayLanguage(locale));
		}

		SettingsTextItem dnsAddress = (SettingsTextItem) mSettings.findSettingsItemById("Dns_Addr");
		if (dnsAddress != null) {
			String dns = mDataManager.getDns();
			// With no saved DNS address, the item keeps the empty summary it was built with.
			if (!TextUtils.isEmpty(dns)) {
				dnsAddress.setSummary(getString(R.string.pref_dns_address_summary, dns));
			}
		}

		SettingsSwitchItem dnsEnable = (SettingsSwitchItem) mSettings.findSettingsItemById("Use_Dns");
		if (dnsEnable != null) {
			dnsEnable.setState(mDataManager.isDnsEnable());
		}

		SettingsSwitchItem fingerprint = (SettingsSwitchItem) mSettings.findSettingsItemById("Fingerprint");
		if (fingerprint != null) {
			fingerprint.setState(!TextUtils.isEmpty(mDataManager.getEncryptedPin()));
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Runs before onCreate, so mDataManager is ready for all later code. The base context is
		// wrapped with the saved language.
		mDataManager = SettingsDataManager.getInstance(newBase);
		super.attachBaseContext(LocaleHelper.setLocale(newBase, mDataManager.getLanguage()));
	}

	public void clearFingerprint() {
		// Clear Fingerprint settings
		mDataManager.setEncryptedPin("");
		mBiometricAccessManager.deactivateBiometricAccess();
		SettingsSwitchItem fingerprint = (SettingsSwitchItem) mSettings.findSettingsItemById("Fingerprint");
		if (fingerprint != null) {
			fingerprint.setState(false);
		}
	}

	public void handleChangePin() {
		// Passes the current PIN to the dialog; the new one comes back in onRequestChangePassword.
		ChangePinDialog.newInstance(mPassword, REQ_CHANGE_PIN).show(getSupportFragmentManager(), "changepassword");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers and other request codes, including 0 from the always-on item, are
		// ignored.
		if ((requestCode == REQ_CREDENTIALS_FILE_OPEN || requestCode == REQ_CONFIG_FILE_OPEN) && resultCode == Activity.RESULT_OK) {
			Uri fileUri = data.getData();
			if (fileUri != null) {
				if (requestCode == REQ_CREDENTIALS_FILE_OPEN) {
					if (loadCredentialsFile(fileUri)) {
						// Clear DNS.
						mDataManager.setDns("");
					} else {
						showToast(getString(R.string.pref_access_credentials_load_fail));
					}
				} else {
					loadConfigFile(fileUri);
				}
			}
		}
	}

	@Override
	public void onAllowedAppsChanged(boolean allAllowed, ArrayList<String> allowedApps) {
		// Saves both the all-apps flag and the list as reported by AllowedAppFragment.
		mDataManager.setAllApplicationsAllowed(allAllowed);
		mDataManager.setAllowedApplications(allowedApps);
	}

	@Override
	public void onBiometricAccessActivationResult(final String encryptedPwd) {
		// Posts to the main looper so the switch, toast and flag update run on the main thread,
		// whichever thread delivers the result.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// An empty result means activation failed. Both branches reset
				// mEnablingFingerprint so the next tap starts fresh.
				if (!TextUtils.isEmpty(encryptedPwd)) {
					mDataManager.setEncryptedPin(encryptedPwd);
					SettingsSwitchItem fingerprint = (SettingsSwitchItem) mSettings.findSettingsItemById("Fingerprint");
					if (fingerprint != null) {
						fingerprint.setState(true);
					}
					showToast(getString(R.string.fingerprint_enabling_succeed));
					mEnablingFingerprint = false;
				} else {
					showToast(getString(R.string.fingerprint_enabling_failed));
					mEnablingFingerprint = false;
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		// Replace toolbar widget.
		Toolbar toolbar = findViewById(R.id.settings_toolbar);
		setSupportActionBar(toolbar);

		// Add up navigation.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The Intent supplies the first values; a saved Bundle below overrides them after
			// recreation, where a missing PIN becomes "" instead of null.
			mIsAuthenticated = intent.getBooleanExtra(APP_IS_AUTHENTICATED, false);
			mPassword = intent.getStringExtra(APP_AUTHENTICATION_PASSWORD);
			mIsDisconnected = intent.getBooleanExtra(APP_IS_DISCONNECTED, true);
		}
		if (savedInstanceState != null) {
			mIsAuthenticated = savedInstanceState.getBoolean(APP_IS_AUTHENTICATED, false);
			mPassword = savedInstanceState.getString(APP_AUTHENTICATION_PASSWORD, "");
			mIsDisconnected = savedInstanceState.getBoolean(APP_IS_DISCONNECTED, true);
		}

		// Created with this activity as its listener.
		mAuthentication = new Authentication(this, null);
		setupSettings();
		// On recreation, the FragmentManager restores the existing fragments, so adding one again
		// would stack a duplicate.
		if (savedInstanceState == null) {
			// Create the settings fragment if it does not exist already
			SettingsFragment settingsFragment = SettingsFragment.newInstance(null);
			getSupportFragmentManager().beginTransaction().add(R.id.settings_main_layout, settingsFragment).commit();
		}
	}

	@Override
	public void onLanguageSelected(int requestCode, String language) {
		// Choosing the current language does nothing.
		if (requestCode == REQ_LANGUAGE && !mDataManager.getLanguage().equals(language)) {
			mDataManager.setLanguage(language);
			Intent intent = new Intent(getApplicationContext(), ClientActivity.class);
			// Closes this activity and those below it in the task, then starts ClientActivity
			// anew.
			finishAffinity();
			startActivity(intent);
		}
	}

	@Override
	public void onNumberDialogPositiveClick(int requestCode, int number) {
		// Request codes other than log size and UDP port are ignored.
		switch (requestCode) {
			case REQ_LOG_SIZE:
				mDataManager.setLogSize(number);
				SettingsTextItem logSize = (SettingsTextItem) mSettings.findSettingsItemById("Log_size");
				if (logSize != null) {
					logSize.setSummary(getString(R.string.pref_log_size_summary, Integer.toString(number)));
				}
				break;

			case REQ_UDP_PORT:
				mDataManager.setDefaultClientPort(number);
				mDefaultPort = Integer.toString(number);
				SettingsTextItem udpPort = (SettingsTextItem) mSettings.findSettingsItemById("UDP");
				if (udpPort != null) {
					udpPort.setSummary(getString(R.string.pref_connection_default_summary, mDefaultPort));
				}
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unauthenticated sessions never started Authentication, so they do not stop it.
		if (mIsAuthenticated) {
			mAuthentication.onStop();
		}
	}

	@Override
	public void onPinChanged(int resultCode) {
		// Result 0 means success. Fingerprint data is cleared because its encrypted PIN came from
		// the old mPassword, and the pending new PIN is committed.
		if (resultCode == 0) {
			clearFingerprint();
			mPassword = mTmpPassword;
			mTmpPassword = "";
			showToast(getString(R.string.change_pin_succeed));
		} else {
			showToast(getString(R.string.change_pin_error));
		}
	}

	@Override
	public void onPinVerified(int requestCode) {
		// Activation starts only for the fingerprint PIN check, and only if the switch still
		// exists.
		if (requestCode == REQ_FINGERPRINT_VERIFY_PIN) {
			SettingsSwitchItem state = (SettingsSwitchItem) mSettings.findSettingsItemById("Fingerprint");
			if (state != null) {
				mEnablingFingerprint = true;
				showToast(getString(R.string.fingerprint_enabling));
				mBiometricAccessManager.activateBiometricAccess(mPassword);
			}
		}
	}

	@Override
	public void onRequestChangePassword(int requestCode, String pass) {
		if (requestCode == REQ_CHANGE_PIN) {
			// The new PIN waits in mTmpPassword until onPinChanged reports the outcome of
			// changePin.
			mTmpPassword = pass;
			mAuthentication.changePin(mPassword, pass);
		}
	}

	@Override
	public void onRequestVpnStart() {
		// This listener method exists only to satisfy the interface; it logs and does nothing.
		Log.d("authentication", "onRequestVpnStart should never be called here.");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mIsAuthenticated) {
			mAuthentication.onStart();
		}
	}

	@Override
	public void onRoutesChanged(RoutesContainer cfg) {
		// Replaces the saved routes with the container from RoutesConfigurationFragment.
		mDataManager.setRoutes(cfg);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the PIN and the two flags across recreation, matching the keys onCreate reads
		// back.
		outState.putString(APP_AUTHENTICATION_PASSWORD, mPassword);
		outState.putBoolean(APP_IS_AUTHENTICATED, mIsAuthenticated);
		outState.putBoolean(APP_IS_DISCONNECTED, mIsDisconnected);
	}

	@Override
	public void onStringDialogPositiveClick(int requestCode, String value) {
		if (requestCode == REQ_DNS_ADDR) {
			mDataManager.setDns(value);
			SettingsTextItem dnsAddr = (SettingsTextItem) mSettings.findSettingsItemById("Dns_Addr");
			if (dnsAddr != null) {
				dnsAddr.setSummary(getString(R.string.pref_dns_address_summary, value));
			}
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up pops a sub-screen first and leaves the activity only from the root screen.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
			return true;
		}
		return super.onSupportNavigateUp();
	}

	@Override
	public ArrayList<ServerConfigurationZone> restoreZones() {
		// Lets ServerConfigurationFragment read the saved zones.
		return mDataManager.getZones();
	}

	@Override
	public void storeZones(ArrayList<ServerConfigurationZone> zones) {
		// Replaces the whole saved zone list. It is used by ServerConfigurationFragment and by
		// both credentials loaders.
		mDataManager.setZones(zones);
	}
}
