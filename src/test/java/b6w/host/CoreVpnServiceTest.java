package b6w.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import b6w.host.stubs.ShadowVpnBuilder;
import b6w.host.stubs.TunnelClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** CoreVpnService's DNS jobs through the tunnel stand-in, with upstream resolvers on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CoreVpnServiceTest {

    /**
     * Two different answers show which resolver served a query: the IPv4 setting leads to .7, the
     * IPv6 setting to .8.
     */
    static final String UPSTREAM_ANSWER = "198.51.100.7", UPSTREAM_V6_ANSWER = "198.51.100.8";
    /**
     * Closed in tearDown; closing makes receive throw, which ends each resolver thread.
     */
    private final List<DatagramSocket> upstreams = new ArrayList<>();
    private ServiceController<CoreVpnService> service;
    private InetAddress v4, dns4, v6, dns6;

    @Before
    public void setUp() throws Exception {
        v4 = InetAddress.getByName("192.168.50.1");
        dns4 = InetAddress.getByName("192.168.50.5");
        v6 = InetAddress.getByName("fd00::1");
        dns6 = InetAddress.getByName("fd00::5");
        upstream("127.0.0.35", UPSTREAM_ANSWER);
        upstream("127.0.0.36", UPSTREAM_V6_ANSWER); // reached from the IPv6 socket as ::ffff:127.0.0.36
        // commit writes synchronously, so the upstream addresses are stored before start() lets
        // the service read them.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("upstream_dns", "127.0.0.35").putString("upstream_dns_v6", "::ffff:127.0.0.36").commit();
    }

    @After
    public void tearDown() {
        // Null when the test never called start(); each test gets a fresh instance of this class.
        if (service != null) service.withIntent(new Intent(CoreVpnService.ACTION_STOP)).startCommand(0, 9);
        for (DatagramSocket s : upstreams) s.close();
        CoreVpnService.captureTargetPackage = null;
        CoreVpnService.capturePaused = false;
        CoreVpnService.clearCaptureList();
    }

    /** A resolver on addr:53 that answers every query with one A record, ip; late.example after 5.5 s. */
    private void upstream(String addr, String ip) throws IOException {
        final DatagramSocket s = new DatagramSocket(new InetSocketAddress(addr, 53));
        upstreams.add(s);
        new Thread(() -> {
            // One buffer for all queries; p.getLength() bounds the copy so only this query's bytes
            // reach buildResponse.
            byte[] b = new byte[512];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    s.receive(p);
                    byte[] r = DnsParser.buildResponse(Arrays.copyOf(b, p.getLength()), ip);
                    DatagramPacket reply = new DatagramPacket(r, r.length, p.getSocketAddress());
                    // late.example is answered after 5.5 s, past the 3 s wait in answer() but
                    // within the 6.5 s wait of the late-reply test, so a forwarded stale reply
                    // would be seen there.
                    if (!"late.example".equals(DnsParser.parseDomain(r))) s.send(reply);
                    else new Timer(true).schedule(new TimerTask() {
                        @Override public void run() {
                            // Timer(true) runs as a daemon, so a pending delayed send never keeps
                            // the JVM alive.
                            try { s.send(reply); } catch (IOException closed) { /* the test is over */ }
                        }
                    }, 5500);
                }
            } catch (IOException closed) {
                // the test is over
            }
        }).start();
    }

    private void start() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CoreVpnService.class)
                .setAction(CoreVpnService.ACTION_START);
        // Created once per test; a second start() sends ACTION_START again to the same instance,
        // which the restart test relies on.
        if (service == null) service = Robolectric.buildService(CoreVpnService.class, start).create();
        service.withIntent(start).startCommand(0, 1);
    }

    /** Asks name through the tunnel; checks that a reply echoes the id and question. */
    private String answer(InetAddress from, InetAddress server, String name) throws Exception {
        byte[] q = TunnelClient.query(0x4d2, name);
        // Uses the tunnel of the latest establish(); after a restart this is the new tunnel, not
        // the closed one.
        byte[] r = TunnelClient.ask(ShadowVpnBuilder.last.peer, from, 5353, server, q, 3000);
        if (r != null) {
            // The first two bytes must echo the query id.
            assertArrayEquals(Arrays.copyOf(q, 2), Arrays.copyOf(r, 2));
            // Bytes from 12 up to the query's length are the question and must come back
            // unchanged; anything after that is the answer part and is not compared.
            assertArrayEquals(Arrays.copyOfRange(q, 12, q.length), Arrays.copyOfRange(r, 12, q.length));
        }
        // describe also gets a null r, so a missing reply turns into text that the test compares.
        return TunnelClient.describe(r);
    }

    @Test
    public void answersIpv4QueriesFromHostsAndUpstream() throws Exception {
        start();
        assertEquals("NXDOMAIN", answer(v4, dns4, "blocked.example"));
        assertEquals("A 203.0.113.10", answer(v4, dns4, "mapped.example"));
        assertEquals("NXDOMAIN", answer(v4, dns4, "a.Tracker.example"));
        assertEquals("A " + UPSTREAM_ANSWER, answer(v4, dns4, "upstream.example"));
        // 3 = blocked.example and a.Tracker.example answered NXDOMAIN, plus mapped.example
        // answered from the rules; the upstream answer is not counted.
        assertEquals(3, CoreVpnService.getBlockedCountV4());
    }

    @Test
    public void answersIpv6QueriesFromTheServerAddress() throws Exception {
        start();
        assertEquals("NXDOMAIN", answer(v6, dns6, "blocked.example"));
        assertEquals("A 203.0.113.10", answer(v6, dns6, "mapped.example"));
        // The .8 answer shows that an IPv6 query goes to the upstream_dns_v6 resolver, not to the
        // IPv4 one.
        assertEquals("A " + UPSTREAM_V6_ANSWER, answer(v6, dns6, "upstream.example"));
        // 2 = one NXDOMAIN and one mapped answer over IPv6.
        assertEquals(2, CoreVpnService.getBlockedCountV6());
    }

    @Test
    public void lateUpstreamReplyIsNotTakenForTheNextQuery() throws Exception {
        start();
        byte[] q = TunnelClient.query(7, "late.example");
        // A null after 6.5 s means the reply that arrives at 5.5 s is never sent to the client.
        assertEquals(null, TunnelClient.ask(ShadowVpnBuilder.last.peer, v4, 5353, dns4, q, 6500));
        // The next query must get its own fresh answer, not the stale late reply still in flight.
        assertEquals("A " + UPSTREAM_ANSWER, answer(v4, dns4, "upstream.example"));
    }

    @Test
    public void truncatedQueryGetsNoReplyAndTheNextIsAnswered() throws Exception {
        start();
        byte[] q = TunnelClient.query(7, "blocked.example");
        // Dropping the last 3 bytes cuts the question short; the service must stay silent and
        // still serve the following query.
        assertEquals(null, TunnelClient.ask(ShadowVpnBuilder.last.peer, v4, 5353, dns4, Arrays.copyOf(q, q.length - 3), 500));
        assertEquals("NXDOMAIN", answer(v4, dns4, "blocked.example"));
    }

    @Test
    public void stopEndsThreadsAndTunnelAndRestartKeepsCounts() throws Exception {
        start();
        ShadowVpnBuilder first = ShadowVpnBuilder.last;
        assertEquals("NXDOMAIN", answer(v4, dns4, "blocked.example"));
        start();
        // A second ACTION_START builds a new tunnel and closes the old one, whose peer
        // ShadowVpnBuilder closes along with it.
        assertNotSame(first, ShadowVpnBuilder.last);
        assertFalse(first.peer.isOpen());
        assertEquals("NXDOMAIN", answer(v4, dns4, "blocked.example"));
        // 2 spans both tunnels, so the count survives the restart.
        assertEquals(2, CoreVpnService.getBlockedCount());

        service.withIntent(new Intent(CoreVpnService.ACTION_STOP)).startCommand(0, 3);
        assertFalse(CoreVpnService.isRunning());
        assertFalse(ShadowVpnBuilder.last.peer.isOpen());
        // The reader and writer threads end on their own after the tunnel closes, so the test
        // polls for up to 3 s before it fails.
        long end = System.currentTimeMillis() + 3000;
        while (jobThreadsAlive() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertFalse(jobThreadsAlive());
    }

    private static boolean jobThreadsAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("DNS-Reader") || t.getName().equals("DNS-Writer")) return true;
        }
        return false;
    }

    @Test
    public void captureModeAllowsOnlyTheTargetAndRecordsEachNameOnce() throws Exception {
        // Set before start() because the target only takes effect when the tunnel is configured;
        // then only that package is allowed into the VPN.
        CoreVpnService.captureTargetPackage = "com.example.target";
        start();
        ShadowVpnBuilder tun = ShadowVpnBuilder.last;
        assertEquals(List.of("com.example.target"), tun.allowed);
        assertEquals(List.of("192.168.50.1/24"), tun.addresses);
        assertEquals(List.of("192.168.50.0/24"), tun.routes);
        assertEquals(List.of("192.168.50.5"), tun.dnsServers);

        answer(v4, dns4, "blocked.example");
        answer(v4, dns4, "mapped.example");
        // Differs from the first name only in case; the list must keep it once, stored in lower
        // case, in order of first query.
        answer(v4, dns4, "BLOCKED.example");
        List<CoreVpnService.CaptureItem> items = CoreVpnService.getCaptureList();
        assertEquals(2, items.size());
        assertEquals("blocked.example", items.get(0).domain);
        assertEquals("0.0.0.0", items.get(0).ip);
        assertTrue(items.get(0).blocked);
        assertEquals("203.0.113.10", items.get(1).ip);
        assertFalse(items.get(1).blocked);

        // While paused, queries are still answered but nothing new is recorded, so the size stays
        // 2.
        CoreVpnService.capturePaused = true;
        assertEquals("A " + UPSTREAM_ANSWER, answer(v4, dns4, "upstream.example"));
        assertEquals(2, CoreVpnService.getCaptureList().size());
        CoreVpnService.clearCaptureList();
        assertTrue(CoreVpnService.getCaptureList().isEmpty());
    }

    @Test
    public void ruleEditsReachTheRunningVpn() throws Exception {
        start();
        CoreVpnService.HostManager hm = CoreVpnService.HostManager.getInstance();
        // Clears the log first so the list checked below holds only this test's edits.
        CoreVpnService.HostManager.clearTempChanges();
        // Mixed case here still blocks the lower-case lookup, and the logged entry is lower case.
        hm.addBlockTemp("Upstream.example");
        hm.addBlock("other.example");
        assertTrue(hm.isBlocked("upstream.example"));
        assertEquals("NXDOMAIN", answer(v4, dns4, "upstream.example"));
        assertEquals("NXDOMAIN", answer(v4, dns4, "other.example"));

        hm.removeBlockTemp("upstream.example");
        // Removes a rule from the host file, so that name is then resolved upstream.
        hm.removeBlock("blocked.example");
        assertFalse(hm.isBlocked("upstream.example"));
        assertFalse(hm.isBlocked("blocked.example"));
        assertEquals("A " + UPSTREAM_ANSWER, answer(v4, dns4, "upstream.example"));
        assertEquals("A " + UPSTREAM_ANSWER, answer(v4, dns4, "blocked.example"));
        // Only the temporary edits are logged, as action, tab, name; addBlock and removeBlock
        // leave no entry.
        assertEquals(List.of("BLOCK\tupstream.example", "UNBLOCK\tupstream.example"),
                CoreVpnService.HostManager.getTempChanges());
        CoreVpnService.HostManager.clearTempChanges();
        assertTrue(CoreVpnService.HostManager.getTempChanges().isEmpty());
    }
}
