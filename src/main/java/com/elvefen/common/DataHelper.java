/*
 * Decodes little-endian integers from byte arrays at a given offset, and converts IPv4 dotted
 * subnet masks to and from prefix lengths. The byte readers mask each byte with 0xFF before
 * shifting, so the sign of a Java byte cannot spread into higher bits. The mask helpers treat a
 * mask as a 32-bit value held in a long. Route uses prefixToMask to show its prefix as a mask.
 */
package com.elvefen.common;

import java.util.Locale;

/**
 * Utility methods for network data conversion and IPv4 mask processing.
 */
public final class DataHelper {
    private DataHelper() {
    }

    /**
     * Convert 32bit signed integer in little endian to integer
     *
     * @param data 4 bytes array in little endian
     * @return The integer value
     */
    public static int arrayToInt(final byte[] data, final int offset) {
        // The byte at offset is the least significant. Indexes offset through offset+3 must be in
        // bounds, or an ArrayIndexOutOfBoundsException is thrown. Bytes 0x01 0x00 0x00 0x80 give
        // 0x80000001, which is a negative int.
        return (data[offset] & 0xFF) |
                ((data[offset + 1] & 0xFF) << 8) |
                ((data[offset + 2] & 0xFF) << 16) |
                ((data[offset + 3] & 0xFF) << 24);
    }

    /**
     * Convert 16bit signed integer in little endian to short
     *
     * @param data 2 bytes array in little endian
     * @return The integer value
     */
    public static short arrayToShort(final byte[] data, final int offset) {
        // The short cast keeps the sign: bytes 0xFF 0xFF give -1.
        return (short) ((data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8));
    }

    /**
     * Convert 32bit unsigned integer in little endian to long
     *
     * @param data 4 bytes array in little endian
     * @return The integer value
     */
    public static long arrayToUint(final byte[] data, final int offset) {
        // The OR is built as an int, then widened and masked so the top bit counts as a value bit:
        // bytes 0xFF 0xFF 0xFF 0xFF give 4294967295 rather than -1.
        return ((data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) |
                ((data[offset + 2] & 0xFF) << 16) |
                ((data[offset + 3] & 0xFF) << 24)) & 0xFFFFFFFFL;
    }

    /**
     * Convert 16bit unsigned integer in little endian to integer
     *
     * @param data 2 bytes array in little endian
     * @return The integer value
     */
    public static int arrayToUshort(final byte[] data, final int offset) {
        // Bytes 0xFF 0xFF give 65535.
        return ((data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8)) & 0xFFFF;
    }

    /**
     * Convert Subnet Mask to Network Prefix Length
     *
     * @param subnetMask Subnet Mask
     * @return Network Prefix Length. Returns -1 if IP address has invalid format
     */
    public static int maskToPrefix(final String subnetMask) {
        // The format check is delegated to Utils, and anything it rejects yields -1 before any
        // parsing.
        if (Utils.isIpAddressInvalid(subnetMask)) {
            return -1;
        }

        String[] octets = subnetMask.split("\\.");
        long binaryMask = 0;

        // converting to binary
        for (int i = 0; i < 4; i++) {
            binaryMask = (binaryMask << 8) | Integer.parseInt(octets[i]);
        }

        int numBits = 32;

        // Dropping zero bits from the LSB until the first 1 is reached
        for (int i = 0; i < 32; i++) {
            // Trailing zeros are counted off. 0xFFFFFF00 loses 8 bits, leaving numBits at 24 and
            // the value 0xFFFFFF. An all-zero mask loses all 32 bits and returns 0.
            if ((binaryMask & 0x01) == 0) {
                numBits--;
                binaryMask >>= 1;
            } else
                break;
        }

        // checking that after the first found 1 only 1 are on the beginning
        for (int i = 32 - numBits; i < 32; i++) {
            if ((binaryMask & 0x01) == 0) {
                return -1;
            }

            binaryMask >>= 1;
        }

        return numBits;
    }

    /**
     * Convert Network Prefix Length to Subnet Mask
     *
     * @param prefix Network Prefix Length
     * @return Subnet Mask
     */
    public static String prefixToMask(final int prefix) {
        long binaryMask = ((1L << prefix) - 1) << (32 - prefix);

        // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        return String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                (binaryMask >> 24) & 0xFF,
                (binaryMask >> 16) & 0xFF,
                (binaryMask >> 8) & 0xFF,
                (binaryMask) & 0xFF);
    }
}
