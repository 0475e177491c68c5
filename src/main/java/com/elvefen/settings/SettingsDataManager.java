/*
 * Keeps the app's persistent settings in the default SharedPreferences, behind one process-wide
 * instance that getInstance creates from the first non-null Context. Each getter reads one key and
 * falls back to a default. Each setter writes through an editor with apply(), which updates the
 * in-memory values at once and writes to disk in the background. Binary values such as module
 * parameters and the auto-login PIN are stored as Base64 strings without line wraps, and
 * getByteArray decodes them back. setUsf and setPfx write the module parameters, module type and
 * auto-login state in a single edit, so the stored values stay consistent with each other.
 */
package com.elvefen.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.elvefen.common.RoutesContainer;
import com.elvefen.common.ServerConfigurationZone;
import com.elvefen.corejni.CoreJniWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SettingsDataManager
{
    private SharedPreferences                   mPref;
    /**
     * Fallback returned by getLogSize when logging is on but no size was ever saved.
     */
    static int                                  DEFAULT_LOG_SIZE        = (100);
    /**
     * Fallback for getDefaultClientPort when nothing was saved under the UDP key.
     */
    static int                                  KIPS_DEFAULT_PORT       = (999);
    static String                               LOG_FILE_NAME           = ("client-log.txt");

    /**
     * Keys under which values live in the preferences file; renaming one makes values already
     * saved under the old name unreachable.
     */
    static final String                         PREF_KEY_APPS           = "Apps";
    static final String                         PREF_KEY_APPS_ALL_ALLOWED= "Apps_All";
    static final String                         PREF_KEY_CREDENTIALS_FILENAME = "Access_Credentials"; // Access credentials file name
    static final String                         PREF_KEY_DNS_ADDRESS    = "Dns_Addr";
    static final String                         PREF_KEY_FINGERPRINT    = "Fingerprint";        // Encrypted PIN.
    static final String                         PREF_KEY_LANG           = "Lang";
    static final String                         PREF_KEY_LOG_ENABLED    = "Do_log";
    static final String                         PREF_KEY_LOG_SIZE       = "Log_size";
    static final String                         PREF_KEY_NETWORK_AWARE  = "Do_net_aware";       // Reconnect on network change.
    static final String                         PREF_KEY_RECONNECT      = "Do_recon";           // Allow reconnect on failures.
    static final String                         PREF_KEY_ROUTES         = "Routes";
    static final String                         PREF_KEY_UDP            = "UDP";
    static final String                         PREF_KEY_USE_DNS        = "Use_Dns";
    static final String                         PREF_KEY_VIP            = "Interface_Vip";
    static final String                         PREF_KEY_ZONES          = "Zones";
    // USF settings
    private static final String                 PREF_KEY_USF_IS_AUTO_LOGIN = "Is_Auto_Login";
    /**
     * These keys are written together by setUsf and setPfx, and read back by getModuleParams,
     * getModuleType, isAutoLogin and getAutoLoginPin.
     */
    private static final String                 PREF_KEY_MODULE_PARAMS  = "Module_params";
    private static final String                 PREF_KEY_MODULE_TYPE    = "Module_type";
    private static final String                 PREF_KEY_USF_AUTO_LOGIN_PIN = "Auto_Login_Pin";
    // Internal flags
    private static final String                 PREF_KEY_FIRST_RUN      = "First_Run";
    private static final String                 PREF_KEY_FORCE_CHANGE_PIN = "Force_Change_Pin";
    
    public static final int                     MIN_EXTERNAL_RETRY      = 1;
    public static final int                     MAX_EXTERNAL_RETRY      = 16 * 10;
    
    /**
     * Set once by getInstance and never reset.
     */
    private static SettingsDataManager          singleton = null;
    private SettingsDataManager(Context context)
    {
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    /**
     * Reverses the Base64.NO_WRAP encoding used by setModuleParams, setPfx and setUsf. Returns
     * null when the key is absent, so callers can tell "never set" from an empty array.
     */
    private byte []  getByteArray(String key)
    {
        String buffer = mPref.getString(key, null);
        byte []ba = null;
        if ( null != buffer )
            ba = Base64.decode(buffer, Base64.NO_WRAP);
        
        return ba;
    }
    
    /**
     * Builds the instance on the first call that passes a non-null Context. Later calls return
     * that instance and ignore their argument. A call with null before any instance exists returns
     * null.
     */
    public static SettingsDataManager   getInstance(Context context)
    {
        if ( null == singleton && null != context )
        {
            singleton = new SettingsDataManager(context);
        }
        return singleton;
    }
    
    public static String       getLogFile(Context context)
    {
        // Joins the log directory with the fixed file name, giving <files
        // dir>/logs/client-log.txt.
        return getLogFilePath(context).getAbsolutePath() + File.separator + LOG_FILE_NAME;
    }
    
    public static File         getLogFilePath(Context context)
    {
        // Only builds the path under the app's private files directory; the directory is not
        // created here.
        return new File(context.getFilesDir(), File.separator + "logs" + File.separator);
    }
    
    /**
     * Returns a fresh list copied from the stored set, so callers may change it freely. An unset
     * key gives an empty list. Order is not kept, because the value is stored as a set.
     */
    public ArrayList<String>    getAllowedApplications()
    {
        Set<String> apps = mPref.getStringSet(PREF_KEY_APPS, null);
        if ( null == apps )
            return new ArrayList<String>();
        
        return new ArrayList<String>(apps);
    }
    
    public byte[]               getAutoLoginPin()
    {
        return getByteArray(PREF_KEY_USF_AUTO_LOGIN_PIN);
    }
    
    public String               getCredentialsFileName()
    {
        return mPref.getString(PREF_KEY_CREDENTIALS_FILENAME, "");
    }
    
    public int                  getDefaultClientPort()
    {
        return (mPref.getInt(PREF_KEY_UDP, KIPS_DEFAULT_PORT));
    }
    
    /**
     * Gives the saved address only while the Use_Dns flag is set; otherwise it returns an empty
     * string, even if an address is stored.
     */
    public  String              getDns()
    {
        if ( ! mPref.getBoolean(PREF_KEY_USE_DNS, false) )
            return "";
        return mPref.getString(PREF_KEY_DNS_ADDRESS, "");
    }

    public String          getEncryptedPin()
    {
        return mPref.getString(PREF_KEY_FINGERPRINT, "");
    }
    
    public  String             getInterfaceVip()
    {
        return mPref.getString(PREF_KEY_VIP, "");
    }
    
    public  String             getLanguage()
    {
        return (mPref.getString(PREF_KEY_LANG, "en"));
    }
    
    public  int                 getLogSize()
    {
        // Returns 0 whenever logging is off, whatever size is saved. With logging on and no saved
        // size it gives 100.
        return (isLogEnable() ? mPref.getInt(PREF_KEY_LOG_SIZE, DEFAULT_LOG_SIZE) : 0);
    }
    
    public  byte []             getModuleParams()
    {
        return getByteArray(PREF_KEY_MODULE_PARAMS);
    }
    
    public  int                 getModuleType()
    {
        // -1 means no module has been saved yet; setPfx and setUsf write the real type.
        return mPref.getInt(PREF_KEY_MODULE_TYPE, -1);
    }
    
    public  RoutesContainer getRoutes()
    {
        String routes = mPref.getString(PREF_KEY_ROUTES, null);
    
        // A missing key yields an empty container rather than null; otherwise parsing is left to
        // RoutesContainer.fromString.
        if ( null == routes )
            return new RoutesContainer();
        
        return RoutesContainer.fromString(routes);
    }
    
    public ArrayList<ServerConfigurationZone>              getZones()
    {
        String zonesStr = mPref.getString(PREF_KEY_ZONES, null);
        
        // A missing key yields an empty list, never null.
        if ( null == zonesStr )
            return new ArrayList<ServerConfigurationZone>();
        
        return ServerConfigurationZone.parseZonesString(zonesStr);
    }
    
    public boolean isAllApplicationsAllowed()
    {
        // Defaults to true, so until a choice is saved all applications are allowed.
        return (mPref.getBoolean(PREF_KEY_APPS_ALL_ALLOWED, true));
    }
    
    public boolean             isAutoLogin()
    {
        return mPref.getBoolean(PREF_KEY_USF_IS_AUTO_LOGIN, false);
    }
    
    public boolean              isChangePinForced()
    {
        return mPref.getBoolean(PREF_KEY_FORCE_CHANGE_PIN, false);
    }
    
    public boolean             isDnsEnable()
    {
        // Unlike getDns, this also requires a non-empty stored address, so a set flag with no
        // address reports false.
        return mPref.getBoolean(PREF_KEY_USE_DNS, false) && ! mPref.getString(PREF_KEY_DNS_ADDRESS, "").isEmpty();
    }
    
    public boolean             isFirstRun()
    {
        // Returns true only on the first call after install or a data clear, because that call
        // also stores false. Every later call returns false, so a caller that needs the answer
        // twice must keep it.
        boolean firstRun = mPref.getBoolean(PREF_KEY_FIRST_RUN, true);
        
        if ( firstRun )
            mPref.edit().putBoolean(PREF_KEY_FIRST_RUN, false).apply();
        
        return firstRun;
    }

    public boolean              isLogEnable()
    {
        return (mPref.getBoolean(PREF_KEY_LOG_ENABLED, false));
    }

    public boolean              isNetworkAware()
    {
        // Defaults to true when never set, as isReconnectAllowed does.
        return mPref.getBoolean(PREF_KEY_NETWORK_AWARE, true);
    }
    
    public boolean              isReconnectAllowed()
    {
        return mPref.getBoolean(PREF_KEY_RECONNECT, true);
    }
    
    public void                 setAllApplicationsAllowed(boolean isAllAllowed)
    {
        mPref.edit().putBoolean(PREF_KEY_APPS_ALL_ALLOWED, isAllAllowed).apply();
    }
    
    public void                 setAllowedApplications(ArrayList<String> packages)
    {
        // Stored as a set, so duplicates collapse and order is lost; packages must not be null for
        // the HashSet copy.
        mPref.edit().putStringSet(PREF_KEY_APPS, new HashSet<String>(packages)).apply();
    }
    
    public void                 setChangePinForced(boolean isForced)
    {
        mPref.edit().putBoolean(PREF_KEY_FORCE_CHANGE_PIN, isForced).apply();
    }
    
    void                        setCredentialsFileName(String name)
    {
        mPref.edit().putString(PREF_KEY_CREDENTIALS_FILENAME, name).apply();
    }
    
    public void                 setDefaultClientPort(int port)
    {
        mPref.edit().putInt(PREF_KEY_UDP, port).apply();
    }
    
    public void                 setDns(String address)
    {
        // Writes the flag and the address in one edit. An empty or null address turns DNS use off;
        // a non-empty one turns it on. setDnsEnable can later change the flag alone.
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean(PREF_KEY_USE_DNS, ! TextUtils.isEmpty(address));
        editor.putString(PREF_KEY_DNS_ADDRESS, address);
        editor.apply();
    }
    
    public void                 setDnsEnable(boolean isEnable)
    {
        mPref.edit().putBoolean (PREF_KEY_USE_DNS, isEnable).apply();
    }
    
    public void                 setEncryptedPin(String pin)
    {
        mPref.edit().putString (PREF_KEY_FINGERPRINT, pin).apply();
    }
    
    public void                 setInterfaceVip(String interfaceVip)
    {
        mPref.edit().putString(PREF_KEY_VIP, interfaceVip).apply();
    }
    
    void                       setLanguage(String language)
    {
        mPref.edit().putString(PREF_KEY_LANG, language).apply();
    }
    
    public void                setLogEnabled(boolean isEnable)
    {
        mPref.edit().putBoolean(PREF_KEY_LOG_ENABLED, isEnable).apply();
    }
    
    public void                setLogSize(int size)
    {
        mPref.edit().putInt(PREF_KEY_LOG_SIZE, size).apply();
    }
    
    public  void                setModuleParams(byte []modParams)
    {
        // Replaces only the parameter bytes. Unlike setPfx and setUsf, it leaves the module type
        // and auto-login keys as they are.
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(PREF_KEY_MODULE_PARAMS, Base64.encodeToString(modParams, Base64.NO_WRAP));
        editor.apply();
    }
    
    public void                setNetworkAware(boolean isEnabled)
    {
        mPref.edit().putBoolean(PREF_KEY_NETWORK_AWARE, isEnabled).apply();
    }
    
    void                       setPfx(byte[] pfx)
    {
        // Switches the stored module to PFX in one edit. The bytes go under the module-parameter
        // key, auto-login is turned off, and any stored PIN is removed so a PIN from an earlier
        // USF file is not kept.
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(PREF_KEY_MODULE_PARAMS, Base64.encodeToString(pfx, Base64.NO_WRAP));
        editor.putInt(PREF_KEY_MODULE_TYPE, CoreJniWrapper.MODULE_PFX);
        editor.putBoolean(PREF_KEY_USF_IS_AUTO_LOGIN, false);
        editor.remove(PREF_KEY_USF_AUTO_LOGIN_PIN);
        editor.apply();
    }
    
    public void                 setReconnectAllowed(boolean reconnect)
    {
        mPref.edit().putBoolean(PREF_KEY_RECONNECT, reconnect).apply();
    }
    
    public void                 setRoutes(RoutesContainer container)
    {
        // toString must produce text that RoutesContainer.fromString can read back in getRoutes.
        mPref.edit().putString(PREF_KEY_ROUTES, container.toString()).apply();
    }
    
    void setUsf(UsfFileReader usfFileReader)
    {
        // Only USF versions 4 and 5 are stored; any other version leaves the preferences
        // untouched. getCompactParams needs the salt and parameters, so the reader must have
        // parsed successfully first.
        int usfVersion = usfFileReader.getUsfVersion();
        if ( ( Usf4FileReader.USF_VERSION == usfVersion ) || ( Usf5FileReader.USF_VERSION == usfVersion ) )
        {
            SharedPreferences.Editor editor = mPref.edit();
            editor.putString(PREF_KEY_MODULE_PARAMS, Base64.encodeToString(usfFileReader.getCompactParams(), Base64.NO_WRAP));
            // Version 4 maps to MODULE_USF4; the only other value that can reach this line is 5.
            editor.putInt(PREF_KEY_MODULE_TYPE, (Usf4FileReader.USF_VERSION == usfVersion ? CoreJniWrapper.MODULE_USF4 : CoreJniWrapper.MODULE_USF5));
            editor.putBoolean(PREF_KEY_USF_IS_AUTO_LOGIN, usfFileReader.isAutoLogin());
            // When the file has no auto-login, the old PIN key is removed, so getAutoLoginPin then
            // returns null.
            if ( usfFileReader.isAutoLogin() )
                editor.putString(PREF_KEY_USF_AUTO_LOGIN_PIN, Base64.encodeToString(usfFileReader.getAutoLoginPin(), Base64.NO_WRAP));
            else
                editor.remove(PREF_KEY_USF_AUTO_LOGIN_PIN);
            
            editor.apply();
        }
    }
    
    public void                 setZones(ArrayList<ServerConfigurationZone> zones)
    {
        // Written with createZonesString and read back with parseZonesString in getZones.
        String zonesStr = ServerConfigurationZone.createZonesString(zones);
        mPref.edit().putString(PREF_KEY_ZONES, zonesStr).apply();
    }
}
