/*
 * Checks DnsParser's three static functions on raw byte arrays, without Android: reading the
 * queried name, building an NXDOMAIN reply, and building a reply with one A record. Inputs come
 * from TunnelClient.query or from packet(), which puts chosen bytes after an empty header. Every
 * function must return null for input shorter than the 12-byte header or with a cut question.
 */
package b6w.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import b6w.host.stubs.TunnelClient;

import org.junit.Test;

import java.util.Arrays;

public class DnsParserTest {

    /**
     * A 12-byte header left zero, then the given bytes; the int parameters let values such as 0xC0
     * be written without casts.
     */
    private static byte[] packet(int... bytes) {
        byte[] p = new byte[12 + bytes.length];
        for (int i = 0; i < bytes.length; i++) p[12 + i] = (byte) bytes[i];
        return p;
    }

    @Test
    public void parseDomainReadsLabelsUpToTheEndOrAPointer() {
        assertEquals("www.example.com", DnsParser.parseDomain(TunnelClient.query(1, "www.example.com")));
        // Parsing stops at the pointer byte and returns the labels read so far.
        assertEquals("www", DnsParser.parseDomain(packet(3, 'w', 'w', 'w', 0xC0, 12, 0, 1, 0, 1)));
        // The label claims 9 bytes but only one follows, so the result is null.
        assertNull(DnsParser.parseDomain(packet(3, 'w', 'w', 'w', 9, 'x')));
        assertNull(DnsParser.parseDomain(packet(0, 0, 1, 0, 1)));
        assertNull(DnsParser.parseDomain(new byte[11]));
    }

    @Test
    public void buildNxDomainEchoesIdAndQuestionOnly() {
        byte[] q = TunnelClient.query(0xABCD, "example.com");
        // The 11 extra bytes are dropped: the reply keeps only header and question.
        byte[] withExtra = Arrays.copyOf(q, q.length + 11);
        byte[] r = DnsParser.buildNxDomain(withExtra);
        assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD, (byte) 0x81, (byte) 0x83, 0, 1, 0, 0, 0, 0, 0, 0},
                Arrays.copyOf(r, 12));
        assertArrayEquals(Arrays.copyOfRange(q, 12, q.length), Arrays.copyOfRange(r, 12, r.length));
        assertNull(DnsParser.buildNxDomain(Arrays.copyOf(q, q.length - 3)));
        assertNull(DnsParser.buildNxDomain(new byte[11]));
    }

    @Test
    public void buildResponseAppendsOneARecord() {
        byte[] q = TunnelClient.query(7, "example.com");
        byte[] r = DnsParser.buildResponse(q, "203.0.113.9");
        assertArrayEquals(new byte[] {0, 7, (byte) 0x81, (byte) 0x80, 0, 1, 0, 1, 0, 0, 0, 0}, Arrays.copyOf(r, 12));
        assertArrayEquals(Arrays.copyOfRange(q, 12, q.length), Arrays.copyOfRange(r, 12, q.length));
        // The appended record ends with the four address bytes 203, 0, 113, 9.
        assertArrayEquals(new byte[] {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 1, 44, 0, 4, (byte) 203, 0, 113, 9},
                Arrays.copyOfRange(r, q.length, r.length));
        // Only IPv4 text can be answered; an IPv6 address gives null.
        assertNull(DnsParser.buildResponse(q, "2001:db8::1"));
        assertNull(DnsParser.buildResponse(Arrays.copyOf(q, q.length - 3), "203.0.113.9"));
        assertNull(DnsParser.buildResponse(new byte[11], "203.0.113.9"));
    }
}
