/*
 * Runs as a started foreground service that puts a draggable floating panel over other apps, loads
 * a list of unique domain strings from CoreVpnService's capture list or from a text file, and
 * turns each item into one rule line in the chosen format. The loaded items sit in dataItems and
 * the chosen format in selectedFormat. generateRules combines them with the prefix, header and
 * footer fields, stores the text in generatedRules, and copy and export act only once that text is
 * non-empty. Each inner listener class forwards one control to a private method, and closing the
 * panel stops the service, whose onDestroy removes the panel.
 */
package b6w.host;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * onBind returns null, so the service cannot be bound and is driven only through onStartCommand
 * and the panel's own controls.
 */
public class RuleGeneratorService extends Service {

    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

    private FrameLayout panelView;
    private WindowManager wm;
    private WindowManager.LayoutParams panelParams;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holds items in load order and keeps the first spelling of each one; later copies that differ
     * only by letter case are dropped. Each load replaces the whole list.
     */
    private final List<String> dataItems = new ArrayList<>();
    /**
     * Always one of FMT_KEYS; it starts as "host", which matches the button createPanel builds
     * highlighted (index 5).
     */
    private String selectedFormat = "host";
    /**
     * Overwritten from the prefix field on every generate, and applyTemplate reads it for the host
     * format.
     */
    private String hostPrefix = "127.0.0.1";
    /**
     * Stays empty until the first successful generate; copyRules and exportRules refuse to act
     * while it is empty.
     */
    private String generatedRules = "";
    /**
     * Counts data items only, so header and footer lines are not included.
     */
    private int generatedCount = 0;

    private TextView sourceLabel, countLabel, previewText;
    private EditText filePathInput, hostPrefixInput, headerInput, footerInput;
    /**
     * Filled in FMT_KEYS order, so entry i of this list and FMT_KEYS[i] are the same format;
     * refreshFmtHighlight depends on that pairing.
     */
    private final List<TextView> formatButtons = new ArrayList<>();

    /**
     * Parallel to FMT_LABELS by index; createPanel lays out the six entries three per row over two
     * rows.
     */
    private static final String[] FMT_KEYS = {
        "adguard_ip", "adguard_domain", "iptables_ip", "iptables_port", "iptables_domain", "host"
    };
    private static final String[] FMT_LABELS = {
        "AdGuard-IP", "AdGuard-域名", "iptables-IP", "iptables-端口", "iptables-域名", "Host"
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Promotes the service on every start, before any view work, using the notification from
        // buildNotification.
        startForeground(3, buildNotification());
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The panel must exist before loadFromCapture, because loading writes to sourceLabel. A
        // repeated start keeps the panel already shown.
        if (panelView == null) createPanel();
        // Every start reloads from the capture list, so data loaded from a file earlier is
        // replaced.
        loadFromCapture();
        // START_STICKY lets the system recreate the service after killing it, which runs
        // onStartCommand again; the intent is not read, so a null one is handled.
        return START_STICKY;
    }

    /**
     * Converts dp to pixels by multiplying by screen density and truncating, for example dp(12) at
     * density 2.75 gives 33.
     */
    private int dp(int dp) { return (int)(dp * getResources().getDisplayMetrics().density); }

    private void createPanel() {
        FrameLayout root = new FrameLayout(this);
        GradientDrawable rootBg = new GradientDrawable();
        rootBg.setColor(0xE60A0A0F);
        rootBg.setCornerRadius(dp(12));
        root.setBackground(rootBg);
        root.setPadding(dp(14), dp(12), dp(14), dp(12));

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);

        // 标题栏 + 拖动
        LinearLayout title = new LinearLayout(this);
        title.setOrientation(LinearLayout.HORIZONTAL);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(0, dp(2), 0, dp(6));

        TextView titleTv = new TextView(this);
        titleTv.setText("规则生成器");
        titleTv.setTextColor(0xFF00FF88);
        titleTv.setTextSize(14);
        titleTv.setTypeface(null, Typeface.BOLD);
        // Width 0 with weight 1 lets the title take all spare width and pushes the drag hint to
        // the right edge.
        title.addView(titleTv, new LinearLayout.LayoutParams(0, WRAP, 1));

        TextView hint = new TextView(this);
        hint.setText("拖动移动");
        hint.setTextColor(0xFF555555);
        hint.setTextSize(9);
        title.addView(hint);

        main.addView(title, new LinearLayout.LayoutParams(MATCH, WRAP));

        // 数据来源
        sourceLabel = new TextView(this);
        sourceLabel.setText("来源: 已捕获 (0 条)");
        sourceLabel.setTextColor(0xFF888888);
        sourceLabel.setTextSize(11);
        sourceLabel.setPadding(0, 0, 0, dp(4));
        main.addView(sourceLabel);

        // 数据来源快捷按钮
        LinearLayout srcBtns = new LinearLayout(this);
        srcBtns.setOrientation(LinearLayout.HORIZONTAL);
        srcBtns.setPadding(0, 0, 0, dp(4));
        srcBtns.addView(makeSmallBtn("已捕获", new LoadCaptureClick()));
        srcBtns.addView(makeSmallBtn("读取文件", new LoadFileClick()));
        main.addView(srcBtns);

        // 文件路径输入
        filePathInput = makeEditText("输入文件路径 (可选)...");
        main.addView(filePathInput, lp(MATCH, WRAP, 0, dp(2), 0, 0));

        addDivider(main);

        // 格式选择（两行）
        TextView fmtLabel = new TextView(this);
        fmtLabel.setText("规则格式:");
        fmtLabel.setTextColor(0xFF888888);
        fmtLabel.setTextSize(11);
        fmtLabel.setPadding(0, dp(4), 0, dp(4));
        main.addView(fmtLabel);

        int colCount = 3;
        for (int row = 0; row < 2; row++) {
            LinearLayout fmtRow = new LinearLayout(this);
            fmtRow.setOrientation(LinearLayout.HORIZONTAL);
            for (int col = 0; col < colCount; col++) {
                // Maps the grid slot to a format index, for example row 1, col 2 gives 1*3+2 = 5,
                // the Host entry; the check below stops if there are fewer keys than slots.
                int idx = row * colCount + col;
                if (idx >= FMT_KEYS.length) break;
                // Only the initial look is chosen here; it must follow the default value of
                // selectedFormat.
                boolean isHost = (idx == 5);
                TextView btn = makeFmtBtn(FMT_LABELS[idx], isHost);
                btn.setOnClickListener(new FormatClick(idx));
                formatButtons.add(btn);
                fmtRow.addView(btn, new LinearLayout.LayoutParams(0, WRAP, 1));
            }
            main.addView(fmtRow);
        }

        // Host 前缀
        LinearLayout hostPrefixRow = new LinearLayout(this);
        hostPrefixRow.setOrientation(LinearLayout.HORIZONTAL);
        hostPrefixRow.setPadding(0, dp(4), 0, dp(2));

        TextView hostPreLabel = new TextView(this);
        hostPreLabel.setText("Host前缀:");
        hostPreLabel.setTextColor(0xFF666666);
        hostPreLabel.setTextSize(11);
        hostPrefixRow.addView(hostPreLabel);

        hostPrefixInput = makeEditText("127.0.0.1");
        hostPrefixInput.setText("127.0.0.1");
        hostPrefixRow.addView(hostPrefixInput, new LinearLayout.LayoutParams(0, WRAP, 1));
        main.addView(hostPrefixRow);

        addDivider(main);

        // 自定义头尾
        TextView customLabel = new TextView(this);
        customLabel.setText("自定义头尾:");
        customLabel.setTextColor(0xFF888888);
        customLabel.setTextSize(11);
        customLabel.setPadding(0, dp(4), 0, dp(2));
        main.addView(customLabel);

        headerInput = makeEditText("规则开头 (可选)...");
        main.addView(headerInput, lp(MATCH, WRAP, 0, dp(2), 0, 0));

        footerInput = makeEditText("规则结尾 (可选)...");
        main.addView(footerInput, lp(MATCH, WRAP, 0, dp(2), 0, 0));

        addDivider(main);

        // 生成按钮
        TextView genBtn = makeColorBtn("生成规则", 0xFF00FF88, new GenerateClick());
        main.addView(genBtn, lp(MATCH, WRAP, 0, dp(4), 0, 0));

        // 结果区域
        countLabel = new TextView(this);
        countLabel.setText("");
        countLabel.setTextColor(0xFF666666);
        countLabel.setTextSize(10);
        main.addView(countLabel);

        ScrollView previewScroll = new ScrollView(this);
        // Height 0 with weight 1 gives the preview whatever height the fixed-size panel has left
        // after the other rows, so the bottom buttons stay on screen.
        LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(MATCH, 0, 1);
        previewScroll.setLayoutParams(previewLp);

        previewText = new TextView(this);
        previewText.setTextColor(0xFFCCCCCC);
        previewText.setTextSize(10);
        previewText.setTypeface(Typeface.MONOSPACE);
        previewText.setPadding(dp(4), dp(4), dp(4), dp(4));
        previewScroll.addView(previewText, new ViewGroup.LayoutParams(MATCH, WRAP));
        main.addView(previewScroll);

        // 底部按钮
        LinearLayout bottomRow = new LinearLayout(this);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setPadding(0, dp(4), 0, 0);

        bottomRow.addView(makeColorBtn("复制全部", 0xFF00FF88, new CopyClick()),
                new LinearLayout.LayoutParams(0, WRAP, 1));
        bottomRow.addView(makeColorBtn("导出文件", 0xFF6688FF, new ExportClick()),
                new LinearLayout.LayoutParams(0, WRAP, 1));
        bottomRow.addView(makeColorBtn("关闭", 0xFF888888, new CloseClick()),
                new LinearLayout.LayoutParams(0, WRAP, 1));
        main.addView(bottomRow);

        root.addView(main);
        panelView = root;

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        // The window is 310 by 560 dp. FLAG_NOT_FOCUSABLE keeps keyboard input with the app behind
        // until FocusChange clears it, and FLAG_NOT_TOUCH_MODAL passes touches outside the panel
        // to the windows beneath.
        panelParams = new WindowManager.LayoutParams(
                dp(310), dp(560),
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // With CENTER gravity, x and y are offsets from the screen centre, both starting at 0, and
        // DragTouch adds the finger movement to them.
        panelParams.gravity = Gravity.CENTER;
        wm.addView(panelView, panelParams);

        // 拖动（标题栏）
        final float[] dx = {0}, dy = {0};
        final int[] sx = {0}, sy = {0};
        title.setOnTouchListener(new DragTouch(dx, dy, sx, sy));

        // Each text field switches the window flags through FocusChange when it gains or loses
        // focus.
        setupFocus(filePathInput);
        setupFocus(hostPrefixInput);
        setupFocus(headerInput);
        setupFocus(footerInput);
    }

    private void setupFocus(EditText et) {
        et.setOnFocusChangeListener(new FocusChange());
    }

    // ═══ 加载数据 ═══

    private void loadFromCapture() {
        dataItems.clear();
        List<CoreVpnService.CaptureItem> list = CoreVpnService.getCaptureList();
        Set<String> uniq = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            String d = list.get(i).domain;
            // Captured entries with a null or empty domain are skipped.
            if (d != null && !d.isEmpty()) {
                // The dedup key is lowercased in the default locale, so "Ads.Example.com" followed
                // by "ads.example.com" keeps only the first.
                if (!uniq.contains(d.toLowerCase())) {
                    uniq.add(d.toLowerCase());
                    dataItems.add(d);
                }
            }
        }
        sourceLabel.setText("来源: 已捕获 (" + dataItems.size() + " 条)");
    }

    private void loadFromFile() {
        String path = filePathInput.getText().toString().trim();
        if (path.isEmpty()) {
            Toast.makeText(this, "请输入文件路径", Toast.LENGTH_SHORT).show();
            return;
        }
        // The lines are read into a new list, which replaces the data only once the whole file is
        // read, so a failed read keeps the previous data and its label.
        List<String> items = new ArrayList<>();
        try {
            // Reads with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
            String line;
            Set<String> uniq = new HashSet<>();
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed first, so indented comments and whitespace-only lines are
                // skipped too.
                if (line.isEmpty() || line.startsWith("#")) continue;
                // hosts 格式: IP domain
                String[] parts = line.split("\\s+");
                if (parts.length >= 2) {
                    String d = parts[1];
                    if (!uniq.contains(d.toLowerCase())) {
                        uniq.add(d.toLowerCase());
                        items.add(d);
                    }
                } else if (parts.length == 1) {
                    if (!uniq.contains(parts[0].toLowerCase())) {
                        uniq.add(parts[0].toLowerCase());
                        items.add(parts[0]);
                    }
                }
            }
            br.close();
            dataItems.clear();
            dataItems.addAll(items);
            sourceLabel.setText("来源: 文件 (" + dataItems.size() + " 条)");
            Toast.makeText(this, "读取 " + dataItems.size() + " 条", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "读取失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void generateRules() {
        // An empty list leaves the previous generatedRules, count and preview as they were, so
        // copy and export still act on the earlier output.
        if (dataItems.isEmpty()) {
            Toast.makeText(this, "没有数据", Toast.LENGTH_SHORT).show();
            return;
        }

        // Must be set before the loop, because applyTemplate reads the field rather than a
        // parameter.
        hostPrefix = hostPrefixInput.getText().toString().trim();
        if (hostPrefix.isEmpty()) hostPrefix = "127.0.0.1";

        String header = headerInput.getText().toString().trim();
        String footer = footerInput.getText().toString().trim();

        StringBuilder sb = new StringBuilder();

        // Header and footer are trimmed and added only when non-empty, each followed by one
        // newline; newlines inside them are kept.
        if (!header.isEmpty()) sb.append(header).append("\n");

        for (int i = 0; i < dataItems.size(); i++) {
            String item = dataItems.get(i);
            String rule = applyTemplate(item);
            sb.append(rule).append("\n");
        }

        if (!footer.isEmpty()) sb.append(footer).append("\n");

        generatedRules = sb.toString();
        generatedCount = dataItems.size();

        // 预览
        String[] lines = generatedRules.split("\n");
        StringBuilder preview = new StringBuilder();
        int max = Math.min(lines.length, 500);
        for (int i = 0; i < max; i++) {
            preview.append(lines[i]).append("\n");
        }
        if (lines.length > 500) {
            preview.append("\n... 还有 ").append(lines.length - 500).append(" 行 ...");
        }
        previewText.setText(preview.toString());

        countLabel.setText("已生成: " + generatedCount + " 条规则");
    }

    private String applyTemplate(String item) {
        if ("adguard_ip".equals(selectedFormat)) {
            return "*:" + item + "$network";
        } else if ("adguard_domain".equals(selectedFormat)) {
            return "||" + item + "^";
        } else if ("iptables_ip".equals(selectedFormat)) {
            return "iptables -I INPUT -s " + item + " -j DROP";
        } else if ("iptables_port".equals(selectedFormat)) {
            return "iptables -A INPUT -p tcp --dport " + item + " -j DROP";
        } else if ("iptables_domain".equals(selectedFormat)) {
            return "iptables -A OUTPUT -m string --string \"" + item + "\" --algo bm --to 65535 -j DROP";
        } else if ("host".equals(selectedFormat)) {
            return hostPrefix + " " + item;
        }
        return item;
    }

    private void copyRules() {
        if (generatedRules.isEmpty()) {
            Toast.makeText(this, "请先生成", Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Copies the full generated text, not the shortened preview.
        cm.setPrimaryClip(ClipData.newPlainText("rules", generatedRules));
        Toast.makeText(this, "已复制 " + generatedCount + " 条", Toast.LENGTH_SHORT).show();
    }

    private void exportRules() {
        if (generatedRules.isEmpty()) {
            Toast.makeText(this, "请先生成", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Writes to a fixed folder on shared storage and creates missing parent folders; a
            // missing permission or any I/O error ends in the failure toast below.
            File dir = new File("/storage/emulated/0/.host");
            if (!dir.exists()) dir.mkdirs();
            // The timestamp has one-second resolution, so two exports of the same format within
            // one second get the same name, and FileOutputStream overwrites the earlier file.
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String fileName = "rules_" + selectedFormat + "_" + ts + ".txt";
            File f = new File(dir, fileName);
            FileOutputStream fos = new FileOutputStream(f);
            // Encodes explicitly as UTF-8, whatever the device's default charset.
            fos.write(generatedRules.getBytes("UTF-8"));
            fos.flush();
            fos.close();
            Toast.makeText(this, "已导出: " + fileName, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "导出失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ═══ UI 工具 ═══

    private void refreshFmtHighlight() {
        for (int i = 0; i < formatButtons.size(); i++) {
            boolean active = FMT_KEYS[i].equals(selectedFormat);
            TextView btn = formatButtons.get(i);
            GradientDrawable d = new GradientDrawable();
            d.setCornerRadius(dp(4));
            if (active) {
                d.setColor(0xFF1A3A2E);
                d.setStroke(1, 0xFF00FF88);
                btn.setTextColor(0xFF00FF88);
            } else {
                d.setColor(0xFF151520);
                d.setStroke(1, 0xFF333344);
                btn.setTextColor(0xFFAAAAAA);
            }
            btn.setBackground(d);
        }
    }

    private TextView makeSmallBtn(String text, View.OnClickListener listener) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(0xFFAAAAAA);
        t.setTextSize(11);
        t.setPadding(dp(8), dp(5), dp(8), dp(5));
        t.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF151520);
        bg.setCornerRadius(dp(4));
        bg.setStroke(1, 0xFF333344);
        t.setBackground(bg);
        // Weight 1 with width 0 makes the two source buttons share the row equally when added
        // without their own parameters.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP, 1);
        lp.setMargins(dp(2), 0, dp(2), 0);
        t.setLayoutParams(lp);
        t.setOnClickListener(listener);
        return t;
    }

    private TextView makeFmtBtn(String text, boolean active) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(10);
        t.setPadding(dp(4), dp(6), dp(4), dp(6));
        t.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(4));
        // Sets only the initial look; the caller attaches the click listener.
        if (active) {
            bg.setColor(0xFF1A3A2E);
            bg.setStroke(1, 0xFF00FF88);
            t.setTextColor(0xFF00FF88);
        } else {
            bg.setColor(0xFF151520);
            bg.setStroke(1, 0xFF333344);
            t.setTextColor(0xFFAAAAAA);
        }
        t.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.setMargins(dp(2), dp(2), dp(2), dp(2));
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Gives no background, only text colour, padding and the click handler.
     */
    private TextView makeColorBtn(String text, int color, View.OnClickListener listener) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(11);
        t.setPadding(dp(8), dp(6), dp(8), dp(6));
        t.setGravity(Gravity.CENTER);
        t.setOnClickListener(listener);
        return t;
    }

    private EditText makeEditText(String hint) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setTextSize(11);
        et.setTextColor(0xFFE0E0E0);
        et.setHintTextColor(0xFF555555);
        et.setBackgroundColor(0xFF151520);
        et.setPadding(dp(8), dp(6), dp(8), dp(6));
        return et;
    }

    /**
     * Margins are in pixels, so callers pass values already converted with dp.
     */
    private LinearLayout.LayoutParams lp(int w, int h, int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.setMargins(l, t, r, b);
        return p;
    }

    private void addDivider(LinearLayout parent) {
        View d = new View(this);
        d.setBackgroundColor(0xFF1A1A2E);
        // The divider is 1 pixel tall, not 1 dp.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH, 1);
        p.setMargins(0, dp(6), 0, dp(2));
        parent.addView(d, p);
    }

    // ═══ 通知 ═══

    private Notification buildNotification() {
        // Android O and later need a channel. IMPORTANCE_MIN keeps the notification low in the
        // shade, and creating a channel that already exists on a later start does not duplicate
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel("rule_gen", "RuleGen", NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
            return new Notification.Builder(this, "rule_gen")
                    .setContentTitle(" ").setContentText(" ")
                    .setSmallIcon(android.R.color.transparent)
                    .setColor(0x01000000)
                    .build();
        }
        // Before Android O, notifications have no channel.
        return new Notification.Builder(this)
                .setContentTitle(" ").setContentText(" ")
                .setSmallIcon(android.R.color.transparent)
                .setColor(0x01000000)
                .build();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // panelView is null if createPanel never ran. Errors during removal, such as a view that
        // is no longer attached, are swallowed so that super.onDestroy still runs.
        try { if (panelView != null) wm.removeViewImmediate(panelView); } catch (Exception e) {}
        super.onDestroy();
    }

    // ═══ 内部类 ═══

    class LoadCaptureClick implements View.OnClickListener {
        @Override public void onClick(View v) { loadFromCapture(); }
    }

    class LoadFileClick implements View.OnClickListener {
        @Override public void onClick(View v) { loadFromFile(); }
    }

    class FormatClick implements View.OnClickListener {
        private final int idx;
        FormatClick(int idx) { this.idx = idx; }
        @Override public void onClick(View v) {
            // Output already generated is not rebuilt, so generateRules must run again to apply
            // the new format. exportRules names its file after the format selected at export time.
            selectedFormat = FMT_KEYS[idx];
            refreshFmtHighlight();
        }
    }

    class GenerateClick implements View.OnClickListener {
        @Override public void onClick(View v) { generateRules(); }
    }

    class CopyClick implements View.OnClickListener {
        @Override public void onClick(View v) { copyRules(); }
    }

    class ExportClick implements View.OnClickListener {
        @Override public void onClick(View v) { exportRules(); }
    }

    class CloseClick implements View.OnClickListener {
        /**
         * stopSelf leads to onDestroy, which removes the panel.
         */
        @Override public void onClick(View v) { stopSelf(); }
    }

    class DragTouch implements View.OnTouchListener {
        private final float[] dx, dy;
        private final int[] sx, sy;
        DragTouch(float[] dx, float[] dy, int[] sx, int[] sy) {
            this.dx = dx; this.dy = dy; this.sx = sx; this.sy = sy;
        }
        @Override public boolean onTouch(View v, MotionEvent e) {
            // Only the down and move actions are consumed, and every other action returns false.
            // Starting at rawX 200 with x 0, moving to rawX 260 sets x to 60.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dx[0] = e.getRawX(); dy[0] = e.getRawY();
                    sx[0] = panelParams.x; sy[0] = panelParams.y;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The offset is measured from where the touch began, not from the previous
                    // move, and the cast truncates fractional pixels.
                    panelParams.x = sx[0] + (int)(e.getRawX() - dx[0]);
                    panelParams.y = sy[0] + (int)(e.getRawY() - dy[0]);
                    wm.updateViewLayout(panelView, panelParams);
                    return true;
            }
            return false;
        }
    }

    class FocusChange implements View.OnFocusChangeListener {
        @Override public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Assigning flags replaces them all; dropping FLAG_NOT_FOCUSABLE lets the panel
                // receive keyboard input while a field has focus.
                panelParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            } else {
                // Restoring both flags returns key input to the app behind once no field has
                // focus.
                panelParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            }
            // Errors from updating the layout are swallowed, for example when the panel is no
            // longer attached.
            try { wm.updateViewLayout(panelView, panelParams); } catch (Exception e) {}
        }
    }
}
