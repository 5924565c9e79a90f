/*
 * Stand-in for the Android system's VPN part: VpnService.protect(DatagramSocket) under
 * Robolectric, whose own shadow covers only prepare and protect(Socket). Nothing is routed through
 * a VPN here, so every socket is already outside it.
 */
package b6w.host.stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowVpnProtect extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
