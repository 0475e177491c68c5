/*
 * Drives the credential and configuration-import rows of SettingsActivity end to end under
 * Robolectric. pick registers a content URI with the shadow content resolver, clicks the row,
 * checks the chooser wrapping ACTION_OPEN_DOCUMENT, and delivers the URI as the activity result;
 * the activity then reads the file and gets its name from the Documents provider. The assertions
 * read back SettingsDataManager and the row summaries. usf5 and usf4 build credential files byte
 * by byte, each closed by a SHA-1 over its leading bytes, so one changed byte or magic can test
 * each refusal.
 */
package com.elvefen.settings;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.elvefen.R;
import com.elvefen.SystemHost;
import com.elvefen.common.Route;
import com.elvefen.common.ServerConfigurationAddress;
import com.elvefen.common.ServerConfigurationZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Loading credentials and importing a configuration file through SettingsActivity, with the
 * picked files served by a content provider as the system's document picker would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CredentialsTest {
    /**
     * This authority is used both to register Documents and inside every URI built by pick. The
     * two must match for the activity's name query to reach the provider.
     */
    private static final String AUTHORITY = "com.elvefen.test.documents";

    /**
     * Built again in setUp for every test, so no activity state carries over between tests.
     */
    private SettingsActivity mActivity;
    /**
     * Obtained for the activity in setUp; the tests read stored results from it after each pick.
     */
    private SettingsDataManager mData;

    /**
     * The document provider's names: the URI's last segment. Its content is registered with the
     * content resolver (a provider's file descriptors need java.io opened to Robolectric).
     */
    public static class Documents extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Whatever projection is requested, the cursor has only DISPLAY_NAME and always
            // exactly one row.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            // The name is the URI's last path segment, which is the file name pick appended, so
            // the activity sees e.g. "office.usf".
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported. The refusal of notes.txt, whose content is a valid USF 5
            // file, shows the kind is chosen by the name.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider is read-only for these tests: insert, delete and update change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        SystemHost.newProcess();
        // The provider is registered before the activity is built, so the first pick can already
        // query names through it.
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
        // setup() takes the activity through create, start and resume, so the settings list exists
        // for row() to search.
        mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        mData = SettingsDataManager.getInstance(mActivity);
        // Runs posted main-looper work so the list rows are bound before the test's first step.
        idle();
    }

    @Test
    public void loadsUsf5Usf4AndPfx() throws Exception {
        // A DNS address is set beforehand; loading the USF 5 file clears it, as the empty DNS
        // asserted below shows.
        mData.setDns("10.1.1.1");
        pick(R.string.pref_access_credentials, "office.usf", usf5());
        // The module type, file name and port 4433 all follow from the file written by usf5.
        // Auto-login is off because that file sets no PIN.
        assertEquals(5, mData.getModuleType());
        assertEquals("office.usf", mData.getCredentialsFileName());
        assertEquals(4433, mData.getDefaultClientPort());
        assertFalse(mData.isAutoLogin());
        assertEquals("", mData.getDns());
        ServerConfigurationZone zone = mData.getZones().get(0);
        assertEquals("Zone5", zone.getName());
        ServerConfigurationAddress server = zone.getServer(0);
        assertEquals("Main", server.getName());
        assertEquals("127.0.0.1", server.getAddress());
        assertEquals(7, server.getID());
        // The summaries are compared with formatted resource strings, so these checks cover what
        // the rows display, not only the stored values.
        assertEquals(mActivity.getString(R.string.pref_access_credentials_file_summary, "office.usf"),
                summary(R.string.pref_access_credentials));
        assertEquals(mActivity.getString(R.string.pref_connection_default_summary, "4433"), summary(R.string.pref_connection));

        // A second pick replaces the first: module type, zones, port and auto-login all follow the
        // new file.
        pick(R.string.pref_access_credentials, "home.usf", usf4("VT"));
        assertEquals(4, mData.getModuleType());
        assertTrue(mData.isAutoLogin());
        // The PIN comes back as bytes; "2468" is the text that usf4 writes at offset 118.
        assertEquals("2468", new String(mData.getAutoLoginPin(), StandardCharsets.US_ASCII));
        zone = mData.getZones().get(0);
        assertEquals("Zone4", zone.getName());
        assertEquals("localhost", zone.getServer(0).getAddress());
        assertEquals(5544, mData.getDefaultClientPort());
        assertEquals(mActivity.getString(R.string.pref_connection_default_summary, "5544"), summary(R.string.pref_connection));

        // The content is plain text, yet a .p12 name is enough for it to be stored unchanged as
        // module parameters.
        byte[] pfx = "pkcs12 bytes".getBytes(StandardCharsets.US_ASCII);
        pick(R.string.pref_access_credentials, "me.p12", pfx);
        assertEquals(6, mData.getModuleType());
        assertTrue(java.util.Arrays.equals(pfx, mData.getModuleParams()));
        assertFalse(mData.isAutoLogin());
        // A PFX load leaves a single zone named PKI with no servers, and it also turns auto-login
        // off.
        assertEquals("PKI", mData.getZones().get(0).getName());
        assertEquals(0, mData.getZones().get(0).getServerCount());
        assertEquals(mActivity.getString(R.string.pref_access_credentials_file_summary, "me.p12"),
                summary(R.string.pref_access_credentials));
    }

    @Test
    public void importsConfiguration() throws Exception {
        // A USF 5 file with one server is loaded first, so the import has a zone to add its server
        // to.
        pick(R.string.pref_access_credentials, "office.usf", usf5());
        byte[] config;
        // example-config.json is loaded from the test resources of this class's package.
        // getResourceAsStream gives null when it is missing, and readAllBytes then throws.
        try (InputStream in = getClass().getResourceAsStream("example-config.json")) {
            config = in.readAllBytes();
        }
        pick(R.string.pref_import_config, "example-config.json", config);
        assertEquals(1, mData.getZones().get(0).getServerCount());  // nothing before the confirmation
        // confirmImport presses the positive button of the latest dialog, which applies the
        // import.
        confirmImport();

        ServerConfigurationZone zone = mData.getZones().get(0);
        // The imported server is appended after the USF server at index 0 rather than replacing
        // it.
        assertEquals(2, zone.getServerCount());
        ServerConfigurationAddress imported = zone.getServer(1);
        assertEquals("Imported", imported.getName());
        assertEquals("localhost", imported.getAddress());
        assertEquals(4500, imported.getClientPort());
        assertEquals("10.0.0.53", mData.getDns());
        assertFalse(mData.getRoutes().isAllTrafficCaptured());
        assertTrue(mData.getRoutes().containsRoute(new Route("192.168.10.0", 24)));

        // The DNS sub-screen is opened to check that its address row's summary shows the imported
        // address.
        row(R.string.pref_dns).performClick();
        idle();
        assertEquals(mActivity.getString(R.string.pref_dns_address_summary, "10.0.0.53"), summary(R.string.pref_dns_address));
    }

    @Test
    public void refusesBadFilesAndImportWithoutZone() throws Exception {
        // Byte 200 lies within the first 492 bytes covered by the SHA-1, so flipping its lowest
        // bit fails only the checksum.
        byte[] damaged = usf5();
        damaged[200] ^= 1;
        // All four files are refused. The stored name and module type asserted below are therefore
        // still the initial empty string and -1, and the summary still asks for a file.
        refused("notes.txt", usf5());                 // unknown extension
        refused("short.usf", new byte[1000]);              // neither USF size
        refused("damaged.usf", damaged);                   // bad checksum
        refused("magic.usf", usf4("XT"));                  // bad magic, checksum right
        assertEquals("", mData.getCredentialsFileName());
        assertEquals(-1, mData.getModuleType());
        assertEquals(mActivity.getString(R.string.pref_access_credentials_select_summary),
                summary(R.string.pref_access_credentials));

        // A server without an address is reported as a load failure of the whole file.
        pick(R.string.pref_import_config, "broken.json", "{\"servers\": [ {\"name\": \"no address\"} ]}".getBytes(StandardCharsets.UTF_8));
        confirmImport();
        assertEquals(mActivity.getString(R.string.pref_import_config_load_fail), ShadowToast.getTextOfLatestToast());

        // A well-formed server list fails at the server step when no credentials have loaded a
        // zone, and the zone list stays empty.
        pick(R.string.pref_import_config, "servers.json", "{\"servers\": [ {\"address\": \"localhost\"} ]}".getBytes(StandardCharsets.UTF_8));
        confirmImport();
        assertEquals(mActivity.getString(R.string.pref_import_server_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(mData.getZones().isEmpty());
    }

    private void refused(String name, byte[] content) throws Exception {
        // The toast is reset first, so the toast asserted below can only come from this pick.
        ShadowToast.reset();
        pick(R.string.pref_access_credentials, name, content);
        // The file name is the assertion message, so a failure shows which file was accepted.
        assertEquals(name, mActivity.getString(R.string.pref_access_credentials_load_fail), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks the item, answers the document picker it starts with a content URI of the given file.
     * Its stream gives at most 8 bytes a read or skip, as a provider's pipe may.
     */
    private void pick(int itemTitle, String name, byte[] content) throws Exception {
        // The last path segment is the name that Documents reports back to the activity.
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + name);
        // The supplier builds a fresh stream each time the URI is opened, so the same content can
        // be read more than once.
        shadowOf(mActivity.getContentResolver()).registerInputStreamSupplier(uri, () -> new FilterInputStream(new ByteArrayInputStream(content)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping every read at 8 bytes forces the reader to loop over short reads until
                // its buffer is full or the stream ends.
                return super.read(b, off, Math.min(len, 8));
            }

            @Override
            public long skip(long n) throws IOException {
                // Skips are capped the same way, so any skipping has to check the count actually
                // skipped.
                return super.skip(Math.min(n, 8));
            }
        });
        row(itemTitle).performClick();
        // The activity starts a chooser for a result; EXTRA_INTENT inside it carries the
        // ACTION_OPEN_DOCUMENT request.
        ShadowActivity.IntentForResult chooser = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent open = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // The result is delivered against the chooser intent that was actually started, so it is
        // matched to that request.
        shadowOf(mActivity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(uri));
        // Any work the activity posts while handling the result runs before the caller asserts.
        idle();
    }

    private void confirmImport() {
        // The latest dialog is taken to be the import confirmation; the isShowing check refuses a
        // dialog that has already closed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The row of the settings list shown now whose title is the given string. */
    private View row(int title) {
        // Only rows currently laid out are searched; the tall screen set by the class annotation
        // keeps them all laid out.
        RecyclerView list = mActivity.findViewById(com.elvefen.settingslibrary.R.id.settings_list);
        String text = mActivity.getString(title);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView t = child.findViewById(com.elvefen.settingslibrary.R.id.setting_item_title);
            // contentEquals compares with the TextView's CharSequence, so styled text needs no
            // conversion, and a child without a title view is skipped.
            if (t != null && text.contentEquals(t.getText())) {
                return child;
            }
        }
        // A missing row fails with its title here, instead of a null pointer later in the test.
        throw new AssertionError("no row " + text);
    }

    private String summary(int title) {
        // Reads the summary line of the same row that row() finds by title.
        return ((TextView) row(title).findViewById(com.elvefen.settingslibrary.R.id.setting_item_sum)).getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so clicks, results and dialogs take effect
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A USF 5 file as Usf5FileReader reads it: header (seed, magic "VT", version 1, salt) and the
     * free memory (one zone "Zone5", one server "Main" 127.0.0.1 id 7, client port 4433) masked with
     * the seed, the SHA-1 of the masked header before its end.
     */
    private static byte[] usf5() throws Exception {
        // 65536 bytes; the refusals show that a file of 1000 bytes matches neither USF size.
        byte[] f = new byte[65536];
        // The seed is stored in plain form at byte 0, and every masked byte depends on it.
        byte seed = 0x25;
        // Start of the region the class comment calls free memory. The field offsets below are
        // relative to it, and 1308 bytes from it are masked.
        int free = 40800 + 2976;
        f[0] = seed;
        put(f, 1, "VT");
        f[3] = 1;
        f[free + 1] = 1 << 3;                        // one server
        put(f, free + 9, "Zone5");                   // zone 0
        int s = free + 248;
        f[s] = (byte) 0x80;                          // enabled, zone 0
        f[s + 4] = 7;                                // id
        put(f, s + 8, "Main");
        f[s + 41] = 127;                             // type 0: IPv4
        f[s + 44] = 1;
        f[free + 1209] = (byte) (4433 & 0xff);
        f[free + 1210] = (byte) (4433 >> 8);
        // Bytes 1 to 491 are XORed with the seed plus their own index, while byte 0 stays clear.
        // For example, byte 1 ('V') is XORed with 0x26.
        for (int k = 1; k < 492; k++) {
            f[k] ^= (byte) (seed + k);
        }
        // The free region is masked the same way, with k counted from the start of the file rather
        // than the region, and the sum truncated to a byte.
        for (int k = free; k < free + 1308; k++) {
            f[k] ^= (byte) (seed + k);
        }
        // SHA-1 of the masked bytes 0..491 fills bytes 492..511. It is computed after masking, so
        // changing any of those bytes later breaks the checksum.
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(java.util.Arrays.copyOf(f, 492)), 0, f, 492, 20);
        return f;
    }

    /**
     * A USF 4 file by the layout of Usf4FileReader's class comment: zone 1 "Zone4" with the server
     * "Four" at localhost, client port 5544, auto-login with PIN 2468.
     */
    private static byte[] usf4(String magic) throws Exception {
        // 948 bytes long; the SHA-1 of bytes 0..927 fills the last 20, and nothing is masked.
        byte[] f = new byte[948];
        // The magic is a parameter so the refusal test can write "XT" with a correct checksum and
        // reach the magic check.
        put(f, 0, magic);
        f[2] = 4;
        f[3] = 1;                                    // one server
        f[116] = 1;
        f[117] = 4;
        put(f, 118, "2468");
        f[134] = (byte) (5544 & 0xff);
        f[135] = (byte) (5544 >> 8);
        f[136] = 0x10;                               // zone 1
        put(f, 137, "Zone4");
        f[176] = (byte) 0x90;                        // enabled, zone 1
        f[180] = 3;
        put(f, 184, "Four");
        f[216] = 1;                                  // address is a name
        put(f, 217, "localhost");
        // Computed after every field is written, so the checksum matches whatever magic was passed
        // in.
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(java.util.Arrays.copyOf(f, 928)), 0, f, 928, 20);
        return f;
    }

    private static void put(byte[] f, int offset, String s) {
        // The ASCII bytes are copied with no padding, so the rest of the field keeps the zeros of
        // the fresh array. A string running past the array end throws.
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, f, offset, b.length);
    }
}
