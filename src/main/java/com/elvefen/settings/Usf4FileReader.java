/*
 * Reads a version 4 USF file into the salt, parameters, client default port, auto-login PIN, zone
 * and servers that callers of the reader use. from() creates a reader and runs parse(), which
 * reads exactly 948 bytes, checks the SHA-1 trailer, magic, version, server count and PIN length,
 * then copies the fields. addZone must run before addServers, since servers are only attached to a
 * zone already in mZones. Any failed check makes from return null.
 */
package com.elvefen.settings;

import com.elvefen.common.DataHelper;
import com.elvefen.common.ServerConfigurationAddress;
import com.elvefen.common.ServerConfigurationZone;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Reads a version 4 USF file: exactly 948 bytes, stored in the clear, little-endian numbers.
 * This layout is the project's own; it keeps the fields of the USF 5 format in a smaller file.
 * <pre>
 * offset size
 *    0     2  magic "VT"
 *    2     1  layout version, 4
 *    3     1  number of servers, 0..9
 *    4    16  serial number
 *   20    64  salt
 *   84    32  parameters
 *  116     1  auto-login flag, 1 = on
 *  117     1  auto-login PIN length, 0..16
 *  118    16  auto-login PIN
 *  134     2  client default port
 *  136    37  zone: flags byte (bits 4..6 zone number, bit 7 set = fixed server order),
 *             name (32, NUL padded), access code (4)
 *  173     3  reserved
 *  176   720  9 server records of 80 bytes, as in USF 5:
 *             0 flags (bit 7 enabled, bits 4..6 zone number), 1 weight (bits 0..6),
 *             4 id (4), 8 name (32), 40 address type (0 = IPv4 in 4 bytes, else a name),
 *             41 address (32), 73 client port (2), rest reserved
 *  896    32  reserved
 *  928    20  SHA-1 of bytes 0..927
 * </pre>
 * Parameters are returned followed by the serial number, as for USF 5.
 */
public class Usf4FileReader extends UsfFileReader
{
    /**
     * Byte offsets and sizes within the 948-byte file and within each 80-byte server record; they
     * must agree with the layout table above.
     */
    private static  final int               AUTO_LOGIN_OFFSET       = 116;
    private static  final int               AUTO_LOGIN_PIN_SIZE     = 16;
    private static  final int               CHECKSUM_OFFSET         = 928;
    private static  final int               CLIENT_DEFAULT_PORT_OFFSET = 134;
    private         static   final String   FILE_MAGIC              = "VT";
    private static  final int               FILE_MAGIC_OFFSET       = 0;
    private static  final int               FILE_SIZE               = 948;
    private static  final int               KIPS_PORT_OFFSET        = 73;
    private static  final int               PARAMS_OFFSET           = 84;
    private static  final int               PARAMS_SIZE             = 32;
    private static  final int               SALT_OFFSET             = 20;
    private static  final int               SALT_SIZE               = 64;
    private static  final int               SERIAL_NUMBER_OFFSET    = 4;
    private static  final int               SERIAL_NUMBER_SIZE      = 16;
    private static  final int               SERVERS_MAX             = 9;
    private static  final int               SERVERS_NUMBER_OFFSET   = 3;
    private static  final int               SERVERS_OFFSET          = 176;
    private static  final int               SERVER_ADDRESS_OFFSET   = 41;
    private static  final int               SERVER_ADDRESS_SIZE     = 32;
    private static  final int               SERVER_ENABLE_OFFSET    = 0;
    private static  final int               SERVER_ID_OFFSET        = 4;
    private static  final int               SERVER_NAME_OFFSET      = 8;
    private static  final int               SERVER_NAME_SIZE        = 32;
    private static  final int               SERVER_SIZE             = 80;
    private static  final int               SERVER_TYPE_OFFSET      = 40;
    private static  final int               SERVER_WEIGHT_OFFSET    = 1;
    public  static  final int               USF_VERSION             = 4;
    private static  final int               VERSION_OFFSET          = 2;
    private static  final int               ZONE_OFFSET             = 136;

    /**
     * Set only by parse when the auto-login flag byte is exactly 1; otherwise the PIN stays null.
     */
    private         boolean                 mIsAutoLogin            = false;
    private         byte []                 mAutoLoginPin           = null;

    /**
     * Private, so instances come only from from(), which returns them only after a successful
     * parse.
     */
    private Usf4FileReader()
    {
    }

    private String nullTerminatedString(byte[] arr, int offset, int length)
    {
        // Keeps the text before the first NUL, e.g. a 32-byte field holding "Main" and 28 NULs
        // gives "Main"; bytes are decoded with the platform default charset.
        return new String(arr, offset, length).split("\0")[0];
    }

    private void addServers(int number, byte[] buffer)
    {
        // Walks the first number records, 80 bytes apart from offset 176; e.g. with 3 servers
        // index takes 176, 256 and 336.
        for ( int index = SERVERS_OFFSET; index < SERVERS_OFFSET + number * SERVER_SIZE; index += SERVER_SIZE )
        {
            // For flags byte 0xA0, bit 7 is set, so the server is enabled, and (0xA0 & 0x70) >> 4
            // = 2, so it belongs to zone 2.
            byte zoneNumber = (byte)((buffer[index + SERVER_ENABLE_OFFSET] & 0x70) >> 4);
            boolean isServerEnabled = ((buffer[index + SERVER_ENABLE_OFFSET] & 0x80) != 0);
            // Bit 7 of the weight byte is dropped, giving 0..127.
            int priority = buffer[index + SERVER_WEIGHT_OFFSET] & 0x7F;
            long serverId = DataHelper.arrayToUint(buffer, index + SERVER_ID_OFFSET);
            String serverName = nullTerminatedString(buffer, index + SERVER_NAME_OFFSET, SERVER_NAME_SIZE);
            int clientPort = DataHelper.arrayToUshort(buffer, index + KIPS_PORT_OFFSET);
            String address;
            // Type 0 means four raw address bytes; masking with 0xff turns Java's signed bytes
            // into 0..255, so byte -64 prints as 192.
            if ( buffer[index + SERVER_TYPE_OFFSET] == 0 )
                address = String.format(Locale.ENGLISH, "%d.%d.%d.%d", (buffer[index + SERVER_ADDRESS_OFFSET] & 0xff),
                        (buffer[index + SERVER_ADDRESS_OFFSET + 1] & 0xff),
                        (buffer[index + SERVER_ADDRESS_OFFSET + 2] & 0xff),
                        (buffer[index + SERVER_ADDRESS_OFFSET + 3] & 0xff));
            else
                address = nullTerminatedString(buffer, index + SERVER_ADDRESS_OFFSET, SERVER_ADDRESS_SIZE);

            // Attaches the server to the zone with its zone number; a record whose zone number
            // matches no zone is not kept.
            for ( ServerConfigurationZone z : mZones )
            {
                if ( z.getZoneNumber() == zoneNumber )
                {
                    z.addAddress(new ServerConfigurationAddress(serverName, address, serverId, clientPort, isServerEnabled, priority));
                    break;
                }
            }
        }
    }

    private void addZone(byte []buffer)
    {
        byte zoneNumber = (byte)((buffer[ZONE_OFFSET] & 0x70) >> 4);
        // Bit 7 clear means random selection, set means fixed order; e.g. flags 0x90 is zone 1
        // with fixed order.
        boolean randomSelection = ((buffer[ZONE_OFFSET] & 0x80) == 0);
        String zoneName = nullTerminatedString(buffer, ZONE_OFFSET + 1, SERVER_NAME_SIZE);
        // The access code follows the 32-byte name, at offset 169.
        long accessCode = DataHelper.arrayToUint(buffer, ZONE_OFFSET + 1 + SERVER_NAME_SIZE);

        mZones.add(new ServerConfigurationZone(zoneName, zoneNumber, accessCode, randomSelection, true));
    }

    public static Usf4FileReader from(String fileName, InputStream is)
    {
        Usf4FileReader result = new Usf4FileReader();
        // Returns null when parse refuses the file, so callers test for null rather than catching
        // exceptions.
        return ( ( result.parse(fileName, is) ) ? result : null );
    }

    private boolean validateChecksum(byte []buffer)
    {
        try
        {
            // Hashes bytes 0..927 and compares the 20-byte digest with bytes 928..947; a missing
            // SHA-1 provider counts as a bad file.
            byte []digest = MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(buffer, 0, CHECKSUM_OFFSET));
            return Arrays.equals(digest, Arrays.copyOfRange(buffer, CHECKSUM_OFFSET, FILE_SIZE));
        }
        catch (NoSuchAlgorithmException ignored)
        {
            return false;
        }
    }

    @Override
    public byte[] getAutoLoginPin()
    {
        return mAutoLoginPin;
    }

    @Override
    public int getUsfVersion() {
        return USF_VERSION;
    }

    @Override
    public boolean isAutoLogin()
    {
        return mIsAutoLogin;
    }

    @Override
    boolean parse(String fileName, InputStream is)
    {
        byte []buffer = new byte[FILE_SIZE];
        try
        {
            if ( readFully(is, buffer, 0, FILE_SIZE) != FILE_SIZE )
                return false;
        }
        catch( IOException e )
        {
            return false;
        }

        // The checksum is verified before any field is read, so a corrupted count or length is
        // never acted on.
        if ( !validateChecksum(buffer) )
            return false;

        for ( int index = 0; index < FILE_MAGIC.length(); index++ )
        {
            if ( buffer[FILE_MAGIC_OFFSET + index] != FILE_MAGIC.charAt(index) )
                return false;
        }

        // Count and PIN length are read unsigned; the limits keep reads inside their fields: 9
        // servers end at byte 896, and a 16-byte PIN ends at 134, where the port starts.
        int number = buffer[SERVERS_NUMBER_OFFSET] & 0xFF;
        int pinLength = buffer[AUTO_LOGIN_OFFSET + 1] & 0xFF;
        if ( ( buffer[VERSION_OFFSET] != USF_VERSION ) || ( number > SERVERS_MAX ) || ( pinLength > AUTO_LOGIN_PIN_SIZE ) )
            return false;

        mSalt = Arrays.copyOfRange(buffer, SALT_OFFSET, SALT_OFFSET + SALT_SIZE);
        // 48 bytes: parameters at 0..31, serial number at 32..47.
        mParams = new byte[PARAMS_SIZE + SERIAL_NUMBER_SIZE];
        System.arraycopy(buffer, PARAMS_OFFSET, mParams, 0, PARAMS_SIZE);
        System.arraycopy(buffer, SERIAL_NUMBER_OFFSET, mParams, PARAMS_SIZE, SERIAL_NUMBER_SIZE);

        // Only the value 1 turns auto-login on; the PIN is the first pinLength bytes after the
        // length byte, starting at offset 118.
        if ( 1 == buffer[AUTO_LOGIN_OFFSET] )
        {
            mIsAutoLogin = true;
            mAutoLoginPin = Arrays.copyOfRange(buffer, AUTO_LOGIN_OFFSET + 2, AUTO_LOGIN_OFFSET + 2 + pinLength);
        }

        mClientDefaultPort = DataHelper.arrayToUshort(buffer, CLIENT_DEFAULT_PORT_OFFSET);

        // The zone must exist before the servers are added, since addServers only attaches servers
        // to known zones.
        addZone(buffer);
        addServers(number, buffer);

        mFileName = fileName;
        return true;
    }
}
