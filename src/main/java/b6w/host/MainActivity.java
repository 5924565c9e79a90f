/*
 * Shows whether the VPN service is running and how many queries it has blocked, and lets one
 * button stop it or start it. The start path goes through the system VPN consent first. While the
 * screen is visible, refresher reads the service's static state once a second on the main thread.
 * toggle() either sends ACTION_STOP, or asks VpnService.prepare for consent. The consent result,
 * or a direct call when consent is already held, arrives in onActivityResult, which sends
 * ACTION_START.
 */
package b6w.host;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 主界面: 显示 VPN 状态与拦截计数, 按钮开关 VPN
 */
public class MainActivity extends Activity {

    /**
     * Request code that ties the consent screen's result back to onActivityResult; only this code
     * together with RESULT_OK starts the service.
     */
    private static final int REQ_VPN = 1;

    private TextView statusText, blockedCount;
    private Button toggleBtn;
    /**
     * Bound to the main looper so refresh() always touches the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** 界面显示期间每秒刷新一次状态 */
    private final Runnable refresher = new Runnable() {
        @Override public void run() {
            refresh();
            // Reposting itself makes a loop that only removeCallbacks in onPause ends, so the
            // labels update every second without any call from the service.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusText = findViewById(R.id.status_text);
        blockedCount = findViewById(R.id.blocked_count);
        toggleBtn = findViewById(R.id.toggle_vpn);
        toggleBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggle(); }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // post rather than a direct call, so the first refresh runs on the next loop turn and each
        // resume restarts the loop that onPause stopped.
        handler.post(refresher);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    private void toggle() {
        if (CoreVpnService.isRunning()) {
            sendToService(CoreVpnService.ACTION_STOP);
            return;
        }
        // 首次使用需用户同意建立 VPN
        Intent consent = VpnService.prepare(this);
        // prepare returns null when the user has already agreed; faking RESULT_OK then lets both
        // paths start the service in one place.
        if (consent != null) {
            startActivityForResult(consent, REQ_VPN);
        } else {
            onActivityResult(REQ_VPN, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled consent sends nothing, so the service is only started after the user agreed.
        if (requestCode == REQ_VPN && resultCode == RESULT_OK) {
            sendToService(CoreVpnService.ACTION_START);
        }
    }

    private void sendToService(String action) {
        // The service is told apart start from stop only by this action string on the intent.
        startService(new Intent(this, CoreVpnService.class).setAction(action));
    }

    private void refresh() {
        boolean running = CoreVpnService.isRunning();
        statusText.setText(running ? "VPN 运行中" : "VPN 已停止");
        toggleBtn.setText(running ? "停止" : "开启");
        blockedCount.setText("已拦截: " + CoreVpnService.getBlockedCount());
    }
}
