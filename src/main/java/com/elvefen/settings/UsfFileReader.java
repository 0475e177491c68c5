/*
 * Base for readers of USF files of different versions. A subclass's parse fills the shared fields
 * (file name, zones, client port, parameter bytes and salt), and the getters here expose them.
 * getCompactParams packs salt and parameters into the form that SettingsDataManager.setUsf stores.
 */
package com.elvefen.settings;

import com.elvefen.common.ServerConfigurationZone;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public abstract class UsfFileReader
{
    protected   String                      mFileName;
    protected   ArrayList<ServerConfigurationZone>  mZones = new ArrayList<ServerConfigurationZone>();
    protected   int                         mClientDefaultPort = 0;

    protected   byte[]                      mParams;
    protected   byte[]                      mSalt;

    /**
     * Subclasses that support auto-login override this and isAutoLogin.
     */
    public byte[] getAutoLoginPin() { return null; }

    int getClientDefaultPort() { return mClientDefaultPort; }

    /**
     * @return salt followed by the parameters, with the auto-login flag at the end.
     */
    public  byte []             getCompactParams()
    {
        // For a version-5 file this is 64 salt bytes + 48 parameter bytes + 1 flag byte = 113.
        // mSalt and mParams must already be set by a successful parse.
        byte []mod = new byte[mSalt.length + mParams.length + 1];
        System.arraycopy(mSalt, 0, mod, 0, mSalt.length);
        System.arraycopy(mParams, 0, mod, mSalt.length, mParams.length);
        mod[mod.length - 1] = (byte) (isAutoLogin() ? 1 : 0);

        return mod;
    }

    public String getName() { return mFileName; }

    public byte[]               getParams() { return mParams; }

    byte[]                      getSalt() { return mSalt; }

    ArrayList<ServerConfigurationZone>              getZones() { return mZones; }

    public boolean isAutoLogin() { return false; }
    abstract boolean parse(String fileName, InputStream is);
    public abstract int getUsfVersion();

    /**
     * One read or skip of a stream may stop short of what was asked. These go on until all is done
     * or the stream ends; readFully gives the count read.
     */
    static int readFully(InputStream is, byte[] buffer, int offset, int length) throws IOException
    {
        int done = 0;
        // A read returning 0 or -1 ends the loop, so a result below length means the stream ran
        // out.
        for ( int n; done < length && ( n = is.read(buffer, offset + done, length - done) ) > 0; done += n );
        return done;
    }

    static void skipFully(InputStream is, long count) throws IOException
    {
        // Stops when skip returns 0, so near the end of the stream fewer bytes may be skipped
        // without an error.
        for ( long n; count > 0 && ( n = is.skip(count) ) > 0; count -= n );
    }
}
