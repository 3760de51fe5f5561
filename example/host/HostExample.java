/*
 * Drives the floating-window module, the input-method service and the scanner activity end to end
 * under Robolectric, printing what each shows instead of asserting. run starts one AppServer,
 * feeds its base URL and salt into every step's settings, and stops it in a finally block so that
 * a failing step still releases it. The float step configures Main through init before show. The
 * keyboard step writes its settings into shared preferences before the service is created. The
 * scanner step needs the camera permission and a registered camera before its activity is built.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.jaltafen.floatservice.Main;
import com.jaltafen.floatservice.MyInputMethodService;
import com.jaltafen.floatservice.R;
import com.lzf.easyfloat.EasyFloat;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.yanzhenjie.zbar.camera.CameraManager;
import com.yanzhenjie.zbar.sample.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import appserver.AppServer;

/**
 * Plays the hosts' part, with Robolectric as Android: the uni-app host calling the Main module,
 * Android running the input method and the scanner activity, all against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Shared by every step as the host-side callback. Both invoke forms only print, so nothing
     * here depends on whether a callback is kept alive.
     */
    private static final JSCallback PRINT = new JSCallback() {
        public void invoke(Object data) {
            System.out.println("[host] callback: " + data);
        }

        public void invokeAndKeepAlive(Object data) {
            System.out.println("[host] callback: " + data);
        }
    };

    @Test
    public void run() throws Exception {
        AppServer server = new AppServer();
        System.out.println("[host] server stand-in on " + server.base());
        try {
            runFloat(server);
            runKeyboard(server);
            runScanner();
        } finally {
            server.stop();
            System.out.println("[host] server stopped");
        }
    }

    private void runFloat(AppServer server) {
        // setup() runs the activity through to resumed, which gives it a window manager whose
        // shadow can list the attached views later.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Main main = new Main();
        // Main gets its Android context through this instance, so it is assigned before init and
        // show.
        main.mWXSDKInstance = new WXSDKInstance(activity);
        JSONObject options = new JSONObject();
        options.put("token", "tok-alice");
        options.put("salt", server.salt());
        options.put("enableAi", true);
        options.put("search_url", server.base() + "/search");
        options.put("ai_url", server.base() + "/ai");
        // parseArray turns the literal into a one-element JSONArray, so the module receives styles
        // as a list, not as a string.
        options.put("styles", JSONObject.parseArray("[{\"title\":\"幽默\",\"emoji\":\"😄\"}]"));
        main.init(options, PRINT);
        main.show(new JSONObject(), PRINT);
        // lxz_float1 is the small float's tag. This is null if show created no float, and then
        // contains prints false.
        View small = EasyFloat.getFloatView("lxz_float1");
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        System.out.println("[float] small float window attached: " + windows.getViews().contains(small));
    }

    private void runKeyboard(AppServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service reads its settings from preferences file "data", key "value", so they are
        // committed before the service exists. commit() makes the write synchronous. The JSON
        // carries the two categories and the one style the keyboard lists.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("value", "{\"token\":\"tok-alice\","
                + "\"salt\":\"" + server.salt() + "\",\"ai_url\":\"" + server.base() + "/ai\",\"prologue_url\":\""
                + server.base() + "/prologue\",\"prologue_cate\":[{\"type_id\":1,\"title\":\"搭讪\"},"
                + "{\"type_id\":2,\"title\":\"早安\"}],\"styles\":[{\"title\":\"幽默\",\"emoji\":\"😄\","
                + "\"style_id\":1,\"custom_id\":0}],\"gender\":1,\"time\":1}").commit();
        ServiceController<MyInputMethodService> controller = Robolectric.buildService(MyInputMethodService.class);
        MyInputMethodService service = controller.get();
        // A device gives the service its own context, so that android:onClick reaches it.
        Context own = app.getBaseContext().createConfigurationContext(
                new Configuration(app.getResources().getConfiguration()));
        ReflectionHelpers.callInstanceMethod(own, "setOuterContext", ClassParameter.from(Context.class, service));
        // mBase is replaced directly on ContextWrapper, and before create(), so onCreate and every
        // later inflation already run on that context.
        ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", own);
        controller.create();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The field the keyboard types into; it and the keyboard view share one activity window.
        EditText field = new EditText(activity);
        View inputView = service.onCreateInputView();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(field);
        root.addView(inputView);
        activity.setContentView(root);
        EditorInfo info = new EditorInfo();
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(info), info);
        // Binding the field's InputConnection through startInput before onStartInputView lets the
        // service's commits reach field.
        service.onStartInputView(info, false);

        ListAdapter prologues = ((ListView) inputView.findViewById(R.id.conListView)).getAdapter();
        // Prologues arrive from the network on another thread, so this loop polls. Each round
        // advances the main looper by 100 ms and sleeps 20 ms of real time so the request can
        // finish. It gives up after 100 rounds, about 2 s real and 10 s looper time, even if the
        // list is still empty.
        for (int i = 0; i < 100 && prologues.getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Categories are printed whatever happened to the prologue load. Each item is read as a
        // JSONObject with a title.
        ListAdapter categories = ((ListView) inputView.findViewById(R.id.categoryListView)).getAdapter();
        for (int i = 0; i < categories.getCount(); i++) {
            System.out.println("[keyboard] category: " + ((JSONObject) categories.getItem(i)).getString("title"));
        }
        // Prints at most three prologues; min keeps the index in range when fewer have loaded.
        for (int i = 0; i < Math.min(3, prologues.getCount()); i++) {
            System.out.println("[keyboard] prologue: " + ((JSONObject) prologues.getItem(i)).getString("content"));
        }
    }

    private void runScanner() {
        // Without the granted CAMERA permission and a registered camera 0, the scanner would find
        // no camera to open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The static callback is set before the activity is built, so scan results reach PRINT.
        MainActivity.myCallback = PRINT;
        MainActivity scanner = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Window focus is delivered by hand, and the camera is read only after it.
        scanner.onWindowFocusChanged(true);
        // The camera sits in a private field of the CameraManager singleton and is read by
        // reflection. It is null if the scanner never opened one, and the print treats that as not
        // running.
        Camera camera = ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
        System.out.println("[scanner] camera preview running: " + (camera != null && shadowOf(camera).isPreviewing()));
    }
}
