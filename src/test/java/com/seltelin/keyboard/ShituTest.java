/*
 * Runs ShituBalance, ShituDeepSeek and ShituRegionsMark under Robolectric against one AppServer
 * that lives for the whole class. settings() packs a token, the server's salt and a domain into
 * the JSON that each network class is given. The balance and reply tests start a request, then
 * pump the main looper through idleUntil until the views or the collected lines change. The region
 * test advances the looper by fixed amounts and reads pixels, which needs native graphics so that
 * drawing really changes the bitmaps.
 */
package com.seltelin.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.idleUntil;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ShituTest {
    /**
     * Shared by every test in the class: created once in startServer and stopped once in
     * stopServer, so tests must not stop or replace it.
     */
    private static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AppServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Reads the salt and, through callers, the base address from the running server, so it only
     * works between startServer and stopServer.
     */
    private static JSONObject settings(String token, String domain) {
        JSONObject settings = new JSONObject();
        settings.put("token", token);
        settings.put("salt", server.salt());
        settings.put("ai_domain", domain);
        return settings;
    }

    @Test
    public void balanceShowsTheCountOrHidesItOnAnErrorOrANon200Answer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView balance = new TextView(activity);
        View ad = new View(activity);
        LinearLayout root = new LinearLayout(activity);
        root.addView(balance);
        root.addView(ad);
        activity.setContentView(root);
        // The ad view starts hidden, so the wait below ends only once ShituBalance has handled the
        // answer and shown it.
        ad.setVisibility(View.GONE);
        ShituBalance.getInstance(activity, settings("tok-alice", server.base()), balance, ad).get();
        idleUntil(() -> ad.getVisibility() == View.VISIBLE);
        assertEquals("剩余次数：12次", balance.getText().toString());
        assertEquals(View.VISIBLE, balance.getVisibility());

        // The activity and views are null here, yet the views from the first call are expected to
        // hide, so the test relies on getInstance keeping what the first call gave it.
        ShituBalance.getInstance(null, settings("tok-nobody", server.base()), null, null).get();
        idleUntil(() -> ad.getVisibility() == View.GONE && balance.getVisibility() == View.GONE);

        // Both views are made visible again first, so the next wait can only pass if the non-200
        // answer hides them anew.
        ad.setVisibility(View.VISIBLE);
        balance.setVisibility(View.VISIBLE);
        ShituBalance.getInstance(null, settings("tok-alice", server.base() + "/missing"), null, null).get();
        idleUntil(() -> ad.getVisibility() == View.GONE && balance.getVisibility() == View.GONE);
    }

    @Test
    public void deepSeekHandsEachReplyLineToTheCallbackInOrder() throws Exception {
        // The test thread reads this list in idleUntil while loadText adds to it; a
        // CopyOnWriteArrayList keeps those reads consistent if the callback runs on another
        // thread.
        List<String> lines = new CopyOnWriteArrayList<>();
        ShituDeepSeek deepSeek = ShituDeepSeek.getInstance(null, settings("tok-alice", server.base()), null, "周末去哪");
        deepSeek.setLoadAiCallback(new ShituDeepSeek.loadAiCallback() {
            public void loadText(String line) {
                lines.add(line);
            }

            public void clearText() {
            }
        });
        deepSeek.get();
        idleUntil(() -> lines.size() == 3);
        assertEquals(Arrays.asList("截图里Ta说：周末去哪", "Ta的情绪：期待你的回应", "建议回复：周末去哪？那我陪你一起"), lines);

        lines.clear();
        ShituDeepSeek.getInstance(null, settings("tok-nobody", server.base()), null, null).get();
        idleUntil(() -> !lines.isEmpty());
        // After the first line arrives, 200 ms more of looper time lets any further line land, so
        // the single-element check below would catch a second message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("网络异常，请稍后再试"), lines);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void regionsAreTintedOneByOneAndTheOriginalIsUntouched() {
        Bitmap original = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        original.eraseColor(Color.WHITE);
        List<Bitmap> steps = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        Bitmap[] done = new Bitmap[1];
        ShituRegionsMark mark = new ShituRegionsMark(original);
        mark.setOnHighlightListener(new ShituRegionsMark.OnHighlightListener() {
            public void onRegionHighlighted(Bitmap bitmap, int index) {
                steps.add(bitmap);
                indexes.add(index);
            }

            public void onAllRegionsHighlighted(Bitmap finalBitmap) {
                done[0] = finalBitmap;
            }
        });
        // Two regions shown 300 ms apart. The sampled points (25,20) and (65,70) fall inside the
        // first and the second region when the four numbers are read as left, top, width and
        // height.
        mark.highlightRegions(Arrays.asList(new ShituRegionsMark.TextRegion(10, 10, 30, 20, "right"),
                new ShituRegionsMark.TextRegion(50, 60, 30, 20, "left")), 300);
        // At 100 ms only region 0 has been reported, and that step's bitmap must still be white
        // inside the second region.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList(0), indexes);
        assertEquals(Color.WHITE, steps.get(0).getPixel(65, 70));
        // Another 300 ms brings the total to 400 ms, past the second step, so region 1 is reported
        // and the finish callback has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Arrays.asList(0, 1), indexes);
        assertSame(steps.get(1), done[0]);
        int right = done[0].getPixel(25, 20);
        int other = done[0].getPixel(65, 70);
        // The "right" region is tinted with low red and high green and blue, while the "left" one
        // keeps red and green high and loses blue, so the side string picks the tint.
        assertTrue(Color.red(right) < 140 && Color.green(right) > 240 && Color.blue(right) > 240);
        assertTrue(Color.red(other) > 240 && Color.green(other) > 240 && Color.blue(other) < 220);
        // The source bitmap stays white, so the marking is drawn on a copy.
        assertEquals(Color.WHITE, original.getPixel(25, 20));
    }
}
