/*
 * Runs an Android VPN that takes DNS queries sent to a virtual resolver address and answers each
 * one from a hosts table or by relaying it to an upstream resolver. onStartCommand builds or
 * rebuilds the tunnel from the saved settings and the hosts asset, then starts ReaderJob and
 * WriterJob. The two jobs share the tunnel descriptor, the bounded outQueue and the stopping and
 * running flags. ReaderJob parses each IPv4 or IPv6 UDP packet to port 53 and gets an answer from
 * HostManager and DnsParser or from upstream. It wraps that answer in a new IP/UDP packet and
 * queues it, and WriterJob writes queued packets back to the tunnel. When a target package is set,
 * only that app is routed, over IPv4 only, and the domains it queries are kept in a static
 * deduplicated capture list.
 */
package b6w.host;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * DNS 拦截 VPN 服务
 *
 * 双线程异步架构:
 *   - ReaderJob: 读取 TUN, DNS 拦截, 结果放入发送队列
 *   - WriterJob: 从队列取包写入 TUN, 不阻塞 Reader
 *
 * 配置热重启:
 *   start service 时若已在运行 → 先停旧 VPN 释放资源 → 再用新配置启动新 VPN
 *
 * 支持两种模式:
 *   正常模式 (无目标应用): IPv4+IPv6 全局拦截
 *   Session 模式 (有目标应用): IPv4 only, 只拦截目标应用流量 + capture 记录查询的域名
 */
public class CoreVpnService extends VpnService {

    private static final String TAG = "CoreVpnService";

    /**
     * Intent actions read by onStartCommand. Any action other than ACTION_STOP, including a null
     * intent, starts the tunnel or restarts it.
     */
    public static final String ACTION_START  = "b6w.host.START";
    public static final String ACTION_STOP   = "b6w.host.STOP";

    private static final String VPN_ADDR     = "192.168.50.1";
    private static final String VPN_ADDR_V6  = "fd00::1";
    private static final String VPN_DNS      = "192.168.50.5";
    private static final String VPN_DNS_V6   = "fd00::5";
    /**
     * Upstream resolvers for relayed queries. They are overwritten from the "settings" preferences
     * on every start, with these values as defaults, and the reader thread uses whatever the
     * latest start stored.
     */
    private static String UPSTREAM_DNS    = "223.5.5.5";
    private static String UPSTREAM_DNS_V6 = "2400:3200::1";

    /**
     * Tunnel descriptor shared by both worker threads. Each job opens its stream on it when it
     * starts, so it must be set before the threads are started.
     */
    private ParcelFileDescriptor vpnFd;
    private Thread readerThread;
    private Thread writerThread;
    /**
     * Both worker loops exit once stopping is true or running is false. doStop and the restart
     * path set both flags before closing the descriptor.
     */
    private volatile boolean stopping = false;
    private volatile static boolean running = false;
    /**
     * Incremented only by the reader thread, for every query that matched the hosts table, whether
     * it was answered with NXDOMAIN or with a redirect address. Zeroed on a fresh start but kept
     * across a hot restart.
     */
    private volatile static int blockedCountV4 = 0;
    private volatile static int blockedCountV6 = 0;

    /** 非空时只拦截/抓包该包名的应用 */
    public static volatile String captureTargetPackage = null;
    /** 目标应用显示名 */
    public static volatile String captureTargetName    = null;
    /** 是否暂停抓包记录 (停止记录但继续拦截) */
    public static volatile boolean capturePaused = false;

    /* ===== 抓包缓冲 (线程安全) ===== */

    /** 单条抓包记录 */
    public static class CaptureItem {
        public String  domain;
        public String  ip;        // hosts 规则中的 IP (无匹配规则时为空)
        public boolean blocked;   // true=被拦截
        public long    timestamp;
    }

    /**
     * Appended to by the reader thread and copied by callers through getCaptureList. addCapture
     * keeps it at no more than 5000 items.
     */
    private static final List<CaptureItem> captureList =
            Collections.synchronizedList(new ArrayList<CaptureItem>());
    /**
     * Lowercased domains already recorded, guarded by its own lock. Only clearCaptureList empties
     * it, so a domain dropped from the list by the size cap is not recorded again until the list
     * is cleared.
     */
    private static final HashSet<String> seenKeys = new HashSet<String>();

    /** 判断 VPN 是否正在运行 */
    public static boolean isRunning() { return running; }

    /* ===== 抓包接口 ===== */

    public static int getBlockedCount() { return blockedCountV4 + blockedCountV6; }
    public static int getBlockedCountV4() { return blockedCountV4; }
    public static int getBlockedCountV6() { return blockedCountV6; }
    public static void resetBlockedCount() { blockedCountV4 = 0; blockedCountV6 = 0; }

    /** 获取当前抓包列表快照 */
    public static List<CaptureItem> getCaptureList() {
        // Copying iterates the list, so the list's lock must be held here; a synchronized list
        // locks only single calls.
        synchronized (captureList) { return new ArrayList<>(captureList); }
    }

    /** 清空抓包列表 */
    public static void clearCaptureList() {
        captureList.clear();
        synchronized (seenKeys) { seenKeys.clear(); }
    }

    /** 将一条抓包记录加入缓冲 (去重 + 限制上限) */
    private void addCapture(CaptureItem item) {
        // This returns before the key is marked as seen, so a domain queried only while capture is
        // paused is still recorded once capture resumes.
        if (capturePaused) return;
        // A null domain maps to the empty key, so at most one such item is kept.
        String key = item.domain != null ? item.domain.toLowerCase() : "";
        synchronized (seenKeys) {
            if (seenKeys.contains(key)) return;
            seenKeys.add(key);
        }
        // The timestamp is set only on items that pass the duplicate check.
        item.timestamp = System.currentTimeMillis();
        captureList.add(item);
        // Removing index 0 drops the oldest record. For example, the 5001st accepted item evicts
        // the first one.
        if (captureList.size() > 5000) captureList.remove(0);
    }

    // 双线程异步队列
    private LinkedBlockingQueue<byte[]> outQueue = new LinkedBlockingQueue<>(256);

    /**
     * Handles both stop and start. A start while already running tears down the old threads and
     * descriptor first, then builds a new tunnel from the current settings and target package.
     * Returns START_NOT_STICKY for a stop and when establish fails, and START_STICKY otherwise,
     * including when startup throws.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent, which the system delivers when it restarts a sticky service, is
            // treated as a start.
            String action = intent == null ? null : intent.getAction();
            if (ACTION_STOP.equals(action)) {
                doStop();
                return START_NOT_STICKY;
            }

            // 记录本次启动前是否已在运行
            final boolean wasRunning = running;

            // ===== 配置热重启 =====
            if (wasRunning) {
                Log.i(TAG, "重启: 先停止旧 VPN");
                // The flags are cleared first so the old loops stop. The thread fields are then
                // nulled so that later teardown only ever touches the threads started next.
                stopping = true;
                running = false;

                Thread oldReader = readerThread;
                Thread oldWriter = writerThread;
                readerThread = null;
                writerThread = null;

                if (oldReader != null) oldReader.interrupt();
                if (oldWriter != null) oldWriter.interrupt();
                // Pending replies built for the old tunnel are discarded so they are not written
                // to the new one.
                outQueue.clear();

                ParcelFileDescriptor oldFd = vpnFd;
                vpnFd = null;
                if (oldFd != null) { try { oldFd.close(); } catch (Exception ignored) {} }
                // The pause gives the old threads time to see the cleared flags before this start
                // sets them again. The old writer wakes from its queue poll at least every 500 ms.
                Thread.sleep(600);
                Log.i(TAG, "旧 VPN 已释放");
            }

            // ===== 启动新 VPN =====
            // 上游 DNS 取自设置, 未设置时用默认值
            android.content.SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
            UPSTREAM_DNS = prefs.getString("upstream_dns", "223.5.5.5");
            UPSTREAM_DNS_V6 = prefs.getString("upstream_dns_v6", "2400:3200::1");
            try {
                // The hosts table is reloaded from the asset on every start, which also drops
                // rules added at runtime through addBlock. Load errors are ignored, and the tunnel
                // starts with whatever was loaded.
                HostManager hm = HostManager.getInstance();
                hm.loadFromAssets(this, "host.txt");
            } catch (Exception e) {
                // ignore
            }

            // On a hot restart the service is already in the foreground, so the notification is
            // posted only on a first start.
            if (!wasRunning) {
                startForeground(1, buildNotification());
            }

            // Session 模式判定: 有目标包名时只拦截目标应用, null 或空时拦截所有
            final String targetPackage = captureTargetPackage;
            final boolean sessionMode = (targetPackage != null
                    && !targetPackage.isEmpty());

            VpnService.Builder builder = new VpnService.Builder();
            builder.setSession("DNS Blocker");
            builder.setMtu(1500);
            // Blocking mode makes reads on the descriptor wait for a packet rather than return at
            // once with nothing.
            builder.setBlocking(true);

            // IPv4
            builder.addAddress(VPN_ADDR, 24);
            // Only the resolver's /24 is routed, so ordinary traffic bypasses the tunnel and only
            // packets addressed into that subnet reach the reader.
            builder.addRoute("192.168.50.0", 24);
            builder.addDnsServer(VPN_DNS);

            // IPv6: 只在正常模式下启用双栈, Session 模式 IPv4 only
            if (!sessionMode) {
                builder.addAddress(VPN_ADDR_V6, 128);
                // Routing only fd00::5/128 makes the IPv6 resolver the sole IPv6 destination that
                // enters the tunnel.
                builder.addRoute(VPN_DNS_V6, 128);
                builder.addDnsServer(VPN_DNS_V6);
            }

            if (sessionMode) {
                // Session模式: 只有目标应用走 VPN
                builder.addAllowedApplication(targetPackage);
                Log.i(TAG, "配置: 捕获模式, 目标=" + targetPackage);
            } else {
                // 全局模式: 本应用自身不走 VPN
                try {
                    // Excluding this app keeps its own lookups outside the tunnel. A failure here
                    // is ignored.
                    builder.addDisallowedApplication(getPackageName());
                } catch (Exception ignored) {}
                Log.i(TAG, "配置: 正常模式, 全局拦截");
            }

            // establish returns null when the app has not been prepared with VPN permission, or
            // when the configuration is refused.
            vpnFd = builder.establish();

            // In global mode, a failed dual-stack attempt is retried with a fresh IPv4-only
            // builder. Session mode is IPv4-only already, so it has no fallback.
            if (vpnFd == null && !sessionMode) {
                Log.w(TAG, "IPv4+IPv6 失败, 回退 IPv4 only");
                builder = new VpnService.Builder();
                builder.setSession("DNS Blocker");
                builder.setMtu(1500);
                builder.setBlocking(true);
                builder.addAddress(VPN_ADDR, 24);
                builder.addRoute("192.168.50.0", 24);
                builder.addDnsServer(VPN_DNS);
                try {
                    builder.addDisallowedApplication(getPackageName());
                } catch (Exception ignored) {}
                vpnFd = builder.establish();
            }

            if (vpnFd == null) {
                Log.e(TAG, "establish 失败!");
                doStop();
                return START_NOT_STICKY;
            }

            // The flags are set before the threads start, because both loops test them on entry
            // and would otherwise exit at once.
            running = true;
            stopping = false;
            outQueue.clear();

            // The blocked counters survive a hot restart and are zeroed only on a fresh start.
            if (!wasRunning) {
                blockedCountV4 = 0;
                blockedCountV6 = 0;
            }

            // 启动双线程
            readerThread = new Thread(new ReaderJob(), "DNS-Reader");
            writerThread = new Thread(new WriterJob(), "DNS-Writer");
            readerThread.start();
            writerThread.start();

            // Flushing runs on its own thread, so the start does not wait for the shell commands
            // to finish.
            clearDnsCache();
            Log.i(TAG, (sessionMode ? "捕获 [" + targetPackage + "]" : "全局拦截") + " 启动成功");
        } catch (Exception e) {
            Log.e(TAG, "启动异常", e);
            try { doStop(); } catch (Exception ignored) {}
        }
        return START_STICKY;
    }

    /**
     * Performs the same teardown as the restart path, then leaves the foreground and stops the
     * service. Fields are nulled as they are taken, so a second call, such as the one from
     * onDestroy, finds nothing left to interrupt or close.
     */
    private void doStop() {
        stopping = true;
        running = false;

        Thread reader = readerThread, writer = writerThread;
        readerThread = null;
        writerThread = null;
        if (reader != null) reader.interrupt();
        if (writer != null) writer.interrupt();
        outQueue.clear();

        ParcelFileDescriptor fd = vpnFd;
        vpnFd = null;
        if (fd != null) { try { fd.close(); } catch (Exception ignored) {} }

        // Passing true also removes the notification.
        try { stopForeground(true); } catch (Exception ignored) {}
        stopSelf();
    }

    /* ===== 读线程 (仅 IPv4): 读 TUN → DNS 解析 → 放入发送队列 ===== */
    private class ReaderThread implements Runnable {
        private final DatagramSocket dnsSocket;

        ReaderThread() throws Exception {
            dnsSocket = new DatagramSocket();
            protect(dnsSocket);
        }

        @Override
        public void run() {
            FileInputStream tunIn = new FileInputStream(vpnFd.getFileDescriptor());
            byte[] buf = new byte[4096];
            try {
                while (!stopping) {
                    int len = tunIn.read(buf);
                    if (len <= 0) { Thread.sleep(10); continue; }
                    if (len < 20) continue;

                    int version = (buf[0] >> 4) & 0xF;
                    if (version != 4) continue;

                    int ipHdrLen = (buf[0] & 0xF) * 4;
                    int proto = buf[9] & 0xFF;
                    if (proto != 17) continue; // UDP only

                    int payloadOffset = ipHdrLen + 8; // IP header + UDP(8)
                    if (len < payloadOffset) continue;

                    int destPort = ((buf[ipHdrLen + 2] & 0xFF) << 8) | (buf[ipHdrLen + 3] & 0xFF);
                    if (destPort != 53) continue; // DNS only

                    int srcPort = ((buf[ipHdrLen] & 0xFF) << 8) | (buf[ipHdrLen + 1] & 0xFF);
                    int dnsLen = len - payloadOffset;
                    if (dnsLen <= 12) continue;

                    byte[] dnsQuery = new byte[dnsLen];
                    System.arraycopy(buf, payloadOffset, dnsQuery, 0, dnsLen);

                    // 提取原始源/目标地址用于响应构建
                    byte[] origSrcIp = new byte[4];
                    byte[] origDestIp = new byte[4];
                    System.arraycopy(buf, 12, origSrcIp, 0, 4);
                    System.arraycopy(buf, 16, origDestIp, 0, 4);

                    // DNS 解析与拦截
                    String domain = DnsParser.parseDomain(dnsQuery);

                    if (domain != null) {
                        HostManager hm = HostManager.getInstance();
                        String blockedIp = hm.lookup(domain);
                        if (blockedIp != null) {
                            Log.d(TAG, "拦截: " + domain);
                            blockedCountV4++;
                            byte[] dnsResp = DnsParser.buildResponse(dnsQuery, blockedIp);
                            if (dnsResp != null) {
                                byte[] full = buildUdpIpPacket(origDestIp, origSrcIp, destPort, srcPort, dnsResp);
                                if (full != null) outQueue.offer(full);
                            }
                            continue;
                        }
                    }

                    // 转发到上游 DNS
                    try {
                        InetAddress upstream = InetAddress.getByName(UPSTREAM_DNS);
                        dnsSocket.send(new DatagramPacket(dnsQuery, dnsLen, upstream, 53));

                        byte[] rb = new byte[65536];
                        DatagramPacket rd = new DatagramPacket(rb, rb.length);
                        // This 5 second timeout bounds the wait for an upstream reply. A reply
                        // whose id is not the query's is skipped.
                        dnsSocket.setSoTimeout(5000);
                        do {
                            dnsSocket.receive(rd);
                        } while (rd.getLength() < 2 || rb[0] != dnsQuery[0] || rb[1] != dnsQuery[1]);

                        byte[] dnsResp = new byte[rd.getLength()];
                        System.arraycopy(rb, 0, dnsResp, 0, rd.getLength());

                        byte[] full = buildUdpIpPacket(origDestIp, origSrcIp,
                                destPort, srcPort, dnsResp);
                        if (full != null) outQueue.offer(full);
                    } catch (Exception e) {
                        // 转发失败: 直接丢弃
                    }
                }
            } catch (Exception e) {
                if (!stopping) Log.e(TAG, "ReaderThread 异常", e);
            } finally {
                dnsSocket.close();
                try { tunIn.close(); } catch (Exception ignored) {}
            }
        }

        private byte[] buildUdpIpPacket(byte[] srcIp, byte[] destIp,
                                        int srcPort, int destPort, byte[] payload) {
            int totalLen = 20 + 8 + payload.length;
            ByteBuffer pkt = ByteBuffer.allocate(totalLen);

            pkt.put((byte) 0x45);
            pkt.put((byte) 0x00);
            pkt.putShort((short) totalLen);
            pkt.putShort((short) 0);
            pkt.putShort((short) 0x4000);
            pkt.put((byte) 64);
            pkt.put((byte) 17);
            pkt.putShort((short) 0);
            pkt.put(srcIp);
            pkt.put(destIp);

            // IP checksum
            byte[] ipHdr = new byte[20];
            pkt.position(0);
            pkt.get(ipHdr);
            int ipChk = 0;
            for (int i = 0; i < 20; i += 2)
                ipChk += ((ipHdr[i] & 0xFF) << 8) | (ipHdr[i + 1] & 0xFF);
            while (ipChk > 0xFFFF) ipChk = (ipChk & 0xFFFF) + (ipChk >> 16);
            pkt.position(10);
            pkt.putShort((short) (~ipChk & 0xFFFF));

            pkt.position(20);
            pkt.putShort((short) srcPort);
            pkt.putShort((short) destPort);
            pkt.putShort((short) (8 + payload.length));
            pkt.putShort((short) 0);
            pkt.put(payload);
            return pkt.array();
        }

    }


    /* ===== 写线程: 从队列取包 → 写入 TUN ===== */
    private class WriterThread implements Runnable {
        @Override
        public void run() {
            FileOutputStream tunOut = new FileOutputStream(vpnFd.getFileDescriptor());
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    byte[] pkt = outQueue.take();
                    tunOut.write(pkt);
                    tunOut.flush();
                }
            } catch (Exception ignored) {
            } finally {
                try { tunOut.close(); } catch (Exception ignored) {}
            }
        }
    }

    /* ===== 读线程: 读 TUN → DNS 拦截/转发 → 放入发送队列 (IPv4 + IPv6) ===== */
    private class ReaderJob implements Runnable {
        /**
         * Creates the upstream sockets, then reads one packet per read from the tunnel and
         * dispatches it by IP version. Packets of other versions, or too short for the base
         * header, are dropped without a reply.
         */
        @Override
        public void run() {
            DatagramSocket sock4 = null;
            DatagramSocket sock6 = null;
            FileInputStream tunIn = null;
            try {
                sock4 = new DatagramSocket();
                // protect keeps this socket's packets out of this VPN, so relayed queries go
                // straight to the upstream resolver instead of looping back into the tunnel.
                protect(sock4);
                // This timeout bounds how long forwardDns can block. When it expires, the query
                // gets no reply.
                sock4.setSoTimeout(5000);

                // IPv6 上游套接字, 创建失败时 handleV6 改用 IPv4 上游
                try {
                    // Bound to the IPv6 wildcard address on an ephemeral port. If this fails,
                    // sock6 stays null and handleV6 falls back to IPv4.
                    sock6 = new DatagramSocket(0, InetAddress.getByName("::"));
                    protect(sock6);
                    sock6.setSoTimeout(5000);
                } catch (Exception ignored) {}

                tunIn = new FileInputStream(vpnFd.getFileDescriptor());
                // One buffer is reused for every packet, and each handler copies out what it needs
                // before the next read.
                byte[] buf = new byte[65536];
                // Relayed queries are handled synchronously on this thread, so no further packet
                // is read until the current reply arrives or the timeout passes.
                while (!stopping && running) {
                    int len;
                    try {
                        len = tunIn.read(buf);
                    } catch (IOException e) {
                        if (!stopping) Log.e(TAG, "tun read 错误", e);
                        break;
                    }
                    // A read that returns nothing backs off for 10 ms rather than spinning.
                    if (len <= 0) { Thread.sleep(10); continue; }

                    // The version is the high nibble of the first byte. 20 and 40 are the fixed
                    // IPv4 and IPv6 header sizes.
                    int version = (buf[0] >> 4) & 0xF;
                    if (version == 4 && len >= 20) {
                        handleV4(sock4, buf, len);
                        continue;
                    }
                    if (version == 6 && len >= 40) {
                        handleV6(sock6, sock4, buf, len);
                    }
                }
            } catch (Exception e) {
                if (!stopping) Log.e(TAG, "ReaderJob 崩溃", e);
            } finally {
                if (sock4 != null) { try { sock4.close(); } catch (Exception ignored) {} }
                if (sock6 != null) { try { sock6.close(); } catch (Exception ignored) {} }
                if (tunIn != null) { try { tunIn.close(); } catch (Exception ignored) {} }
            }
        }

        /**
         * Parses an IPv4 UDP packet sent to port 53 and answers it from the hosts table or from
         * upstream. It records the domain when a target package is set, then queues a reply with
         * the query's addresses and ports swapped. The destination address is not checked, since
         * only traffic routed into the tunnel arrives here.
         */
        private void handleV4(DatagramSocket socket, byte[] buf, int len) {
            boolean blocked = false;
            // IHL counts 32-bit words, so a first byte of 0x45 gives 5 * 4 = 20 bytes; IP options
            // make the header longer.
            int ipHdrLen = (buf[0] & 0xF) * 4;
            if ((buf[9] & 0xFF) != 17) return; // UDP only

            int payloadOffset = ipHdrLen + 8;
            // The full UDP header must be present. With a 20-byte IP header, the DNS payload
            // starts at offset 28.
            if (len < payloadOffset) return;

            int destPort = ((buf[ipHdrLen + 2] & 0xFF) << 8) | (buf[ipHdrLen + 3] & 0xFF);
            if (destPort != 53) return; // DNS only

            int srcPort = ((buf[ipHdrLen] & 0xFF) << 8) | (buf[ipHdrLen + 1] & 0xFF);
            int dnsLen = len - payloadOffset;
            // A DNS header is 12 bytes, so a payload of 12 bytes or fewer carries no question.
            if (dnsLen <= 12) return;

            byte[] dnsQuery = new byte[dnsLen];
            System.arraycopy(buf, payloadOffset, dnsQuery, 0, dnsLen);

            byte[] origSrcIp = new byte[4];
            byte[] origDestIp = new byte[4];
            System.arraycopy(buf, 12, origSrcIp, 0, 4);
            System.arraycopy(buf, 16, origDestIp, 0, 4);

            String domain = b6w.host.DnsParser.parseDomain(dnsQuery);
            // A hosts match decides the answer. A null domain or no match falls through to
            // forwarding.
            String ip = domain != null ? HostManager.getInstance().lookup(domain) : null;

            byte[] dnsResp;
            if (ip != null) {
                // Sink addresses are answered with NXDOMAIN, and any other matched dotted IPv4
                // address becomes an A record. A matched address that is not dotted IPv4 makes
                // buildResponse return null, and the query gets no reply.
                blocked = isBlockedIp(ip);
                dnsResp = blocked ? b6w.host.DnsParser.buildNxDomain(dnsQuery) : b6w.host.DnsParser.buildResponse(dnsQuery, ip);
                blockedCountV4++;
            } else {
                // A failed or timed-out relay yields null, and no reply is queued.
                dnsResp = forwardDns(socket, dnsQuery, UPSTREAM_DNS);
            }

            // Only the IPv4 path records captures, and duplicates are filtered inside addCapture.
            // blocked stays false for redirects and for relayed queries.
            if (captureTargetPackage != null && domain != null) {
                CaptureItem item = new CaptureItem();
                item.domain = domain;
                item.ip = ip == null ? "" : ip;
                item.blocked = blocked;
                addCapture(item);
            }

            if (dnsResp != null) {
                // Swapping the query's addresses and ports makes the reply appear to come from the
                // resolver the app queried.
                byte[] full = buildV4Udp(origDestIp, origSrcIp, destPort, srcPort, dnsResp);
                if (full != null) outQueue.offer(full);
            }
        }

        /**
         * Accepts only packets addressed to fd00::5 and walks any extension headers to reach the
         * UDP header. It then answers like handleV4 but records no capture. sock6 is null when its
         * creation failed.
         */
        private void handleV6(DatagramSocket sock6, DatagramSocket sock4, byte[] buf, int len) {
            // Byte 6 is the IPv6 Next Header field, and bytes 24 to 39 hold the destination
            // address.
            int nextHeader = buf[6] & 0xFF;
            byte[] destAddr = new byte[16];
            System.arraycopy(buf, 24, destAddr, 0, 16);
            if (!isV6Dns(destAddr)) return;

            // 跳过扩展头, 找到 UDP 头
            int offset = 40;
            while (nextHeader != 17) {
                // A header chain that runs past the end of the packet leaves nextHeader unmatched,
                // and the check below rejects the packet.
                if (offset + 8 > len) break;
                // Hop-by-hop (0), routing (43) and destination-options (60) headers give the next
                // header in byte 0 and their length in byte 1. The length counts 8-byte units
                // after the first 8, so a length byte of 1 skips 16 bytes.
                if (nextHeader == 0 || nextHeader == 43 || nextHeader == 60) {
                    nextHeader = buf[offset] & 0xFF;
                    offset += ((buf[offset + 1] & 0xFF) + 1) * 8;
                } else if (nextHeader == 44) {
                    // 分片头固定 8 字节
                    nextHeader = buf[offset] & 0xFF;
                    offset += 8;
                } else {
                    // Any other header, such as TCP or ICMPv6, ends the walk, and the packet is
                    // dropped.
                    return;
                }
            }
            if (nextHeader != 17) return;

            int payloadOffset = offset + 8;
            if (payloadOffset > len) return;

            int destPort = ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
            if (destPort != 53) return;

            int srcPort = ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
            int dnsLen = len - payloadOffset;
            if (dnsLen <= 12) return;

            byte[] dnsQuery = new byte[dnsLen];
            System.arraycopy(buf, payloadOffset, dnsQuery, 0, dnsLen);
            byte[] srcAddr = new byte[16];
            // The source address, bytes 8 to 23, becomes the reply's destination.
            System.arraycopy(buf, 8, srcAddr, 0, 16);

            String domain = b6w.host.DnsParser.parseDomain(dnsQuery);
            String ip = domain != null ? HostManager.getInstance().lookup(domain) : null;

            byte[] dnsResp;
            if (ip != null) {
                // Sink addresses get NXDOMAIN. Other matches go through buildResponse, which
                // builds only IPv4 A records and returns null for an IPv6 address, so such a query
                // is left unanswered.
                dnsResp = isBlockedIp(ip) ? b6w.host.DnsParser.buildNxDomain(dnsQuery) : b6w.host.DnsParser.buildResponse(dnsQuery, ip);
                blockedCountV6++;
            } else {
                // Without an IPv6 socket, the query is relayed over IPv4 to the IPv4 upstream. The
                // reply still goes back to the app over IPv6.
                dnsResp = forwardDns(sock6 != null ? sock6 : sock4, dnsQuery,
                        sock6 != null ? UPSTREAM_DNS_V6 : UPSTREAM_DNS);
            }

            if (dnsResp != null) {
                // Source and destination are swapped from the query, as on the IPv4 path, so that
                // the reply comes from the DNS server address and port that were queried.
                byte[] full = buildV6Udp(destAddr, srcAddr, destPort, srcPort, dnsResp);
                if (full != null) outQueue.offer(full);
            }
        }

        /** 发送查询到上游 DNS 并等待响应, 失败返回 null */
        private byte[] forwardDns(DatagramSocket socket, byte[] query, String server) {
            // Sends the query and waits for a reply carrying the same 16-bit id. Any exception,
            // including the socket timeout, returns null.
            try {
                // The server string is resolved on every call. For a literal address, no lookup is
                // made.
                InetAddress upstream = InetAddress.getByName(server);
                socket.send(new DatagramPacket(query, query.length, upstream, 53));
                byte[] rb = new byte[65536];
                DatagramPacket rd = new DatagramPacket(rb, rb.length);
                // A reply whose id is not the query's, such as a late answer to an earlier query
                // that timed out, is skipped.
                do {
                    socket.receive(rd);
                } while (rd.getLength() < 2 || rb[0] != query[0] || rb[1] != query[1]);
                // Only the received bytes are copied, so the result is exactly the datagram's
                // length.
                byte[] resp = new byte[rd.getLength()];
                System.arraycopy(rb, 0, resp, 0, rd.getLength());
                return resp;
            } catch (Exception e) {
                return null;
            }
        }

        /** 目标地址是否为 VPN_DNS_V6 (fd00::5) */
        private boolean isV6Dns(byte[] addr) {
            // The length check guards the fixed indexes used below.
            if (addr.length != 16) return false;
            // The first byte must be 0xfd, the next 14 zero and the last 5, so any other address is
            // rejected.
            for (int i = 1; i < 15; i++) {
                if (addr[i] != 0) return false;
            }
            return (addr[0] & 0xFF) == 0xFD && (addr[15] & 0xFF) == 5;
        }

        /**
         * Hosts entries that point at these sink addresses are treated as blocks and answered with
         * NXDOMAIN rather than with the address.
         */
        private boolean isBlockedIp(String ip) {
            return "0.0.0.0".equals(ip) || "127.0.0.1".equals(ip) || "::1".equals(ip);
        }

        /**
         * Builds a 20-byte IPv4 header, a UDP header and the payload, and fills in both checksums.
         * Returns null if any step throws.
         */
        private byte[] buildV4Udp(byte[] srcIp, byte[] destIp,
                                  int srcPort, int destPort, byte[] payload) {
            try {
                int udpLen = payload.length + 8;
                int totalLen = udpLen + 20;
                ByteBuffer pkt = ByteBuffer.allocate(totalLen);
                // 0x45 is version 4 with a five-word header. 0x4000 sets Don't Fragment, TTL is
                // 64, the protocol is 17 (UDP), and the checksum slot stays zero while the sum is
                // taken.
                pkt.put((byte) 0x45);
                pkt.put((byte) 0x00);
                pkt.putShort((short) totalLen);
                pkt.putShort((short) 0);
                pkt.putShort((short) 0x4000);
                pkt.put((byte) 64);
                pkt.put((byte) 17);
                pkt.putShort((short) 0);
                pkt.put(srcIp);
                pkt.put(destIp);

                // IP checksum
                byte[] ipHdr = new byte[20];
                pkt.position(0);
                pkt.get(ipHdr);
                // The header checksum is the complement of the folded 16-bit sum, taken with its
                // own field still zero and written at offset 10.
                pkt.position(10);
                pkt.putShort((short) (~sum16(ipHdr) & 0xFFFF));

                pkt.position(20);
                pkt.putShort((short) srcPort);
                pkt.putShort((short) destPort);
                pkt.putShort((short) udpLen);
                pkt.putShort((short) 0);
                pkt.put(payload);

                // UDP checksum: 伪首部 + UDP 段
                ByteBuffer pseudo = ByteBuffer.allocate(udpLen + 12);
                pseudo.put(srcIp);
                pseudo.put(destIp);
                pseudo.put((byte) 0);
                pseudo.put((byte) 17);
                pseudo.putShort((short) udpLen);
                pkt.position(20);
                byte[] udpSeg = new byte[udpLen];
                pkt.get(udpSeg);
                pseudo.put(udpSeg);
                int udpChk = ~sum16(pseudo.array()) & 0xFFFF;
                // A computed 0 is sent as 0xFFFF, because 0 in this field means no checksum. In
                // ones' complement the two values are equal.
                if (udpChk == 0) udpChk = 0xFFFF;
                // Offset 26 is the UDP checksum: 20 IP header bytes plus 6.
                pkt.position(26);
                pkt.putShort((short) udpChk);
                return pkt.array();
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Builds a 40-byte IPv6 header, a UDP header and the payload. IPv6 has no header checksum,
         * so only the UDP checksum is computed.
         */
        private byte[] buildV6Udp(byte[] srcIp, byte[] destIp,
                                  int srcPort, int destPort, byte[] payload) {
            try {
                int udpLen = payload.length + 8;
                int totalLen = udpLen + 40;
                ByteBuffer pkt = ByteBuffer.allocate(totalLen);
                // 0x60 followed by three zero bytes gives version 6 with traffic class and flow
                // label 0. The payload length (the UDP length), next header 17 and hop limit 64
                // follow.
                pkt.put((byte) 0x60);
                pkt.put((byte) 0);
                pkt.putShort((short) 0);
                pkt.putShort((short) udpLen);
                pkt.put((byte) 17);
                pkt.put((byte) 64);
                pkt.put(srcIp);
                pkt.put(destIp);
                pkt.putShort((short) srcPort);
                pkt.putShort((short) destPort);
                pkt.putShort((short) udpLen);
                pkt.putShort((short) 0);
                pkt.put(payload);

                // UDP checksum: IPv6 伪首部 + UDP 段
                ByteBuffer pseudo = ByteBuffer.allocate(totalLen);
                pseudo.put(srcIp);
                pseudo.put(destIp);
                pseudo.putInt(udpLen);
                pseudo.putInt(17);
                pkt.position(40);
                byte[] udpSeg = new byte[udpLen];
                pkt.get(udpSeg);
                pseudo.put(udpSeg);
                int udpChk = ~sum16(pseudo.array()) & 0xFFFF;
                // Zero is replaced by 0xFFFF because a zero UDP checksum is not allowed over IPv6.
                if (udpChk == 0) udpChk = 0xFFFF;
                // Offset 46 is the 40 header bytes plus 6.
                pkt.position(46);
                pkt.putShort((short) udpChk);
                return pkt.array();
            } catch (Exception e) {
                return null;
            }
        }

        /** 16 位反码求和 (奇数长度补 0) */
        private int sum16(byte[] data) {
            // Adds big-endian 16-bit words and folds the carries back in. For example, the words
            // 0xFFFF and 0x0002 sum to 0x10001, which folds to 0x0002. Callers take the complement
            // of the result.
            int sum = 0;
            for (int i = 0; i < data.length; i += 2) {
                int hi = (data[i] & 0xFF) << 8;
                int lo = (i + 1 < data.length ? data[i + 1] : (byte) 0) & 0xFF;
                sum += hi | lo;
            }
            while (sum > 0xFFFF) sum = (sum & 0xFFFF) + (sum >> 16);
            return sum;
        }

        private byte[] hexToBytes(String hex) {
            int n = hex.length() / 2;
            byte[] out = new byte[n];
            for (int i = 0; i < n; i++) {
                int p = i * 2;
                out[i] = (byte) Integer.parseInt(hex.substring(p, p + 2), 16);
            }
            return out;
        }
    }

    /* ===== 写线程: 从队列取包 → 写入 TUN ===== */
    private class WriterJob implements Runnable {
        @Override
        public void run() {
            // Takes packets from outQueue and writes each one to the tunnel. The 500 ms poll
            // timeout lets the loop re-check the flags even when no replies arrive, and a write
            // error ends the thread.
            FileOutputStream tunOut = null;
            try {
                tunOut = new FileOutputStream(vpnFd.getFileDescriptor());
                while (!stopping && running) {
                    byte[] pkt = outQueue.poll(500, TimeUnit.MILLISECONDS);
                    if (pkt == null) continue;
                    try {
                        // Each write carries one whole IP packet, which is the unit the tunnel
                        // descriptor accepts.
                        tunOut.write(pkt);
                        tunOut.flush();
                    } catch (IOException e) {
                        if (!stopping) Log.e(TAG, "tun write 错误", e);
                        break;
                    }
                }
            } catch (Exception e) {
                if (!stopping) Log.e(TAG, "WriterJob 崩溃", e);
            } finally {
                if (tunOut != null) { try { tunOut.close(); } catch (Exception ignored) {} }
            }
        }
    }

    /**
     * Nothing waits for the flush or reports its outcome.
     */
    private void clearDnsCache() {
        // 使用 ndc 命令刷新 DNS 缓存
        new Thread(new DnsCacheFlusher()).start();
    }

    /** 清除 Android DNS 缓存的线程 */
    class DnsCacheFlusher implements Runnable {
        @Override
        public void run() {
            try {
                // The commands run one after another, each awaited. A command that cannot run or
                // that fails is ignored, and the next one still runs.
                String[] cmds = {
                        "ndc resolver flushdefaultif",
                        "ndc resolver flushif wlan0",
                        "ndc resolver flushif rmnet0",
                        "ndc resolver flushif rmnet_data0",
                        "ndc resolver flushif eth0"
                };
                for (String cmd : cmds) {
                    try {
                        Process p = Runtime.getRuntime().exec(cmd);
                        p.waitFor();
                    } catch (Exception ignored) {}
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the threads and the descriptor when the system destroys the service without a
        // stop action.
        doStop();
        super.onDestroy();
    }

    /** 构建前台服务通知 (透明图标, 空白文字) */
    private Notification buildNotification() {
        // Notification channels exist from API 26 on, where every notification must name one.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "dns_blocker";
            // The channel has minimum importance and shows no badge. The notification itself has a
            // blank title and blank text.
            android.app.NotificationChannel ch = new android.app.NotificationChannel(
                    channelId, "DNS Blocker", android.app.NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            android.app.NotificationManager nm = (android.app.NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);

            return new Notification.Builder(this, channelId)
                    .setContentTitle(" ")
                    .setContentText(" ")
                    .setSmallIcon(android.R.color.transparent)
                    .setColor(0x01000000) // 近乎透明
                    .build();
        } else {
            return new Notification.Builder(this)
                    .setContentTitle(" ")
                    .setContentText(" ")
                    .setSmallIcon(android.R.color.transparent)
                    .setColor(0x01000000)
                    .build();
        }
    }

    /* ===== DNS 协议解析 ===== */
    public static class DnsParser {

        public static String parseDomain(byte[] data) {
            if (data == null || data.length < 12) return null;
            StringBuilder domain = new StringBuilder();
            int pos = 12;
            while (pos < data.length) {
                int len = data[pos] & 0xFF;
                if (len == 0) break;
                // A pointer ends parsing, so any labels it points to are not included.
                if ((len & 0xC0) == 0xC0) break;
                pos++;
                if (pos + len > data.length) return null;
                if (domain.length() > 0) domain.append('.');
                domain.append(new String(data, pos, len, StandardCharsets.US_ASCII));
                pos += len;
            }
            String result = domain.toString();
            // A label that itself ends with a dot leaves a trailing dot, which is trimmed here.
            if (result.endsWith(".")) result = result.substring(0, result.length() - 1);
            return result.isEmpty() ? null : result;
        }

        /**
         * Echoes the id and sets flags 0x8183: a response with recursion desired and available,
         * and rcode 3 (name error). It copies the question count, zeroes the other counts and
         * copies the question section. Returns null when the question's length cannot be measured.
         */
        public static byte[] buildNxDomain(byte[] query) {
            if (query == null || query.length < 12) return null;
            ByteBuffer buf = ByteBuffer.allocate(512);
            buf.put(query[0]); buf.put(query[1]);
            buf.put((byte) 0x81);
            buf.put((byte) 0x83);
            buf.put(query[4]); buf.put(query[5]);
            buf.put((byte) 0); buf.put((byte) 0);
            buf.put((byte) 0); buf.put((byte) 0);
            buf.put((byte) 0); buf.put((byte) 0);
            int qLen = getQL(query);
            if (qLen <= 0) return null;
            buf.put(query, 12, qLen);
            byte[] r = new byte[buf.position()];
            buf.flip();
            buf.get(r);
            return r;
        }

        /**
         * Builds a no-error reply with flags 0x8180 and one answer. The answer is a pointer to the
         * name at offset 12, type A, class IN, a TTL of 300 seconds and the four address bytes.
         * Only a dotted IPv4 string yields a reply; anything else returns null.
         */
        public static byte[] buildResponse(byte[] query, String ip) {
            if (query == null || query.length < 12) return null;
            String[] parts = ip.split("\\.");
            if (parts.length != 4) return null;

            ByteBuffer buf = ByteBuffer.allocate(512);
            buf.put(query[0]); buf.put(query[1]);
            buf.put((byte) 0x81); buf.put((byte) 0x80);
            buf.put(query[4]); buf.put(query[5]);
            buf.put((byte) 0); buf.put((byte) 1);
            buf.put((byte) 0); buf.put((byte) 0);
            buf.put((byte) 0); buf.put((byte) 0);
            int qLen = getQL(query);
            if (qLen <= 0) return null;
            buf.put(query, 12, qLen);
            buf.put((byte) 0xC0); buf.put((byte) 0x0C);
            buf.put((byte) 0x00); buf.put((byte) 0x01);
            buf.put((byte) 0x00); buf.put((byte) 0x01);
            buf.put((byte) 0x00); buf.put((byte) 0x00);
            buf.put((byte) 0x01); buf.put((byte) 0x2C);
            buf.put((byte) 0x00); buf.put((byte) 0x04);
            for (String ps : parts)
                buf.put((byte) (Integer.parseInt(ps) & 0xFF));

            byte[] r = new byte[buf.position()];
            buf.flip();
            buf.get(r);
            return r;
        }

        /**
         * Returns the question length counted from offset 12: the name bytes through the zero
         * terminator, or through a 2-byte pointer, plus 4 bytes for type and class. For example, 1
         * 'a' 1 'b' 0 ends at offset 16, giving 16 - 12 + 5 = 9. Returns -1 when no terminator is
         * found.
         */
        private static int getQL(byte[] data) {
            int pos = 12;
            while (pos < data.length) {
                int len = data[pos] & 0xFF;
                if (len == 0) return pos - 12 + 5;
                if ((len & 0xC0) == 0xC0) return pos - 12 + 6;
                pos += 1 + len;
            }
            return -1;
        }
    }

    /* ===== Hosts 文件管理器 ===== */
    public static class HostManager {
        /**
         * A process-wide singleton created lazily with double-checked locking. volatile makes the
         * published instance visible to other threads.
         */
        private static volatile HostManager instance;
        /**
         * Maps lowercased domains, or "*.suffix" wildcards, to the address given on the hosts
         * line.
         */
        private final HashMap<String, String> hostMap = new HashMap<>();
        private int totalRules = 0;

        HostManager() {}

        public static HostManager getInstance() {
            if (instance == null) {
                synchronized (HostManager.class) {
                    if (instance == null) instance = new HostManager();
                }
            }
            return instance;
        }

        /**
         * Replaces the table with the rules in an asset whose lines read "address domain". Only
         * the first domain on a line is used, and blank lines, "#" lines and localhost names are
         * skipped. A later line for the same domain overwrites the earlier one but is still
         * counted in totalRules. An I/O error stops loading and keeps what was read so far.
         */
        public void loadFromAssets(Context context, String filename) {
            hostMap.clear();
            totalRules = 0;
            try {
                InputStream is = context.getAssets().open(filename);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 2) {
                        String ip = parts[0];
                        String domain = parts[1].toLowerCase();
                        if ("localhost".equals(domain) || "ip6-localhost".equals(domain) || domain.isEmpty())
                            continue;
                        hostMap.put(domain, ip);
                        totalRules++;
                    }
                }
                reader.close();
                is.close();
            } catch (IOException e) { /* ignore */ }
        }

        /**
         * Tries the exact lowercased name first, then a "*." wildcard for each shorter suffix,
         * longest first. For example, a.b.example.com tries *.b.example.com, then *.example.com,
         * then *.com. A wildcard never matches its own base name: example.com is not matched by
         * *.example.com.
         */
        public String lookup(String domain) {
            if (domain == null) return null;
            domain = domain.toLowerCase();
            String r = hostMap.get(domain);
            if (r != null) return r;
            int idx = domain.indexOf('.');
            while (idx >= 0) {
                String wild = "*." + domain.substring(idx + 1);
                r = hostMap.get(wild);
                if (r != null) return r;
                idx = domain.indexOf('.', idx + 1);
            }
            return null;
        }

        public void addBlock(String domain) { hostMap.put(domain.toLowerCase(), "0.0.0.0"); }

        /**
         * Removes only an exact entry, so a matching wildcard still applies.
         */
        public void removeBlock(String domain) { hostMap.remove(domain.toLowerCase()); }

        /**
         * Uses the same three sink addresses as the reader's isBlockedIp.
         */
        public boolean isBlocked(String domain) {
            String ip = lookup(domain);
            return ip != null && ("0.0.0.0".equals(ip) || "127.0.0.1".equals(ip) || "::1".equals(ip));
        }

        public int getTotalRules() { return totalRules; }

        /* ---- 暂存模式: 记录变更 ---- */

        /** 暂存变更列表, 格式: "BLOCK\tdomain" 或 "UNBLOCK\tdomain" */
        private static final List<String> tempChanges = new ArrayList<>();

        /**
         * Returns a copy, so callers can iterate it without holding the lock.
         */
        public static List<String> getTempChanges() {
            synchronized (tempChanges) { return new ArrayList<>(tempChanges); }
        }

        /** 修改 hostMap 并将操作记录到暂存区 */
        public void addBlockTemp(String domain) {
            addBlock(domain);
            // Entries are appended in call order, so replaying the list in order reproduces the
            // final state even when a domain is blocked and then unblocked.
            synchronized (tempChanges) { tempChanges.add("BLOCK\t" + domain.toLowerCase()); }
        }

        public void removeBlockTemp(String domain) {
            removeBlock(domain);
            synchronized (tempChanges) { tempChanges.add("UNBLOCK\t" + domain.toLowerCase()); }
        }

        public static void clearTempChanges() {
            synchronized (tempChanges) { tempChanges.clear(); }
        }
    }
}
