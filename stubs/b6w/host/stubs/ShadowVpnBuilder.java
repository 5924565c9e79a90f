/*
 * Stand-in for the Android system's VPN part: VpnService.Builder under Robolectric, which has no
 * VPN. It keeps what the service configures, and establish() hands back a tunnel whose other end
 * (peer) carries IP packets in and out, one packet per read or write as on a TUN device.
 */
package b6w.host.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    /** The configuration of the last tunnel established. */
    public static volatile ShadowVpnBuilder last;

    @RealObject private VpnService.Builder real;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowed = new ArrayList<>();
    public final List<String> disallowed = new ArrayList<>();
    public String session;
    public int mtu;
    /** The tunnel's other end: what is written here reaches the service's reads, and back. */
    public DatagramChannel peer;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        addresses.add(address + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        routes.add(address + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String pkg) {
        allowed.add(pkg);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String pkg) {
        disallowed.add(pkg);
        return real;
    }

    @Implementation
    protected VpnService.Builder setSession(String s) {
        session = s;
        return real;
    }

    @Implementation
    protected VpnService.Builder setMtu(int m) {
        mtu = m;
        return real;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        final DatagramChannel vpnSide = DatagramChannel.open();
        peer = DatagramChannel.open();
        InetAddress lo = InetAddress.getLoopbackAddress();
        vpnSide.bind(new InetSocketAddress(lo, 0));
        peer.bind(new InetSocketAddress(lo, 0));
        vpnSide.connect(peer.getLocalAddress());
        peer.connect(vpnSide.getLocalAddress());
        final FileDescriptor fd;
        try {
            Field f = vpnSide.getClass().getDeclaredField("fd");
            f.setAccessible(true);
            fd = (FileDescriptor) f.get(vpnSide);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        File anchor = File.createTempFile("tun", null);
        anchor.deleteOnExit();
        final DatagramChannel otherEnd = peer;
        last = this;
        return new ParcelFileDescriptor(ParcelFileDescriptor.open(anchor, ParcelFileDescriptor.MODE_READ_ONLY)) {
            @Override public FileDescriptor getFileDescriptor() { return fd; }

            @Override public void close() throws IOException {
                // A read blocked on a socket is not woken by closing it: one byte from the other
                // end lets the reader return and see that it is to stop.
                try { otherEnd.write(ByteBuffer.wrap(new byte[1])); } catch (IOException ignored) {}
                try { vpnSide.close(); } catch (IOException ignored) {}
                otherEnd.close();
                super.close();
            }
        };
    }
}
