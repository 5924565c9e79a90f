/*
 * Runs MainActivity through a full cycle under Robolectric. A declined consent starts nothing, and
 * an accepted one sends ACTION_START. The service then blocks one query, and the next refresh
 * shows "running" with a count of 1. A second click sends ACTION_STOP, and the label goes back to
 * "stopped". Robolectric only records started services, so the test feeds each recorded intent to
 * a ServiceController itself.
 */
package b6w.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import b6w.host.stubs.ShadowVpnBuilder;
import b6w.host.stubs.TunnelClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void toggleStartsWithConsentAndStopsWhileRunning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.status_text);
        TextView blocked = activity.findViewById(R.id.blocked_count);
        assertEquals("VPN 已停止", status.getText().toString());

        activity.findViewById(R.id.toggle_vpn).performClick();
        // The click must have opened the consent screen; its intent is needed to answer it.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        // A cancelled consent must leave no service start behind.
        assertNull(shadowOf(app).getNextStartedService());

        activity.findViewById(R.id.toggle_vpn).performClick();
        consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CoreVpnService.ACTION_START, start.getAction());
        assertEquals(CoreVpnService.class.getName(), start.getComponent().getClassName());

        ServiceController<CoreVpnService> service =
                Robolectric.buildService(CoreVpnService.class, start).create().startCommand(0, 1);
        // One blocked query through the tunnel, so the counter reads 1.
        TunnelClient.ask(ShadowVpnBuilder.last.peer, InetAddress.getByName("192.168.50.1"), 5353,
                InetAddress.getByName("192.168.50.5"), TunnelClient.query(1, "blocked.example"), 3000);
        // Advances the paused main looper by one second so the refresher's reposted run updates
        // the labels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("VPN 运行中", status.getText().toString());
        assertEquals("已拦截: 1", blocked.getText().toString());

        activity.findViewById(R.id.toggle_vpn).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(CoreVpnService.ACTION_STOP, stop.getAction());
        // startId 2 sends the stop to the same controller that handled the start.
        service.withIntent(stop).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("VPN 已停止", status.getText().toString());
    }
}
