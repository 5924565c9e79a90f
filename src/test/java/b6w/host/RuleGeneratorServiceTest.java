/*
 * Starts RuleGeneratorService the way the system would, with an explicit component intent. It
 * takes the panel view that the service adds to the window manager. Each test works the panel
 * through its own views, found by text or hint. Results are read from toasts, the preview's text,
 * the clipboard and the exported file. The tests cover loading names from the capture list and
 * from a file, every output format with header, footer and prefix, copying, exporting, and the
 * window's drag, focus and close handling.
 */
package b6w.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

/** The rule generator panel, started as the system starts it and worked through its own views. */
@RunWith(RobolectricTestRunner.class)
public class RuleGeneratorServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    private ServiceController<RuleGeneratorService> service;
    private View panel;

    @Before
    public void open() throws Exception {
        // The capture list is static and may hold names from another test; the capture test
        // expects exactly its own two.
        CoreVpnService.clearCaptureList();
        Intent start = new Intent().setComponent(new ComponentName(app, "b6w.host.RuleGeneratorService"));
        // The service is started from outside the app, so the manifest must export it.
        assertTrue(app.getPackageManager().getServiceInfo(start.getComponent(), 0).exported);
        service = Robolectric.buildService(RuleGeneratorService.class, start).create().startCommand(0, 1);
        // The panel is the first view the service added to the window manager.
        panel = windowViews().get(0);
    }

    private java.util.List<View> windowViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @After
    public void close() {
        // destroy removes the panel window, so the next test starts without a leftover view.
        service.destroy();
    }

    /** The view that shows text, or an input with that hint. */
    private <T extends View> T find(String text) {
        // String.valueOf turns a missing hint into "null", which matches none of the texts
        // searched for.
        T found = find(panel, v -> v instanceof TextView && (text.equals(((TextView) v).getText().toString())
                || text.equals(String.valueOf(((TextView) v).getHint()))));
        assertNotNull(text, found);
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Predicate<View> match) {
        // Depth-first in child order; the first match wins, so a label that appears earlier in the
        // tree hides a later view with the same text.
        if (match.test(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String preview() {
        // The preview text is the single child of the only ScrollView.
        ScrollView scroll = find(panel, v -> v instanceof ScrollView);
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }

    private void loadFile(String content) throws Exception {
        // Removed when the JVM exits.
        File f = File.createTempFile("hosts", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        ((EditText) find("输入文件路径 (可选)...")).setText(f.getPath());
        // Reading takes the path from the input just filled.
        find("读取文件").performClick();
    }

    @Test
    public void openCountsNamesCapturedByTheVpn() throws Exception {
        CoreVpnService.captureTargetPackage = "com.example.target";
        ServiceController<CoreVpnService> vpn = Robolectric.buildService(CoreVpnService.class,
                new Intent(CoreVpnService.ACTION_START)).create().startCommand(0, 1);
        try {
            // Three queries but two names once case is ignored; the finally block stops the VPN
            // and clears the target even if a query throws.
            for (String name : new String[] {"blocked.example", "mapped.example", "BLOCKED.example"}) {
                TunnelClient.ask(ShadowVpnBuilder.last.peer, InetAddress.getByName("192.168.50.1"), 5353,
                        InetAddress.getByName("192.168.50.5"), TunnelClient.query(1, name), 3000);
            }
        } finally {
            vpn.withIntent(new Intent(CoreVpnService.ACTION_STOP)).startCommand(0, 2);
            CoreVpnService.captureTargetPackage = null;
        }
        find("已捕获").performClick();
        // The source label reports the two captured names.
        assertNotNull(find("来源: 已捕获 (2 条)"));
    }

    @Test
    public void secondStartKeepsOnePanelAndItsFormatButtons() {
        // A second start command must reuse the open panel, not add another window.
        service.startCommand(0, 2);
        assertEquals(java.util.List.of(panel), windowViews());
        find("AdGuard-域名").performClick();
        // The clicked format button takes on the highlight text color.
        assertEquals(0xFF00FF88, ((TextView) find("AdGuard-域名")).getCurrentTextColor());
    }

    @Test
    public void readFileLoadsHostsAndBareDomainsAndReportsErrors() throws Exception {
        find("读取文件").performClick();
        assertEquals("请输入文件路径", ShadowToast.getTextOfLatestToast());

        // The comment and blank lines are skipped, the second field is taken from hosts lines and
        // the alias after it is dropped. A.EXAMPLE repeats a.example when case is ignored, which
        // leaves 3.
        loadFile("# comment\n\n127.0.0.1 a.example\n0.0.0.0  B.example alias\nc.example\nA.EXAMPLE\n");
        assertEquals("读取 3 条", ShadowToast.getTextOfLatestToast());
        assertNotNull(find("来源: 文件 (3 条)"));
        find("生成规则").performClick();
        assertEquals("127.0.0.1 a.example\n127.0.0.1 B.example\n127.0.0.1 c.example\n", preview());

        ((EditText) find("输入文件路径 (可选)...")).setText("/nonexistent/hosts.txt");
        find("读取文件").performClick();
        // Only the start is fixed; the rest of the message carries the error.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("读取失败"));
    }

    @Test
    public void generateAppliesEachFormatPrefixAndHeaderFooter() throws Exception {
        find("生成规则").performClick();
        assertEquals("没有数据", ShadowToast.getTextOfLatestToast());

        loadFile("a.example\n");
        // Each pair is a format button's label and the single line it must turn a.example into.
        String[][] formats = {
            {"AdGuard-IP", "*:a.example$network"},
            {"AdGuard-域名", "||a.example^"},
            {"iptables-IP", "iptables -I INPUT -s a.example -j DROP"},
            {"iptables-端口", "iptables -A INPUT -p tcp --dport a.example -j DROP"},
            {"iptables-域名", "iptables -A OUTPUT -m string --string \"a.example\" --algo bm --to 65535 -j DROP"},
            {"Host", "127.0.0.1 a.example"},
        };
        for (String[] f : formats) {
            find(f[0]).performClick();
            find("生成规则").performClick();
            // f[0] as the message tells which format failed.
            assertEquals(f[0], f[1] + "\n", preview());
        }

        ((EditText) find("规则开头 (可选)...")).setText(" [start] ");
        ((EditText) find("规则结尾 (可选)...")).setText("[end]");
        EditText prefix = find("127.0.0.1");
        prefix.setText("0.0.0.0");
        find("生成规则").performClick();
        // Header and footer are trimmed and each gets a line of its own.
        assertEquals("[start]\n0.0.0.0 a.example\n[end]\n", preview());
        prefix.setText("  ");
        find("生成规则").performClick();
        // A blank prefix falls back to 127.0.0.1.
        assertEquals("[start]\n127.0.0.1 a.example\n[end]\n", preview());
        assertNotNull(find("已生成: 1 条规则"));
    }

    @Test
    public void copyNeedsGeneratedRulesThenFillsTheClipboard() throws Exception {
        find("复制全部").performClick();
        assertEquals("请先生成", ShadowToast.getTextOfLatestToast());
        loadFile("a.example\nb.example\n");
        find("生成规则").performClick();
        find("复制全部").performClick();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard receives exactly the preview text, including the trailing newline.
        assertEquals("127.0.0.1 a.example\n127.0.0.1 b.example\n",
                cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void exportWritesTheRulesInUtf8() throws Exception {
        loadFile("a.example\n");
        ((EditText) find("规则开头 (可选)...")).setText("# 规则");
        find("AdGuard-域名").performClick();
        find("生成规则").performClick();
        find("导出文件").performClick();
        String name = ShadowToast.getTextOfLatestToast().replace("已导出: ", "");
        // The name holds the format key, then eight digits, an underscore and six digits.
        assertTrue(name, name.matches("rules_adguard_domain_\\d{8}_\\d{6}\\.txt"));
        File dir = new File("/storage/emulated/0/.host");
        File f = new File(dir, name);
        try {
            // Read back as UTF-8, the Chinese header must come out byte for byte.
            assertEquals("# 规则\n||a.example^\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } finally {
            f.delete();
            // Walks up from the export directory as far as /storage; File.delete fails on
            // non-empty directories, so only empty ones go.
            for (File d = dir; d != null && d.getPath().startsWith("/storage"); d = d.getParentFile()) d.delete();
        }
    }

    @Test
    public void closeDragAndFocusWorkThePanelWindow() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) panel.getLayoutParams();
        // Dragging is handled by the title bar, the parent of the title text.
        View title = (View) find("规则生成器").getParent();
        long t = SystemClock.uptimeMillis();
        title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 30, 0));
        assertEquals(40, params.x);
        // The window moves by the finger's offset since ACTION_DOWN: 50 − 10 = 40 and 30 − 10 =
        // 20.
        assertEquals(20, params.y);

        EditText input = find("规则开头 (可选)...");
        // The listener is called directly; gaining focus clears FLAG_NOT_FOCUSABLE so the panel
        // can take key input, and losing focus sets the flag again.
        input.getOnFocusChangeListener().onFocusChange(input, true);
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        input.getOnFocusChangeListener().onFocusChange(input, false);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

        find("关闭").performClick();
        // Close asks the service to stop itself; the panel is only removed once destroy runs.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(windowViews().contains(panel));
        // The layout params are changed in place, so the same object stays on the view.
        assertSame(params, panel.getLayoutParams());
    }
}
