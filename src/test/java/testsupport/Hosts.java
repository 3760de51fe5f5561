/*
 * Helpers the tests run in place of the hosting app. idleUntil polls a condition while advancing
 * Robolectric's main looper, so work posted back from network threads gets handled.
 * registerLauncher adds a launcher activity to the shadow package manager.
 */
package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests do in the hosts' place. */
public final class Hosts {
    private Hosts() {
    }

    /** Runs the main looper 100 ms at a time while the network threads work, failing after 10 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time, not looper time, so a condition that never comes true
        // fails after about 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep gives worker threads time to progress between looper advances,
            // since idleFor only moves the main looper's clock.
            Thread.sleep(10);
        }
    }

    /** Registers the host app's launch activity, which the plug-in starts to go back to the app. */
    public static void registerLauncher(Context context) {
        ComponentName launcher = new ComponentName(context.getPackageName(), "host.LaunchActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Both the activity and its MAIN/LAUNCHER filter are registered, so an intent resolved by
        // action and category finds the launcher.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }
}
