/*
 * The start command's runner (README): under Robolectric it does the host's part and no more. It
 * launches the app as the launcher does, taps toggle_vpn, answers the VPN consent with OK, hands
 * the service start to CoreVpnService, and asks each name given through the tunnel over IPv4 and
 * IPv6. The upstream setting points at this machine (-Dupstream4, -Dupstream6).
 */
package b6w.host.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import b6w.host.CoreVpnService;
import b6w.host.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.time.Duration;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("names", String.join(" ", args));
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", 0).edit()
                .putString("upstream_dns", System.getProperty("upstream4", "127.0.0.1"))
                .putString("upstream_dns_v6", System.getProperty("upstream6", "::1")).commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        activity.findViewById(R.id.toggle_vpn).performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        ServiceController<CoreVpnService> service =
                Robolectric.buildService(CoreVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        ShadowVpnBuilder tun = ShadowVpnBuilder.last;
        if (!CoreVpnService.isRunning() || tun == null) throw new IllegalStateException("VPN 未启动");
        int id = 1;
        for (String name : System.getProperty("names").trim().split("\\s+")) {
            if (name.isEmpty()) continue;
            for (String server : tun.dnsServers) {
                InetAddress to = InetAddress.getByName(server);
                InetAddress from = null;
                for (String a : tun.addresses) {
                    InetAddress addr = InetAddress.getByName(a.substring(0, a.indexOf('/')));
                    if (addr.getAddress().length == to.getAddress().length) from = addr;
                }
                byte[] reply = TunnelClient.ask(tun.peer, from, 40000 + id, to, TunnelClient.query(id++, name), 6000);
                System.out.println(name + "\t" + (from.getAddress().length == 4 ? "IPv4" : "IPv6")
                        + "\t" + TunnelClient.describe(reply));
            }
        }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("status_text: " + text(activity, R.id.status_text));
        System.out.println("blocked_count: " + text(activity, R.id.blocked_count));

        activity.findViewById(R.id.toggle_vpn).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("status_text: " + text(activity, R.id.status_text));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
