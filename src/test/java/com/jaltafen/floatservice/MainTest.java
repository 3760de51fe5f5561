/*
 * Tests the floating module the way a host app uses it. Each test builds a fresh activity and
 * Main, calls init with settings pointing at a class-wide AppServer, then taps the float windows
 * and checks the events Main sends back through the callback. Work that crosses threads is awaited
 * with idleUntil; delayed main-thread steps such as toasts are driven with idleFor. tearDown
 * closes Main and the toast float, so each test starts with no windows and reset statics.
 */
package com.jaltafen.floatservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.idleUntil;
import static testsupport.Hosts.registerLauncher;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzf.easyfloat.EasyFloat;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private static AppServer server;
    /**
     * Holds every event Main reports. It is a copy-on-write list, so additions from any thread do
     * not clash with the stream in event().
     */
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final JSCallback callback = new JSCallback() {
        public void invoke(Object data) {
            events.add((JSONObject) data);
        }

        public void invokeAndKeepAlive(Object data) {
            events.add((JSONObject) data);
        }
    };
    private Activity activity;
    private Main main;
    private ClipboardManager clipboard;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves the whole class, so tests compare request counts against a value read
        // first, not against zero.
        server = new AppServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        registerLauncher(activity);
        main = new Main();
        // Main needs its instance before init or any float call.
        main.mWXSDKInstance = new WXSDKInstance(activity);
        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @After
    public void tearDown() {
        main.close();
        // lxz_float3 is the toast float; dismissing it keeps one test's toast out of the next.
        EasyFloat.dismiss("lxz_float3");
    }

    /**
     * Builds init options with gender 1, two styles and both URLs on the local server; only token
     * and enableAi vary.
     */
    private void init(String token, boolean enableAi) {
        main.init(JSON.parseObject("{\"token\":\"" + token + "\",\"salt\":\"" + server.salt() + "\",\"gender\":1,"
                + "\"enableAi\":" + enableAi + ",\"search_url\":\"" + server.base() + "/search\","
                + "\"ai_url\":\"" + server.base() + "/ai\",\"styles\":[{\"title\":\"智能回复\",\"emoji\":\"🤖\"},"
                + "{\"title\":\"幽默\",\"emoji\":\"😄\"}]}"), callback);
    }

    private View panel() {
        // lxz_float2 is the large panel; it is null once dismissed.
        return EasyFloat.getFloatView("lxz_float2");
    }

    private <T extends View> T find(int id) {
        return panel().findViewById(id);
    }

    private JSONObject event(String name) {
        // Returns the most recent event with that name, because reduce keeps the later of each
        // pair. It is null if none has arrived.
        return events.stream().filter(e -> name.equals(e.getString("event"))).reduce((a, b) -> b).orElse(null);
    }

    private String aiText() {
        return ((TextView) find(R.id.aiT)).getText().toString();
    }

    /** Opens the panel, pastes the text and waits for the replies and the whole AI answer. */
    private void paste(String text) throws InterruptedException {
        // The panel must exist before the clip is set and paste is tapped. The wait needs both the
        // ai event and Loading back at false, so the answer is complete.
        main.showBig();
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        find(R.id.pasteB).performClick();
        idleUntil(() -> event("ai") != null && !Main.Loading);
    }

    private int rows() {
        RecyclerView list = find(R.id.listView);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void initReportsSuccessAndBadOptionsReportMinusOne() {
        // A styles value that is a string, not a list, makes init report code -1. The valid call
        // after it reports 0, so one failure leaves Main usable.
        main.init(JSON.parseObject("{\"token\":\"t\",\"styles\":\"not a list\"}"), callback);
        assertEquals(-1, event("init").getIntValue("code"));
        init("tok-alice", true);
        assertEquals(0, event("init").getIntValue("code"));
    }

    @Test
    public void overlayPermissionIsCheckedAndReportedBothWays() {
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(main.checkPermission());
        main.requestPermission(callback);
        // requestPermission opens the overlay settings screen for a result, so the next
        // started-for-result intent carries that action.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", asked.getAction());
        // Each result with request code 123 reports the permission read at that moment, so
        // RESULT_OK still gives false while overlays are off.
        main.onActivityResult(123, Activity.RESULT_OK, null);
        assertEquals(false, events.get(0).getBoolean("Permission"));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(main.checkPermission());
        main.onActivityResult(123, Activity.RESULT_OK, null);
        assertEquals(true, events.get(1).getBoolean("Permission"));
    }

    @Test
    public void smallFloatOpensThePanelAndCloseDismissesBoth() {
        init("tok-alice", true);
        main.show(new JSONObject(), callback);
        View small = EasyFloat.getFloatView("lxz_float1");
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        List<View> windows = windowManager.getViews();
        assertTrue(windows.contains(small));
        // A second show must not attach another window, so the window count stays the same.
        main.show(new JSONObject(), callback);
        assertEquals(windows.size(), windowManager.getViews().size());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) small.getLayoutParams()).type);
        small.findViewById(R.id.textView).performClick();
        assertEquals(View.GONE, small.getVisibility());
        windows = windowManager.getViews();
        assertTrue(windows.contains(panel()));
        // The statics are set by hand so the test can see close() reset them to 0 and false.
        Main.index = 1;
        Main.Loading = true;
        main.close();
        assertNull(panel());
        assertFalse(windowManager.getViews().contains(small));
        assertEquals(0, Main.index);
        assertFalse(Main.Loading);
    }

    @Test
    public void withoutTokenLoginButtonAsksTheAppAndLoginShowsTheGrid() {
        init("", true);
        // Logging in before the panel exists makes showBig open straight on the grid.
        main.login("tok-alice");
        main.showBig();
        assertEquals(View.VISIBLE, find(R.id.gridL).getVisibility());
        main.close();
        init("", true);
        main.showBig();
        assertEquals(View.VISIBLE, find(R.id.loginL).getVisibility());
        // Without a token, the login button reports code -1 and starts host.LaunchActivity so the
        // app can log in.
        find(R.id.loginB).performClick();
        assertEquals(-1, event("login").getIntValue("code"));
        assertEquals("host.LaunchActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        main.login("tok-alice");
        assertEquals(View.GONE, find(R.id.loginL).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.gridL).getVisibility());
    }

    @Test
    public void pasteListsRepliesAndStreamsTheAiReplyForTheStyle() throws Exception {
        init("tok-alice", true);
        paste("你吃饭了吗");
        // Paste consumes the clip by replacing it with an empty one. The AI text is the exact
        // answer the server gives for this prompt and the first style.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("你吃饭了吗", ((TextView) find(R.id.editText)).getText().toString());
        // The two search replies can come in after the ai event, hence the extra wait.
        idleUntil(() -> rows() == 2);
        assertEquals(View.VISIBLE, find(R.id.listView).getVisibility());
        assertEquals("关于「你吃饭了吗」，我想听你多说一点", aiText());
        assertEquals(0, event("ai").getIntValue("code"));
    }

    @Test
    public void emptyClipboardSendsNoRequest() throws Exception {
        init("tok-alice", true);
        int before = server.requests("/search");
        main.showBig();
        // No clip was set, so a tap here must only show the toast after the 500 ms idle; no
        // /search request goes out and the field stays empty.
        find(R.id.editL).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("请先复制Ta说的话，再点击粘贴",
                ((TextView) EasyFloat.getFloatView("lxz_float3").findViewById(R.id.toastT)).getText().toString());
        assertEquals(before, server.requests("/search"));
        assertEquals("", ((TextView) find(R.id.editText)).getText().toString());
    }

    @Test
    public void unknownTokenGoesBackToLoginAndWrongKeyReportsAnError() throws Exception {
        // A token the server rejects sends the panel back to login and starts an activity; no AI
        // is asked because enableAi is false.
        init("tok-nobody", false);
        main.showBig();
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "晚安"));
        find(R.id.pasteB).performClick();
        idleUntil(() -> find(R.id.loginL).getVisibility() == View.VISIBLE);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        main.close();
        // The wrong salt makes the key header wrong, so search reports -1. ai_url is empty and the
        // styles list is empty.
        main.init(JSON.parseObject("{\"token\":\"tok-alice\",\"salt\":\"wrong\",\"search_url\":\"" + server.base()
                + "/search\",\"ai_url\":\"\",\"styles\":[]}"), callback);
        main.showBig();
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "晚安"));
        find(R.id.pasteB).performClick();
        idleUntil(() -> event("search") != null);
        assertEquals(-1, event("search").getIntValue("code"));
    }

    @Test
    public void styleTapSelectsItAndAsksAgainWithThatStyle() throws Exception {
        init("tok-alice", true);
        paste("晚安");
        RecyclerView grid = find(R.id.recycler_view);
        // A holder created off-screen lets the test bind position 1 directly and watch its
        // spinner.
        RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, 0);
        // Cleared so that event("ai") only sees the answer for the new style.
        events.clear();
        main.onItemClick(1);
        idleUntil(() -> event("ai") != null && !Main.Loading);
        assertEquals(1, Main.index);
        assertEquals("哈哈，晚安？这题我会，先请我喝奶茶再说", aiText());
        View spinner = holder.itemView.findViewById(R.id.gif);
        // Binding while Loading gives the gif view an animation. Binding after that clears it and
        // colours the chosen item's text 0xFF0FDDFF.
        Main.Loading = true;
        grid.getAdapter().bindViewHolder((CustomAdapter.ViewHolder) holder, 1);
        assertNotNull(spinner.getAnimation());
        Main.Loading = false;
        grid.getAdapter().bindViewHolder((CustomAdapter.ViewHolder) holder, 1);
        assertEquals(0xFF0FDDFF, ((CustomAdapter.ViewHolder) holder).mTextView.getCurrentTextColor());
        assertNull(spinner.getAnimation());
    }

    @Test
    public void copyingAReplyRowOrTheAiTextFillsTheClipboard() throws Exception {
        init("tok-alice", true);
        paste("你吃饭了吗");
        idleUntil(() -> rows() == 2);
        RecyclerView list = find(R.id.listView);
        // The RecyclerView has no children until it is measured and laid out. 1080 wide and at
        // most 2000 high fits both rows, so getChildAt(0) exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        list.getChildAt(0).findViewById(R.id.List_copy).performClick();
        idleUntil(() -> event("copy") != null);
        // Copying a reply row reports code 101; the 300 ms idle lets the clipboard and the toast
        // update.
        assertEquals(101, event("copy").getIntValue("code"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("还没呢，你要请我吗？", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        find(R.id.aiGetB).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(aiText(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功",
                ((TextView) EasyFloat.getFloatView("lxz_float3").findViewById(R.id.toastT)).getText().toString());
    }

    @Test
    public void clearEmptiesThePanelAndSwithGoesBackToTheSmallFloat() throws Exception {
        init("tok-alice", true);
        // show comes first so the small float exists for swith to return to.
        main.show(new JSONObject(), callback);
        paste("你吃饭了吗");
        find(R.id.clearButton).performClick();
        assertEquals("", ((TextView) find(R.id.editText)).getText().toString());
        assertEquals("", aiText());
        assertEquals(View.GONE, find(R.id.aiL).getVisibility());
        assertEquals(View.GONE, find(R.id.listView).getVisibility());
        find(R.id.swith).performClick();
        assertEquals(View.GONE, panel().getVisibility());
        assertEquals(View.VISIBLE, EasyFloat.getFloatView("lxz_float1").getVisibility());
    }

    @Test
    public void rechargeMarkerTapSendsTheRechargeEvent() throws Exception {
        // This token's answer ends with the recharge marker. Tapping the AI text then sends
        // recharge code 0 and starts an activity.
        init("tok-bob", true);
        paste("在吗");
        assertTrue(aiText().endsWith("【点击充值恋爱导师次数包】"));
        find(R.id.aiT).performClick();
        assertEquals(0, event("recharge").getIntValue("code"));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
