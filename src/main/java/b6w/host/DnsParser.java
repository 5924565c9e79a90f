/*
 * Builds raw DNS reply packets from a query byte array, and reads the queried name out of that
 * array so it can be matched against hosts rules. parseDomain walks the question labels that start
 * at offset 12. buildNxDomain and buildResponse echo the header fields they need, copy the
 * question section whose length getQuestionLength measures, and buildResponse then appends one A
 * record. All methods are static and keep no state. They return null instead of a packet when the
 * query is shorter than a header or its question cannot be measured.
 */
package b6w.host;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * DNS 数据包构造工具类
 *
 * 本模块不解析 DNS 记录，仅：
 * - 解析查询包中的域名（用于 hosts 匹配）
 * - 构造 NXDOMAIN（NX域名响应）
 * - 构造 A 记录响应（指向指定 IP）
 */
public class DnsParser {

    /**
     * 构造 NXDOMAIN 响应（域名不存在）
     * 第1-2字节：事务 ID
     * 第3-4字节：标志位 0x8183（响应 + NXDOMAIN 错误码 3）
     * 其余字节：问题数复制自查询包，记录数为 0，再附上查询部分
     */
    public static byte[] buildNxDomain(byte[] query) {
        if (query == null || query.length < 12) {
            return null;
        }

        // 512 bytes is the usual UDP DNS message limit; the returned array is trimmed to the bytes
        // actually written.
        ByteBuffer response = ByteBuffer.allocate(512);

        // Transaction ID（复制原包）
        response.put(query[0]);
        response.put(query[1]);

        // Flags: 0x8183 = 响应(1000) + RCODE 3 (NXDOMAIN)
        response.put((byte) 0x81);
        response.put((byte) 0x83);

        // Questions: 复制原包的数量
        response.put(query[4]);
        response.put(query[5]);

        // Answer RRs: 0
        response.put((byte) 0);
        response.put((byte) 0);

        // Authority RRs: 0
        response.put((byte) 0);
        response.put((byte) 0);

        // Additional RRs: 0
        response.put((byte) 0);
        response.put((byte) 0);

        // 复制查询部分（Questions）
        int qlen = getQuestionLength(query);
        // A negative length means the name ran past the end of the packet or lacked its four type
        // and class bytes, so no reply is built.
        if (qlen <= 0) return null;
        // Copies exactly the question bytes that follow the header, so anything after the question
        // in the query is dropped.
        response.put(query, 12, qlen);

        // position() is the number of bytes written, e.g. 12 header bytes plus a 17-byte question
        // for example.com (13 name bytes plus 4) gives 29.
        byte[] result = new byte[response.position()];
        ((Buffer) response).flip();
        // flip sets the limit to that position and rewinds to 0, so get copies exactly the written
        // bytes.
        response.get(result);
        return result;
    }

    /**
     * 构造 A 记录响应，指向指定 IP
     * 第1-2字节：事务 ID
     * 第3-4字节：标志位 0x8180（标准响应）
     * 其余字节：复制查询包的数据 + 追加 A 记录应答
     */
    public static byte[] buildResponse(byte[] query, String ipAddress) {
        if (query == null || query.length < 12) {
            return null;
        }

        // ipAddress must be dotted text with four parts; anything else returns null before any
        // bytes are written.
        String[] parts = ipAddress.split("\\.");
        if (parts.length != 4) return null;

        ByteBuffer response = ByteBuffer.allocate(512);

        // Transaction ID（复制原包）
        response.put(query[0]);
        response.put(query[1]);

        // Flags: 0x8180 = 响应(1000) + RCODE 0 (NOERROR)
        response.put((byte) 0x81);
        response.put((byte) 0x80);

        // Questions: 复制原包的数量
        response.put(query[4]);
        response.put(query[5]);

        // Answer RRs: 1
        response.put((byte) 0);
        response.put((byte) 1);

        // Authority RRs: 0
        response.put((byte) 0);
        response.put((byte) 0);

        // Additional RRs: 0
        response.put((byte) 0);
        response.put((byte) 0);

        // 复制查询部分（Questions）
        int qlen = getQuestionLength(query);
        if (qlen <= 0) return null;
        response.put(query, 12, qlen);

        // 追加 Answer 部分
        // Name pointer: 0xC00C（指向偏移 12 的域名）
        response.put((byte) 0xC0);
        // The top two bits 11 mark a pointer and the remaining 14 bits give offset 12, which is
        // valid because the question was copied to start at offset 12 of this response as well.
        response.put((byte) 0x0C);

        // Type: A (1)
        response.put((byte) 0);
        response.put((byte) 1);

        // Class: IN (1)
        response.put((byte) 0);
        response.put((byte) 1);

        // TTL: 300 seconds (5 minutes)
        response.put((byte) 0);
        response.put((byte) 0);
        response.put((byte) 1);
        // Big-endian 0x0000012C: 1 * 256 + 44 = 300.
        response.put((byte) 44);

        // Data length: 4 bytes (IPv4)
        response.put((byte) 0);
        response.put((byte) 4);

        // Data: IP 地址
        for (int i = 0; i < 4; i++) {
            response.put((byte) (Integer.parseInt(parts[i]) & 0xFF));
        }

        byte[] result = new byte[response.position()];
        ((Buffer) response).flip();
        response.get(result);
        return result;
    }

    /**
     * 从 DNS 查询包中提取域名
     * DNS 包格式：Transaction ID (2) + Flags (2) + ... + Question Section
     * Question Section: Name (可变) + Type (2) + Class (2)
     */
    public static String parseDomain(byte[] dnsPacket) {
        if (dnsPacket == null || dnsPacket.length < 12) {
            return null;
        }

        StringBuilder domain = new StringBuilder();
        int pos = 12; // 跳过 DNS Header

        // Each label is a length byte followed by that many bytes, and a zero byte ends the name;
        // for 07 example 03 com 00 the loop appends "example", then ".com", then stops.
        while (pos < dnsPacket.length) {
            int len = dnsPacket[pos] & 0xFF;

            if (len == 0) break;

            // A compression pointer ends the walk, so only the labels read before it are returned.
            if ((len & 0xC0) == 0xC0) {
                // 压缩指针，不处理
                break;
            }

            pos++;
            // Rejects a label whose declared length runs past the end of the packet.
            if (pos + len > dnsPacket.length) return null;

            if (domain.length() > 0) {
                domain.append('.');
            }
            domain.append(new String(dnsPacket, pos, len, StandardCharsets.US_ASCII));

            pos += len;
        }

        String result = domain.toString();
        if (result.endsWith(".")) {
            result = result.substring(0, result.length() - 1);
        }

        // An empty name, such as a root query or a pointer in the first label, gives null rather
        // than an empty string.
        return result.isEmpty() ? null : result;
    }

    /**
     * 获取 DNS 查询包中 Question Section 的长度
     * 跳过 DNS Header，解析直到遇到 QTYPE 和 QCLASS
     */
    private static int getQuestionLength(byte[] dnsPacket) {
        int pos = 12;

        while (pos < dnsPacket.length) {
            int len = dnsPacket[pos] & 0xFF;

            // The result counts bytes from offset 12 through QCLASS: for example.com the
            // terminator sits at 24, pos becomes 29, and 29 - 12 = 17.
            if (len == 0) {
                // 到达末尾，再加上 Type (2) + Class (2)
                pos += 5;
                // 截断的包没有完整的 Type/Class
                return pos <= dnsPacket.length ? pos - 12 : -1;
            }

            if ((len & 0xC0) == 0xC0) {
                // 压缩指针占 2 字节，再加上 Type (2) + Class (2)
                pos += 6;
                return pos <= dnsPacket.length ? pos - 12 : -1;
            }

            // Skips the length byte plus the label bytes.
            pos += len + 1;
        }

        // Reached only when the packet ends before a terminator or a pointer is found.
        return -1;
    }

}
