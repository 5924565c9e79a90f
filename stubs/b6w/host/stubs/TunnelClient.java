/*
 * Stand-in for an app's resolver on the far side of the VPN tunnel (ShadowVpnBuilder.peer): it
 * sends DNS A queries as IPv4 or IPv6 UDP packets and takes back the reply that a resolver would
 * accept, from the server's port 53 to the asker's address and port with a valid UDP checksum.
 */
package b6w.host.stubs;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

public class TunnelClient {

    /** A DNS query for the A record of name. */
    public static byte[] query(int id, String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            out.write(label.length());
            out.writeBytes(label.getBytes());
        }
        out.writeBytes(new byte[] {0, 0, 1, 0, 1});
        return out.toByteArray();
    }

    /** An IPv4 or IPv6 UDP packet, after the family of the addresses. */
    public static byte[] udpPacket(InetAddress src, InetAddress dst, int srcPort, int dstPort, byte[] payload) {
        byte[] s = src.getAddress(), d = dst.getAddress();
        boolean v6 = s.length == 16;
        int udpLen = 8 + payload.length, hdrLen = v6 ? 40 : 20;
        ByteBuffer p = ByteBuffer.allocate(hdrLen + udpLen);
        if (v6) {
            p.putInt(0x60000000).putShort((short) udpLen).put((byte) 17).put((byte) 64);
        } else {
            p.put((byte) 0x45).put((byte) 0).putShort((short) (20 + udpLen)).putInt(0)
                    .put((byte) 64).put((byte) 17).putShort((short) 0);
        }
        p.put(s).put(d).putShort((short) srcPort).putShort((short) dstPort).putShort((short) udpLen)
                .putShort((short) 0).put(payload);
        byte[] pkt = p.array();
        int sum = ~udpSum(pkt, hdrLen, s, d) & 0xFFFF;
        pkt[hdrLen + 6] = (byte) (sum >> 8);
        pkt[hdrLen + 7] = (byte) sum;
        return pkt;
    }

    /**
     * Sends query from (src, srcPort) to (server, 53) through the tunnel and returns the DNS reply,
     * or null when none comes within timeoutMs.
     */
    public static byte[] ask(DatagramChannel peer, InetAddress src, int srcPort, InetAddress server,
                             byte[] query, int timeoutMs) throws Exception {
        peer.write(ByteBuffer.wrap(udpPacket(src, server, srcPort, 53, query)));
        long end = System.currentTimeMillis() + timeoutMs;
        byte[] buf = new byte[65536];
        while (System.currentTimeMillis() < end) {
            peer.socket().setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                peer.socket().receive(dp);
            } catch (SocketTimeoutException e) {
                break;
            }
            byte[] r = Arrays.copyOf(buf, dp.getLength());
            boolean v6 = (r[0] >> 4 & 0xF) == 6;
            int hdr = v6 ? 40 : (r[0] & 0xF) * 4, alen = v6 ? 16 : 4, at = v6 ? 8 : 12;
            if (r.length < hdr + 8 || (r[v6 ? 6 : 9] & 0xFF) != 17) continue;
            byte[] s = Arrays.copyOfRange(r, at, at + alen), d = Arrays.copyOfRange(r, at + alen, at + 2 * alen);
            ByteBuffer udp = ByteBuffer.wrap(r, hdr, 8);
            if (Arrays.equals(s, server.getAddress()) && Arrays.equals(d, src.getAddress())
                    && udp.getShort() == 53 && (udp.getShort() & 0xFFFF) == srcPort
                    && udpSum(r, hdr, s, d) == 0xFFFF) {
                return Arrays.copyOfRange(r, hdr + 8, r.length);
            }
        }
        return null;
    }

    /** The answer in words: NXDOMAIN, the A addresses, another rcode, or no reply. */
    public static String describe(byte[] reply) {
        if (reply == null) return "no reply";
        int rcode = reply[3] & 0xF;
        if (rcode == 3) return "NXDOMAIN";
        if (rcode != 0) return "rcode " + rcode;
        ByteBuffer b = ByteBuffer.wrap(reply, 12, reply.length - 12);
        int answers = reply[7] & 0xFF;
        skipName(b);
        b.position(b.position() + 4);
        StringBuilder out = new StringBuilder("A");
        for (int i = 0; i < answers; i++) {
            skipName(b);
            int type = b.getShort(), rdLen = (b.position(b.position() + 6).getShort()) & 0xFFFF;
            byte[] rd = new byte[rdLen];
            b.get(rd);
            if (type == 1 && rdLen == 4) out.append(' ').append((rd[0] & 0xFF) + "." + (rd[1] & 0xFF) + "." + (rd[2] & 0xFF) + "." + (rd[3] & 0xFF));
        }
        return out.length() > 1 ? out.toString() : "NOERROR, no A record";
    }

    private static void skipName(ByteBuffer b) {
        for (int len = b.get() & 0xFF; len != 0; len = b.get() & 0xFF) {
            if ((len & 0xC0) == 0xC0) { b.get(); return; }
            b.position(b.position() + len);
        }
    }

    /** One's-complement sum of the UDP pseudo header and the segment at hdr; 0xFFFF when valid. */
    private static int udpSum(byte[] pkt, int hdr, byte[] src, byte[] dst) {
        int udpLen = pkt.length - hdr;
        long sum = 17 + udpLen;
        for (byte[] part : new byte[][] {src, dst, Arrays.copyOfRange(pkt, hdr, pkt.length)}) {
            for (int i = 0; i < part.length; i += 2) {
                sum += (part[i] & 0xFF) << 8 | (i + 1 < part.length ? part[i + 1] & 0xFF : 0);
            }
        }
        while (sum > 0xFFFF) sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) sum;
    }
}
