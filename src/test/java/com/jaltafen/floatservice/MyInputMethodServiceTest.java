/*
 * Runs the keyboard service as a device would. Its settings JSON sits in shared preferences, and
 * it runs on a base context whose outer context is the service. Its input view sits under an
 * EditText in an activity, and input is started on that EditText's connection. Tests then tap
 * keyboard views and check the field text, toasts, launched intents and the lists loaded from the
 * class-wide AppServer. Network results are awaited with idleUntil; timed behaviour, such as the
 * repeating delete key, is driven by advancing the main looper with idle.
 */
package com.jaltafen.floatservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.idleUntil;
import static testsupport.Hosts.registerLauncher;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MyInputMethodServiceTest {
    private static AppServer server;
    private Application app;
    private MyInputMethodService service;
    private View mainView;
    private EditText field;
    /**
     * Editor actions received by field, so the send key can be checked.
     */
    private final List<Integer> editorActions = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AppServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Writes the settings the service reads. time marks a settings version, and a later test shows
     * a new value rebuilding the style pages. Styles cycle through three titles with style_id i+1;
     * styleCount 4 gives ids 1 to 4, and the fourth reuses the first title.
     */
    private void storeSettings(int time, int styleCount) {
        StringBuilder styles = new StringBuilder();
        String[] titles = {"智能回复", "幽默", "高情商"};
        for (int i = 0; i < styleCount; i++) {
            styles.append(i > 0 ? "," : "").append("{\"title\":\"").append(titles[i % 3]).append("\",\"emoji\":\"🙂\","
                    + "\"style_id\":").append(i + 1).append(",\"custom_id\":0}");
        }
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("value", "{\"token\":\"tok-alice\","
                + "\"salt\":\"" + server.salt() + "\",\"ai_url\":\"" + server.base() + "/ai\",\"prologue_url\":\""
                + server.base() + "/prologue\",\"prologue_cate\":[{\"type_id\":1,\"title\":\"搭讪\"},"
                + "{\"type_id\":2,\"title\":\"早安\"}],\"styles\":[" + styles + "],\"gender\":1,\"time\":" + time + "}")
                .commit();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        registerLauncher(app);
        storeSettings(1, 4);
        org.robolectric.android.controller.ServiceController<MyInputMethodService> controller =
                Robolectric.buildService(MyInputMethodService.class);
        service = controller.get();
        // The service gets its own context whose outer context is the service. It is set as mBase
        // before create(), so android:onClick in inflated layouts reaches the service.
        Context own = app.getBaseContext().createConfigurationContext(
                new Configuration(app.getResources().getConfiguration()));
        ReflectionHelpers.callInstanceMethod(own, "setOuterContext", ClassParameter.from(Context.class, service));
        ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", own);
        controller.create();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        field.setOnEditorActionListener((v, actionId, event) -> editorActions.add(actionId));
        mainView = service.onCreateInputView();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(field);
        // The FrameLayout gives the keyboard view match-width, wrap-height params, so its children
        // get real sizes once the activity lays out; the first test's size checks need that.
        FrameLayout inputFrame = new FrameLayout(activity);
        inputFrame.addView(mainView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(inputFrame);
        activity.setContentView(root);
        EditorInfo info = new EditorInfo();
        InputConnection connection = field.onCreateInputConnection(info);
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(connection, info);
        service.onStartInputView(info, false);
        // idle(0) runs tasks already posted without moving the clock.
        idle(0);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ListView list(int id) {
        return mainView.findViewById(id);
    }

    private int prologues() {
        return list(R.id.conListView).getAdapter().getCount();
    }

    private String prologue(int position) {
        return ((com.alibaba.fastjson.JSONObject) list(R.id.conListView).getAdapter().getItem(position)).getString("content");
    }

    private void type(String text) {
        field.setText(text);
        field.setSelection(text.length());
    }

    private void clip(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(null, text));
    }

    private TextView toast() {
        return mainView.findViewById(R.id.customToast);
    }

    private void touchBack(int action) {
        // One touch on the back (delete) key at (1,1); only the action differs between calls.
        mainView.findViewById(R.id.back).dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    private View styleCell(int index) {
        ViewPager pager = mainView.findViewById(R.id.viewPage);
        ViewGroup page = (ViewGroup) pager.getChildAt(0);
        // Cell on the first page: row index/3, column index%3, so index 4 is row 1, column 1.
        return ((ViewGroup) page.getChildAt(index / 3)).getChildAt(index % 3);
    }

    private Intent launched() {
        // Activities started by the service are recorded on the application, not on an activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void categoriesAndProloguesLoadPageByPageAndATapReplacesTheText() throws Exception {
        // Two categories come from prologue_cate, and the first page of the first category has 10
        // prologues.
        assertEquals(2, list(R.id.categoryListView).getAdapter().getCount());
        idleUntil(() -> prologues() == 10);
        assertTrue(mainView.findViewById(R.id.viewPage).getHeight() > 0);
        assertTrue(styleCell(0).getHeight() > 0);
        // Cells 0 and 3 share a column in different rows, so equal widths show that the rows are
        // split evenly.
        assertEquals(styleCell(0).getWidth(), styleCell(3).getWidth());
        assertEquals("你好呀，可以认识一下吗", prologue(0));

        // The scroll listener is read from the ListView's field, and the test calls it directly
        // instead of scrolling.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list(R.id.conListView), "mOnScrollListener");
        mainView.findViewById(R.id.hi).performClick();
        assertEquals(View.VISIBLE, mainView.findViewById(R.id.hiView).getVisibility());
        idle(0);
        assertTrue(list(R.id.categoryListView).getHeight() > 0);
        assertTrue(list(R.id.conListView).getHeight() > 0);
        ListView con = list(R.id.conListView);
        // Selecting row 9, the last of 10, and then reporting an idle scroll state asks for the
        // next page; 12 means that page added 2.
        con.setSelection(9);
        idle(0);
        scroll.onScrollStateChanged(con, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idleUntil(() -> prologues() == 12);

        // refresh reloads the first page, replacing the list rather than appending to it.
        mainView.findViewById(R.id.refresh).performClick();
        idleUntil(() -> prologues() == 10);

        type("旧的话");
        // Tapping a prologue replaces the typed text instead of inserting it.
        con.performItemClick(null, 3, 3);
        assertEquals("在忙什么呢", field.getText().toString());

        ListView categories = list(R.id.categoryListView);
        // Category 1 loads its own 3 prologues and becomes the highlighted row.
        categories.performItemClick(null, 1, 1);
        idleUntil(() -> prologues() == 3);
        assertEquals("早安，今天也要加油哦", prologue(0));
        assertTrue(categories.getAdapter().getView(1, null, categories).isSelected());
        int asked = server.requests("/prologue");
        // At the end of this short list another page is requested. The wait ends once a request
        // has gone out and isLoading is false; the count is not checked.
        scroll.onScrollStateChanged(con, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idleUntil(() -> server.requests("/prologue") > asked && !ReflectionHelpers.<Boolean>getField(service, "isLoading"));
        categories.performItemClick(null, 0, 0);
        idleUntil(() -> prologues() == 10);
        mainView.findViewById(R.id.hiBack).performClick();
        assertEquals(View.VISIBLE, mainView.findViewById(R.id.defaultView).getVisibility());
    }

    @Test
    public void deleteTapRemovesOneCharOrTheSelectionAndHoldingRepeats() {
        type("abcdef");
        // Two taps 300 ms apart each delete one character, so abcdef becomes abcd.
        touchBack(MotionEvent.ACTION_DOWN);
        touchBack(MotionEvent.ACTION_UP);
        idle(300);
        touchBack(MotionEvent.ACTION_DOWN);
        touchBack(MotionEvent.ACTION_UP);
        assertEquals("abcd", field.getText().toString());
        // With 1..3 selected, one tap removes bc as a whole.
        field.setSelection(1, 3);
        touchBack(MotionEvent.ACTION_DOWN);
        touchBack(MotionEvent.ACTION_UP);
        assertEquals("ad", field.getText().toString());
        type("abcdef");
        // A 350 ms hold deletes two characters in all. The 500 ms after release shows that the
        // repeat stops on ACTION_UP, and below, on ACTION_CANCEL too.
        touchBack(MotionEvent.ACTION_DOWN);
        idle(350);
        touchBack(MotionEvent.ACTION_UP);
        idle(500);
        assertEquals("abcd", field.getText().toString());
        touchBack(MotionEvent.ACTION_DOWN);
        idle(350);
        touchBack(MotionEvent.ACTION_CANCEL);
        idle(500);
        assertEquals("ab", field.getText().toString());
    }

    @Test
    public void copyButtonShowsTheClipboardTextOrTellsItIsEmpty() {
        // An empty clip shows the toast text, and the button stays unchanged.
        clip("");
        mainView.findViewById(R.id.copyText).performClick();
        assertEquals(View.VISIBLE, toast().getVisibility());
        assertEquals("粘贴板没有数据哦，请先复制Ta说的话", toast().getText().toString());
        clip("今晚吃什么");
        mainView.findViewById(R.id.copyText).performClick();
        assertEquals("今晚吃什么", ((Button) mainView.findViewById(R.id.copyText)).getText().toString());
    }

    @Test
    public void styleTapPutsTheAiReplyForThatStyleInTheField() throws Exception {
        // A style tap with nothing copied only shows the toast and leaves the draft. After the
        // copy button picks up the clip, the tap puts the AI reply for style index 1 in the field,
        // replacing the draft.
        type("草稿");
        styleCell(1).performClick();
        assertEquals(View.VISIBLE, toast().getVisibility());
        assertEquals("草稿", field.getText().toString());
        clip("晚安");
        mainView.findViewById(R.id.copyText).performClick();
        styleCell(1).performClick();
        idleUntil(() -> field.getText().toString().startsWith("哈哈"));
        assertEquals("哈哈，晚安？这题我会，先请我喝奶茶再说", field.getText().toString());
    }

    @Test
    public void clearSendAndTheButtonsBackToTheApp() {
        type("要清空的话");
        // clear empties the field; send delivers IME_ACTION_SEND once to the field's editor action
        // listener.
        mainView.findViewById(R.id.clear).performClick();
        assertEquals("", field.getText().toString());
        mainView.findViewById(R.id.send).performClick();
        assertEquals(List.of(EditorInfo.IME_ACTION_SEND), editorActions);

        // logo, menu and set each start host.LaunchActivity with FLAG_ACTIVITY_NEW_TASK, which a
        // start from a non-activity context needs. The event extra tells which button it was, and
        // menu also passes the clipboard text as msg.
        mainView.findViewById(R.id.logo).performClick();
        Intent intent = launched();
        assertEquals("host.LaunchActivity", intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("style", intent.getStringExtra("event"));
        clip("她说的话");
        mainView.findViewById(R.id.menu).performClick();
        intent = launched();
        assertEquals("float_search", intent.getStringExtra("event"));
        assertEquals("她说的话", intent.getStringExtra("msg"));
        mainView.findViewById(R.id.set).performClick();
        assertEquals("sort", launched().getStringExtra("event"));
    }

    @Test
    public void aKeyboardOpenedBeforeTheAppStoredItsSettingsShowsAndTakesThemLater() {
        // With no settings at all the view still builds, with no categories.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().clear().commit();
        View view = service.onCreateInputView();
        assertEquals(0, ((ListView) view.findViewById(R.id.categoryListView)).getAdapter().getCount());
        service.onStartInputView(new EditorInfo(), false);
        // Settings stored later with time 2 are taken on the next onStartInputView, and four
        // styles give one page.
        storeSettings(2, 4);
        service.onStartInputView(new EditorInfo(), false);
        assertEquals(1, ((ViewPager) view.findViewById(R.id.viewPage)).getAdapter().getCount());
    }

    @Test
    public void aNewSettingsTimeRebuildsTheStylePagesOnTheNextStart() {
        ViewPager pager = mainView.findViewById(R.id.viewPage);
        Object before = pager.getAdapter();
        // With the same time, the pager keeps its adapter.
        service.onStartInputView(new EditorInfo(), false);
        assertEquals(before, pager.getAdapter());
        // A new time with 20 styles gives a new adapter with 3 pages, which fits nine cells a page
        // (9+9+2).
        storeSettings(2, 20);
        service.onStartInputView(new EditorInfo(), false);
        assertNotSame(before, pager.getAdapter());
        assertEquals(3, pager.getAdapter().getCount());
    }
}
