/*
 * Checks the static validators in Utils and the mask conversions in DataHelper, using fixed inputs
 * at and just past each limit in a single test method. Nothing is shared between the checks and no
 * call order is needed. Most assertions pass the input as their message, so a failure names the
 * value that broke it.
 */
package com.elvefen.common;

import org.junit.Test;

import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The validation rules the server, route, number and DNS dialogs rest on, at their boundaries. */
public class UtilsTest {

    @Test
    public void validationRulesAtTheirBoundaries() {
        // IPv4 address (route address, DNS through the regex, server address)
        for (String ip : new String[]{"0.0.0.0", "255.255.255.255", "10.0.0.1"}) {
            // Each dotted quad must be valid for isIpAddressInvalid and must also match the
            // server-address regex, so the two rules agree on these addresses.
            assertFalse(ip, Utils.isIpAddressInvalid(ip));
            // Pattern.matches anchors the regex at both ends, so the whole string has to be an
            // address, not just its start.
            assertTrue(ip, Pattern.matches(Utils.getServerIpValidationRegex(), ip));
        }
        // An octet over 255, three or five parts, an empty octet, the empty string and null all
        // count as invalid rather than throwing.
        for (String ip : new String[]{"256.0.0.0", "10.0.0.256", "1.2.3", "1.2.3.4.5", "1..2.3", "", null}) {
            // String.valueOf turns the null case into the message text "null", because the message
            // parameter has to be a String.
            assertTrue(String.valueOf(ip), Utils.isIpAddressInvalid(ip));
        }
        // A trailing letter makes the full match fail, showing that a valid prefix alone does not
        // satisfy the regex.
        assertFalse(Pattern.matches(Utils.getServerIpValidationRegex(), "10.0.0.1x"));

        // server address: an IPv4 address or a host name, but digits and dots only as an address
        for (String address : new String[]{"10.0.0.1", "localhost", "vpn-1.example.com", "a"}) {
            // A single letter is already a valid host name, and a hyphen inside a label is
            // allowed.
            assertFalse(address, Utils.isHostnameAndServerIpAddressInvalid(address));
        }
        // A label may not start or end with a hyphen, be empty, or contain an underscore. A string
        // of only digits and dots that is not a valid IPv4 address is refused rather than read as
        // a name.
        for (String address : new String[]{"256.1.1.1", "1.2.3", "-vpn.com", "vpn-.com", "vpn..com",
                "vpn_1.com", "", null}) {
            assertTrue(String.valueOf(address), Utils.isHostnameAndServerIpAddressInvalid(address));
        }

        // inclusive ranges as typed (port 300..65535, server id 1..9999), not numbers refused
        assertTrue(Utils.isIntegerInRange("300", 300, 65535));
        // Both bounds are inclusive: 300 and 65535 pass, while 299 and 65536, one outside each
        // end, fail.
        assertTrue(Utils.isIntegerInRange("65535", 300, 65535));
        assertFalse(Utils.isIntegerInRange("299", 300, 65535));
        assertFalse(Utils.isIntegerInRange("65536", 300, 65535));
        assertFalse(Utils.isIntegerInRange("0", 1, 9999));
        // A leading space, a trailing letter, the empty string, null and 3000000000 (beyond int)
        // all return false even with the widest range. So unparsable text is refused, not thrown.
        for (String notNumber : new String[]{"", "12a", " 300", "3000000000", null}) {
            assertFalse(String.valueOf(notNumber), Utils.isIntegerInRange(notNumber, 0, Integer.MAX_VALUE));
        }

        // route: the address is the network of its prefix 0..32
        assertTrue(Utils.isPrefixValid("10.1.0.0", 16));
        assertFalse(Utils.isPrefixValid("10.1.0.1", 16));
        assertTrue(Utils.isPrefixValid("0.0.0.0", 0));
        assertFalse(Utils.isPrefixValid("10.0.0.0", 0));
        // A /32 has no host bits, so any valid address is its own network.
        assertTrue(Utils.isPrefixValid("10.0.0.1", 32));
        // Prefixes outside 0..32 are refused, as is an address with only three parts.
        assertFalse(Utils.isPrefixValid("10.0.0.0", 33));
        assertFalse(Utils.isPrefixValid("10.0.0.0", -1));
        assertFalse(Utils.isPrefixValid("10.0.0", 8));

        // subnet mask to prefix: contiguous masks only, and back through prefixToMask
        for (int prefix : new int[]{0, 1, 24, 31, 32}) {
            // prefixToMask followed by maskToPrefix returns the same prefix, including the edges 0
            // and 32.
            assertEquals(prefix, DataHelper.maskToPrefix(DataHelper.prefixToMask(prefix)));
        }
        assertEquals(24, DataHelper.maskToPrefix("255.255.255.0"));
        // -1 is returned for a non-contiguous mask (ones after a zero) and for an octet above 255.
        assertEquals(-1, DataHelper.maskToPrefix("255.0.255.0"));
        assertEquals(-1, DataHelper.maskToPrefix("255.255.256.0"));
    }
}
