/*
 * Chooses the USF reader by stream size: 65536 bytes goes to Usf5FileReader and 948 to
 * Usf4FileReader. Any other size, a failed parse or an IOException gives null. The choice relies
 * on available() reporting the whole stream length.
 */
package com.elvefen.settings;

import java.io.IOException;
import java.io.InputStream;

public class UsfFileReaderHandler
{
    private static final int USF5_SIZE = 65536;
    private static final int USF4_SIZE = 948;
    public static UsfFileReader from(String fileName, InputStream stream)
    {
        UsfFileReader streamReader = null;
        try
        {
            int fileSize = stream.available();
            if ( USF5_SIZE == fileSize )
                streamReader = Usf5FileReader.from(fileName, stream);
            else if ( USF4_SIZE == fileSize )
                streamReader = Usf4FileReader.from(fileName, stream);
        }
        catch (IOException ignored) {}

        return streamReader;
    }
}
