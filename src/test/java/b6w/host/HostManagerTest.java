/*
 * Loads the host.txt asset into the HostManager singleton and checks lookups. Names match without
 * regard to case, and a wildcard entry matches deeper subdomains but not its bare parent. Loading
 * a missing asset must not throw and must leave no earlier entries behind.
 */
package b6w.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostManagerTest {

    @Test
    public void loadsHostTxtAndLooksUpExactAndWildcardNames() {
        Context app = RuntimeEnvironment.getApplication();
        HostManager hm = HostManager.getInstance();
        hm.loadFromAssets(app, "host.txt");
        assertEquals("0.0.0.0", hm.lookup("blocked.example"));
        assertEquals("203.0.113.10", hm.lookup("Mapped.EXAMPLE"));
        assertEquals("0.0.0.0", hm.lookup("a.B.tracker.example"));
        assertNull(hm.lookup("tracker.example"));
        assertNull(hm.lookup("localhost"));
        assertNull(hm.lookup("other.example"));

        // Reloading replaces the table rather than merging, so the name found before is gone.
        hm.loadFromAssets(app, "missing.txt");
        assertNull(hm.lookup("blocked.example"));
    }
}
