/*
 * Parses a version-5 USF file from a stream. The file has a 512-byte header, then parameter bytes,
 * then a block of server configuration far into the file. parse reads the header and hands it to
 * decryptAndValidateHeader. That method checks a SHA-1 digest over the raw bytes, XORs the rest
 * with a seed-based keystream, checks the magic and version, and keeps the serial number, salt and
 * auto-login PIN. parse then reads the parameters, appends the serial number to them, skips ahead
 * and reads the server block. setFreeMemoryValues decodes that block with the same keystream into
 * the zone and server list held in the base class. from is the only way to get an instance and
 * returns null when any step fails.
 */
package com.elvefen.settings;

import com.elvefen.common.DataHelper;
import com.elvefen.common.ServerConfigurationAddress;
import com.elvefen.common.ServerConfigurationZone;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Usf5FileReader extends UsfFileReader
{
    /**
     * The AUTO_LOGIN, CHECKSUM, FILE_MAGIC, SALT, SEED, SERIAL_NUMBER and VERSION offsets are
     * positions in the header. The ZONES, SERVERS and CLIENT_DEFAULT_PORT offsets are positions in
     * the block read at FREE_MEMORY_OFFSET. The SERVER_* and KIPS_PORT offsets are relative to one
     * 80-byte server record.
     */
    private static  final int               AUTO_LOGIN_OFFSET       = 124;
    /**
     * The 20-byte SHA-1 digest fills header bytes 492 to 511 and covers bytes 0 to 491.
     */
    private static  final int               CHECKSUM_OFFSET         = 492;
    private static  final int               CLIENT_DEFAULT_PORT_OFFSET = 1209;
    private static  final int               DEVELOPER_MEMORY_SIZE   = 8*1024;
    private         static   final String   FILE_MAGIC              = "VT";
    private static  final int               FILE_MAGIC_OFFSET       = 1;
    private static  final int               FILE_MAGIC_SIZE         = 2;
    /**
     * 43776 bytes from the start of the file. It is also passed to mess as the keystream offset,
     * so the block is decoded as if it were still at its file position.
     */
    private static  final int               FREE_MEMORY_OFFSET      = 40800 + 2976;
    private static  final int               FREE_MEMORY_WRITTEN_SIZE= 1308;
    private static  final int               HEADER_SIZE             = 512;
    private static  final int               KEY_MEMORY_SIZE         = 2304;
    private static  final int               KIPS_PORT_OFFSET        = 73;
    private static  final int               LOCK_SIZE               = 32;
    private static  final int               PARAMS_SIZE             = 32;
    private static  final int               SALT_OFFSET             = 52;
    private static  final int               SALT_SIZE               = 64;
    private static  final int               SEED_OFFSET             = 0;
    private static  final int               SERIAL_NUMBER_OFFSET    = 36;
    private static  final int               SERIAL_NUMBER_SIZE      = 16;
    private static  final int               SERVERS_OFFSET          = 248;
    /**
     * Room for 960 / 80 = 12 server records; setFreeMemoryValues rejects a larger count.
     */
    private static  final int               SERVERS_SIZE            = 8*120;
    private static  final int               SERVER_ADDRESS_OFFSET   = 41;
    private static  final int               SERVER_ADDRESS_SIZE     = 32;
    private static  final int               SERVER_ENABLE_OFFSET    = 0;
    private static  final int               SERVER_ID_OFFSET        = 4;
    private static  final int               SERVER_NAME_OFFSET      = 8;
    private static  final int               SERVER_NAME_SIZE        = 32;
    private static  final int               SERVER_SIZE             = 80;
    private static  final int               SERVER_TYPE_OFFSET      = 40;
    private static  final int               SERVER_WEIGHT_OFFSET    = 1;
    public  static  final int               USF_VERSION             = 5;
    private static  final int               USER_MEMORY_SIZE        = 32*1024;
    private static  final int               VERSION                 = 1;
    private static  final int               VERSION_OFFSET          = 3;
    private static  final int               ZONES_OFFSET            = 8;
    private static  final int               ZONES_SIZE              = 240;
    private static  final int               ZONE_NUMBER_OFFSET      = 0;

    private         boolean                 mIsAutoLogin            = false;
    private         byte []                 mAutoLoginPin           = null;
    /**
     * Header byte 0, which is never XORed; it seeds every later call to mess.
     */
    private         byte                    mSeed;
    private         byte []                 mSerialNum;

    private Usf5FileReader()
    {
    }

    private String nullTerminatedString(byte[] arr, int offset, int length)
    {
        // Decodes with the platform default charset and keeps the text before the first NUL, so
        // zero-padded fixed-width fields come back trimmed; "abc\0\0" gives "abc".
        return new String(arr, offset, length).split("\0")[0];
    }

    /**
     * Walks number records of 80 bytes each. The first byte of a record holds both the zone number
     * (bits 4 to 6) and the enabled flag (bit 7); the second byte holds the weight in its low 7
     * bits. Each server is attached to the first zone in mZones with the same number, and a server
     * whose zone is not in the list is dropped.
     */
    private void addServers(int number, byte[] servers)
    {
        ServerConfigurationAddress server = null;

        for ( int index = 0; ( index < number * SERVER_SIZE ); index+= SERVER_SIZE)
        {
            byte zoneNumber =  getZoneNum(servers[index + SERVER_ENABLE_OFFSET]);
            boolean isServerEnabled = getServerEnabled(servers[index + SERVER_ENABLE_OFFSET]);
            int priority = getServerWeight(servers[index + SERVER_WEIGHT_OFFSET]);
            long serverId = DataHelper.arrayToUint(servers, index + SERVER_ID_OFFSET);
            String serverName = nullTerminatedString(servers, index + SERVER_NAME_OFFSET, SERVER_NAME_SIZE);
            short clientPort = DataHelper.arrayToShort(servers, index + KIPS_PORT_OFFSET);
            String address;
            if ( servers[index + SERVER_TYPE_OFFSET] == 0 )
                address = String.format(Locale.ENGLISH, "%d.%d.%d.%d", (servers[index + SERVER_ADDRESS_OFFSET] & 0xff),
                        (servers[index + SERVER_ADDRESS_OFFSET + 1] & 0xff),
                        (servers[index + SERVER_ADDRESS_OFFSET + 2] & 0xff),
                        (servers[index + SERVER_ADDRESS_OFFSET + 3] & 0xff));
            else
                address = nullTerminatedString(servers, index + SERVER_ADDRESS_OFFSET, SERVER_ADDRESS_SIZE);
            server = new ServerConfigurationAddress(serverName, address, serverId, clientPort, isServerEnabled, priority);

            for ( ServerConfigurationZone z : mZones )
            {
                if ( z.getZoneNumber() == zoneNumber )
                {
                    z.addAddress(server);
                    break;
                }
            }
        }
    }

    private void addZone(byte []buffer)
    {
        // Reads one zone record from the start of buffer: byte 0 carries the zone number and
        // selection mode, a 32-byte name follows, and the access code is read at byte 33.
        byte zoneNumber =  getZoneNum(buffer[ZONE_NUMBER_OFFSET]);
        boolean randomSelection = getSelectionMode(buffer[ZONE_NUMBER_OFFSET]);
        String zoneName = nullTerminatedString(buffer, ZONE_NUMBER_OFFSET + 1, SERVER_NAME_SIZE);
        long accessCode = DataHelper.arrayToUint(buffer, ZONE_NUMBER_OFFSET + 1 + SERVER_NAME_SIZE);
        // Not read from the buffer; every zone gets true.
        boolean firstAttemptAutomatic = true;

        ServerConfigurationZone zone = new ServerConfigurationZone(zoneName, zoneNumber, accessCode, randomSelection, firstAttemptAutomatic);
        mZones.add(zone);
    }

    private boolean decryptAndValidateHeader(byte []buffer)
    {
        // Runs in a fixed order. The digest is checked over the bytes as stored, before any XOR.
        // mess then decodes everything from byte 1 on, and the magic and version are checked on
        // the decoded bytes. Serial, salt and PIN are kept only after those checks pass. The
        // do/while(false) lets each failed check break out to the single return.
        int index;
        boolean result = true;

        do
        {
            if (!validateChecksum(Arrays.copyOfRange(buffer, SEED_OFFSET, CHECKSUM_OFFSET), Arrays.copyOfRange(buffer, CHECKSUM_OFFSET, HEADER_SIZE)))
            {
                result = false;
                break;
            }

            mSeed = buffer[SEED_OFFSET];
            // Decoding starts at 1 with offset 0, so header byte i is XORed with (byte)(seed + i).
            mess(buffer, SEED_OFFSET + 1, 0);

            for (index = 0; index < FILE_MAGIC_SIZE; index++)
            {
                if (buffer[index + FILE_MAGIC_OFFSET] != FILE_MAGIC.charAt(index))
                {
                    result = false;
                    break;
                }
            }

            if (!result)
                break;

            if ( buffer[VERSION_OFFSET] != VERSION ) {
                result = false;
                break;
            }

            mSerialNum = Arrays.copyOfRange(buffer, SERIAL_NUMBER_OFFSET, SERIAL_NUMBER_OFFSET + SERIAL_NUMBER_SIZE);
            mSalt = Arrays.copyOfRange(buffer, SALT_OFFSET, SALT_OFFSET + SALT_SIZE);

            // Any flag value other than 1 counts as no auto-login and leaves mAutoLoginPin null.
            if ( 1 == buffer[AUTO_LOGIN_OFFSET] )
            {
                mIsAutoLogin = true;
                // The byte after the flag holds the PIN length, the PIN follows it.
                mAutoLoginPin = Arrays.copyOfRange(buffer, AUTO_LOGIN_OFFSET + 2, AUTO_LOGIN_OFFSET + 2 + buffer[AUTO_LOGIN_OFFSET + 1]);
            }
            else
            {
                mIsAutoLogin = false;

            }

        } while( false );

        return result;
    }

    public static Usf5FileReader from(String fileName, InputStream is)
    {
        Usf5FileReader result = new Usf5FileReader();
        // Hands back the reader only when parse succeeds, otherwise null.
        return ( ( result.parse(fileName, is) ) ? result : null );
    }

    private boolean getSelectionMode(byte value)
    {
        // The value passed on as randomSelection: true when bit 7 is clear, false when it is set.
        return (((value & 0x80) >> 7) == 0);
    }

    private int getServerCnt(byte value)
    {
        // Bits 3 to 6, so the count ranges 0 to 15; e.g. 0x28 gives 5.
        return (((value & 0x78) >> 3));
    }

    private int getServerWeight(byte value)
    {
        // Low 7 bits, so weights range 0 to 127.
        return (value & 0x7F);
    }

    private boolean getServerEnabled(byte value)
    {
        return (1 == ((value & 0x80) >> 7));
    }

    private byte getZoneNum(byte value)
    {
        // Bits 4 to 6, so zone numbers range 0 to 7. For example, 0xB0 gives zone 3, while its bit
        // 7 also marks the server enabled.
        return (byte)(((value & 0x70) >> 4));
    }

    private void mess(byte []arr, int start, int offset)
    {
        // XORs every byte from start to the end of arr in place with (byte)(mSeed + offset +
        // index). With seed 5 and offset 0, byte 3 is XORed with 8. Applying it twice with the
        // same arguments restores the input.
        int seed = mSeed + offset;
        for ( int index = start; index < arr.length; index++ )
            arr[index] ^= ((byte)(seed + index));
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
        // Reads in file order: the header, a 32-byte block that is skipped, 32 parameter bytes,
        // then a skip to the block at FREE_MEMORY_OFFSET. mParams is built as 48 bytes, the 32
        // read plus the 16-byte serial number from the header. A short read or an IOException
        // makes it return false, and mFileName is set only on success.
        boolean result;
        do
        {
            try
            {
                byte []header = new byte[HEADER_SIZE];
                if (readFully(is, header, 0, HEADER_SIZE) != HEADER_SIZE) {
                    result = false;
                    break;
                }

                if (!decryptAndValidateHeader(header))
                {
                    result = false;
                    break;
                }

                skipFully(is, LOCK_SIZE);

                mParams = new byte[PARAMS_SIZE + SERIAL_NUMBER_SIZE];
                int len;
                len = readFully(is, mParams, 0, PARAMS_SIZE);
                result = (len == PARAMS_SIZE);
                if (!result)
                    break;

                System.arraycopy(mSerialNum, 0, mParams, PARAMS_SIZE, SERIAL_NUMBER_SIZE);

                // 43776 minus the 576 bytes already consumed (512 + 32 + 32) leaves 43200 bytes to
                // skip.
                int extraSize = FREE_MEMORY_OFFSET - ( HEADER_SIZE + LOCK_SIZE + PARAMS_SIZE );
                skipFully(is, extraSize);

                byte[] free = new byte[FREE_MEMORY_WRITTEN_SIZE];
                len = readFully(is, free, 0, FREE_MEMORY_WRITTEN_SIZE);
                result = (len == FREE_MEMORY_WRITTEN_SIZE);
                if (!result) {
                    break;
                }

                result = setFreeMemoryValues(free);
                if (!result)
                    break;

                this.mFileName = fileName;

            }
            catch( IOException e )
            {
                result = false;
            }

        } while( false );

        return result;
    }

    private boolean setFreeMemoryValues(byte []free)
    {
        // Decodes the block in place using the file-position offset, then takes the server count
        // from bits 3 to 6 of byte 1. Zones come from bytes 8 to 247 and servers from bytes 248 to
        // 1207. The zone must be added first, because addServers only attaches servers to zones
        // already in the list.
        mess(free, 0, FREE_MEMORY_OFFSET);

        int number = getServerCnt(free[1]);
        if ( number > SERVERS_SIZE / SERVER_SIZE )
            return false;

        mClientDefaultPort = DataHelper.arrayToUshort(free, CLIENT_DEFAULT_PORT_OFFSET);

        byte []zones = Arrays.copyOfRange(free, ZONES_OFFSET - SEED_OFFSET, SERVERS_OFFSET - SEED_OFFSET);
        addZone(zones);

        byte []servers = Arrays.copyOfRange(free, SERVERS_OFFSET - SEED_OFFSET, SERVERS_OFFSET + SERVERS_SIZE - SEED_OFFSET);
        addServers(number, servers);

        return true;
    }

    private boolean validateChecksum(byte []buffer, byte []checksum)
    {
        // Compares the SHA-1 digest of buffer with checksum. A length mismatch or an unavailable
        // algorithm also yields false.
        boolean ok = true;
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte []digest = md.digest(buffer);
            ok = Arrays.equals(digest, checksum);
        }
        catch (NoSuchAlgorithmException ignored)
        {
            ok = false;
        }

        return ok;
    }
}
