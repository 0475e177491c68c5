/*
 * Stand-in for the VPN device, which Robolectric does not have. VpnService.Builder.establish()
 * gives a real open descriptor (a new temporary file) in place of the tun interface, and its
 * detachFd hands that descriptor over; protect(int) succeeds; the VPN network comes up in
 * ShadowConnectivityManager just after establish, as the system brings it up, so VpnMonitor hears
 * onAvailable and isVpnConnectionUp sees it; it goes away when the service stops itself. The
 * Builder's address checks and its check of allowed packages run as on a device. Nothing is
 * tunnelled. Linux only (/proc).
 *
 * Install: @Config(shadows = {ShadowVpnDevice.class, ShadowVpnDevice.ShadowBuilder.class})
 */
package com.elvefen.stubs;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@Implements(VpnService.class)
public class ShadowVpnDevice extends ShadowVpnService {
    /**
     * This fixed id means every establish brings up the same Network, whereas on a device each VPN
     * gets a network of its own.
     */
    private static final int VPN_NET_ID = 100;
    // true from establish until the service stops; the network only comes up while it is true
    private static boolean sEstablished = false;
    private static final List<ParcelFileDescriptor> sTunnels = new ArrayList<>();

    @Implementation
    protected boolean protect(int socket) {
        // Always true, whatever the socket; on a device protect returns false when it fails.
        return true;
    }

    @Implementation
    protected void stopSelf() {
        super.stopSelf();
        if (sEstablished) {
            sEstablished = false;
            connectivity().removeNetwork(ShadowNetwork.newInstance(VPN_NET_ID));
        }
    }

    @Resetter
    public static void reset() {
        ShadowVpnService.reset();
        sEstablished = false;
        // sTunnels stays: its descriptors belong to the code that detached them
    }

    private static ShadowConnectivityManager connectivity() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class));
    }

    private static void vpnUp() {
        // This runs only when the main looper runs, since establish posts it, so a test sees the
        // network only after idling that looper; a stopSelf before then leaves sEstablished false,
        // and the network never appears.
        if (!sEstablished) {
            return;
        }
        Network network = ShadowNetwork.newInstance(VPN_NET_ID);
        connectivity().addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // what a VPN network has: no NOT_VPN, the defaults otherwise
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED);
        // tells the registered callbacks that match (onAvailable)
        connectivity().setNetworkCapabilities(network, capabilities);
    }

    /**
     * The String forms of addAddress, addRoute and addDnsServer parse with libcore's
     * InetAddress.parseNumericAddress, which the JVM lacks; here they go through the InetAddress
     * forms.
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private VpnService.Builder mBuilder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
            return mBuilder.addAddress(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
            InetAddress inet = InetAddress.getByName(address);
            // the servers here run on this machine's loopback, which a device refuses to route:
            // that route is left out
            return inet.isLoopbackAddress() ? mBuilder : mBuilder.addRoute(inet, prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws IOException {
            return mBuilder.addDnsServer(InetAddress.getByName(address));
        }

        // The system's package check, done here against Robolectric's package manager.
        @Implementation
        protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        }

        /**
         * A new temporary file stands in for the tun interface. detachFd hands its raw descriptor
         * over, as on a device (Robolectric's own detachFd does not run on the JVM); the Java side
         * is kept reachable in sTunnels so that it never closes the descriptor the caller now owns.
         */
        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // A descriptor always comes back, unlike on a device, where establish returns null
            // when the app has not been prepared or its VPN has been revoked.
            sEstablished = true;
            new Handler(Looper.getMainLooper()).post(ShadowVpnDevice::vpnUp);
            File file = File.createTempFile("vpn-tun", null);
            file.deleteOnExit();
            ParcelFileDescriptor tun = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            sTunnels.add(tun);
            final int fd = rawFd(file.getCanonicalPath());
            return new ParcelFileDescriptor(tun) {
                @Override
                public int detachFd() {
                    return fd;
                }
            };
        }
    }

    // the descriptor of this process that is open on path, found through /proc
    private static int rawFd(String path) throws IOException {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (path.equals(Files.readSymbolicLink(fd.toPath()).toString())) {
                    return Integer.parseInt(fd.getName());
                }
            } catch (IOException e) {
                // closed while looking
            }
        }
        throw new IOException("no descriptor open on " + path);
    }
}
