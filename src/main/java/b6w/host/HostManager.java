/*
 * Holds one shared map from lowercase domain to address text, filled from a hosts-format asset and
 * read by lookup. loadFromAssets must run before lookup can return anything, and each call
 * replaces the previous contents. Entries whose address is a hostname are resolved once at load
 * time, and the resolved address is what gets stored. lookup tries the exact name first, then a
 * wildcard key for each parent suffix.
 */
package b6w.host;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.HashMap;

/**
 * 单例管理类，维护 hosts 列表并完成域名到 IP 的映射
 */
public class HostManager {

    private static final String TAG = "HostManager";
    /**
     * Marked volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance.
     */
    private static volatile HostManager instance;

    // 域名 -> IP 映射，大小写敏感：统一转为小写存储和查询
    private final HashMap<String, String> hostMap = new HashMap<>();

    /**
     * Counts each line that was stored, so a domain repeated in the file is counted every time
     * while the map keeps only its last address.
     */
    private int totalRules = 0;

    HostManager() {
    }

    public static HostManager getInstance() {
        if (instance == null) {
            synchronized (HostManager.class) {
                if (instance == null) {
                    instance = new HostManager();
                }
            }
        }
        return instance;
    }

    /**
     * 从 assets 加载 hosts 文件
     */
    public void loadFromAssets(Context context, String filename) {
        // Clearing first means a missing or unreadable asset leaves an empty map rather than the
        // earlier rules.
        hostMap.clear();
        totalRules = 0;
        try {
            InputStream is = context.getAssets().open(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;

                // 解析 hosts 格式：IP 空白 domain
                String[] parts = line.split("\\s+");
                if (parts.length < 2) continue;

                // Only the first two fields are used; any further names on the same line are
                // ignored.
                String ipOrHost = parts[0];
                // Lowercased here because lookup lowercases its input before matching keys.
                String domain = parts[1].toLowerCase();

                // 跳过标准条目
                if ("localhost".equals(domain) || "ip6-localhost".equals(domain)) {
                    continue;
                }

                // 域名无效则跳过
                if (domain.isEmpty()) {
                    continue;
                }

                // 如果是有效的 IP 地址，直接使用
                if (isValidIp(ipOrHost)) {
                    hostMap.put(domain, ipOrHost);
                    totalRules++;
                } else {
                    // 否则做一次 DNS 解析
                    try {
                        // getByName performs a blocking lookup for a non-numeric address; if it
                        // fails, the line is logged and dropped without being counted.
                        InetAddress addr = InetAddress.getByName(ipOrHost);
                        String resolvedIp = addr.getHostAddress();
                        hostMap.put(domain, resolvedIp);
                        totalRules++;
                        Log.d(TAG, "域名解析: " + ipOrHost + " -> " + resolvedIp + " (" + domain + ")");
                    } catch (Exception e) {
                        Log.w(TAG, "解析失败: " + ipOrHost + " -> " + e.getMessage());
                    }
                }
            }

            reader.close();
            is.close();
            Log.i(TAG, "加载完成，共 " + totalRules + " 条规则");

        } catch (IOException e) {
            Log.e(TAG, "加载 hosts 失败: " + e.getMessage());
        }
    }

    /**
     * 查询域名对应的 IP
     * 优先级：
     * 1. 精确匹配（如 accounts.claude.com）
     * 2. 通配符匹配（如 *.claude.com）
     * 3. 返回 null（未匹配）
     */
    public String lookup(String domain) {
        if (domain == null) return null;

        // Lowercasing makes "Example.COM" match the key stored for example.com.
        domain = domain.toLowerCase();

        // 精确匹配
        String ip = hostMap.get(domain);
        if (ip != null) {
            return ip;
        }

        // 尝试通配符匹配：查找 *.parent.domain
        int idx = domain.indexOf('.');
        // For a.b.example.com this tries *.b.example.com, then *.example.com, then *.com, so the
        // closest parent wins and an exact entry always beats any wildcard.
        while (idx >= 0) {
            String wildcard = "*." + domain.substring(idx + 1);
            ip = hostMap.get(wildcard);
            if (ip != null) {
                return ip;
            }
            idx = domain.indexOf('.', idx + 1);
        }

        return null; // 未匹配
    }

    /**
     * 简单的 IP 地址验证
     */
    private boolean isValidIp(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) return false;
        for (String part : parts) {
            try {
                int num = Integer.parseInt(part);
                if (num < 0 || num > 255) return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取加载的规则数
     */
    public int getTotalRules() {
        return totalRules;
    }

}
