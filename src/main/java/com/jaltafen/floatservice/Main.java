/*
 * Runs a Weex module that draws two EasyFloat overlay windows: a small floating button and a
 * larger panel where the user pastes a copied message, picks a reply style from a grid, and gets
 * suggested replies from a search endpoint plus an answer streamed from an AI endpoint. JavaScript
 * must call init first, since it stores the token, endpoint URLs, style list and the callback that
 * every later event goes through. After that, show, showBig, login and close drive the windows.
 * Network requests run on plain threads and post their results back with runOnUiThread. The static
 * Loading flag and style index are shared between the panel's click handlers, the adapter
 * callbacks and those worker threads.
 */
package com.jaltafen.floatservice;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.anim.DefaultAnimator;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

/**
 * Implements both adapter listener interfaces. onItemClick receives taps on a style in the grid,
 * and onItemClick2 receives taps on a suggested reply in the list.
 */
public class Main extends WXModule implements
    CustomAdapter.OnItemClickListener,
    CustomAdapter2.OnItemClickListener
{

    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
    private ClipboardManager clipboardManager;
    public static String clipboardText = "";
    int mScreenHeight;
    int mScreenWidth;
    /**
     * Every JavaScript entry point except showBig refreshes this from the Weex instance, so static
     * helpers such as backToApp use the latest host context.
     */
    public static Context mContext;
    /**
     * Holds the same object as mContext, cast to Activity. Every overlay, toast and UI-thread post
     * goes through it, so an entry point whose context is not an Activity throws at the cast.
     */
    public static Activity Mainactivity;

    public Main()
    {
        super();
    }

    /**
     * The token, ai_url, search_url and styles are read unconditionally. enableAi, salt and gender
     * keep their field defaults (false, empty and 1) unless the object has those keys. When
     * enableAi ends up false, the style list is replaced by an empty array, so the grid shows
     * nothing and getData never starts getAi. Any exception is reported as an init event with code
     * -1 and the exception message.
     */
    @JSMethod(uiThread = true)
    public void init(JSONObject object, JSCallback callback)
    {
        try {
            // The callback is stored before anything else can throw, so the catch block can still
            // report the failure through sendEvent.
            this.Callback = callback;
            Main.mContext = mWXSDKInstance.getContext();
            Main.Mainactivity =
                (Activity) (mWXSDKInstance.getContext());
            Token = object.getString("token");
            this.ai_url = object.getString("ai_url");
            this.search_url = object.getString("search_url");
            this.alist = object.getJSONArray("styles");
            if (object.containsKey("enableAi")) {
                enableAi = object.getBoolean("enableAi");
            }
            if (object.containsKey("salt")) {
                this.salt = object.getString("salt");
            }
            if (object.containsKey("gender")) {
                this.gender = object.getInteger("gender");
            }
            if (!this.enableAi) {
                alist = new JSONArray();
            }
            // sendEvent also clears Loading and redraws the grid, but only once adapter exists.
            // Before the panel has been built, this call only invokes the callback.
            this.sendEvent("init", 0, "success");
        } catch (Exception e) {
            this.sendEvent("init", -1, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Guards copyText. It is set while a copy is pending and cleared in the delayed runnable, so
     * taps during the 200 ms delay are ignored. Being static, it is shared by every Main instance.
     */
    private static boolean copyIng = false;

    /**
     * Runs on the Weex JS thread (uiThread false), so the EasyFloat work is posted to the
     * activity's UI thread and the method returns true before that work runs. It relies on
     * Mainactivity having been set by an earlier entry point, because this method does not refresh
     * it.
     */
    @JSMethod(uiThread = false)
    public boolean showBig()
    {
        Log.e("showBig", "aaa");
        Main.Mainactivity.runOnUiThread(new Runnable() {
            public void run() {
                EasyFloat.update2("lxz_float2");
                EasyFloat.show("lxz_float2");
                showBigModel();
            }
        });
        return true;
    }

    /**
     * A synchronous JS method: it returns the overlay permission state directly instead of through
     * a callback.
     */
    @JSMethod(uiThread = false)
    public boolean checkPermission()
    {
        Main.mContext = mWXSDKInstance.getContext();
        Main.Mainactivity =
            (Activity) (mWXSDKInstance.getContext());
        if (hasOverlayPermission(Main.Mainactivity)) {
            return true;
        }
        return false;
    }

    /**
     * Kept between requestPermission and onActivityResult, and invoked once with keepAlive false.
     */
    private JSCallback requestCB;

    /**
     * Opens the system overlay-permission screen for this package with request code 123. The
     * answer comes back through onActivityResult, which checks the permission itself rather than
     * reading resultCode.
     */
    @JSMethod(uiThread = true)
    public void requestPermission(JSCallback callback)
    {
        Main.mContext = mWXSDKInstance.getContext();
        Main.Mainactivity =
            (Activity) (mWXSDKInstance.getContext());
        this.requestCB = callback;
        Intent intent = new Intent(
            "android.settings.action.MANAGE_OVERLAY_PERMISSION");
        intent.setData(Uri.parse("package:" + Main.Mainactivity.getPackageName()));
        Main.Mainactivity.startActivityForResult(intent, 123);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 123 is handled. Both branches send the same shape of result and differ
        // only in the Permission boolean.
        if (requestCode == 123) {
            if (hasOverlayPermission(Main.Mainactivity)) {
                JSONObject result = new JSONObject();
                result.put("Permission", true);
                detailData(this.requestCB, false, result);
            } else {
                JSONObject result = new JSONObject();
                result.put("Permission", false);
                detailData(this.requestCB, false, result);
            }
        }
    }

    public  boolean hasOverlayPermission(
        Context context)
    { // 6.0以上  
        // Settings.canDrawOverlays first exists at API level 23. Before that level, the overlay
        // permission is granted at install time, so there is nothing to ask at runtime.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(context);
        }
        // 6.0以下直接返回true  
        return true;
    }

    /**
     * Builds the large panel from R.layout.layout under tag lxz_float2. It is full width, stays
     * visible over other apps (ShowPattern.ALL_TIME), and allows text input. initView runs in the
     * layout callback, so the view fields always point at the most recently built panel.
     */
    public void showBigModel()
    {
        EasyFloat.with(Main.Mainactivity)
            .setAnimator(new DefaultAnimator())
            .setShowPattern(ShowPattern.ALL_TIME)
            .hasEditText(true)
            .setTag("lxz_float2")
            .setMatchParent(true, false)
            .setSidePattern(SidePattern.DEFAULT)
            .setLayoutChangedGravity(Gravity.END)
            .setLayout(R.layout.layout, (view) -> {
                this.initView(view);
            })
            .show();
    }

    /**
     * Shows the small floating button under tag lxz_float1 at the right edge. Its y offset is 70%
     * of the display height: on a 2000 px display, that is (int)(2000 * 0.7) = 1400.
     */
    @JSMethod(uiThread = true)
    public void show(JSONObject options, JSCallback callback)
    {
        Main.mContext = mWXSDKInstance.getContext();
        Main.Mainactivity =
            (Activity) (mWXSDKInstance.getContext());
        int screenHeight = Main.Mainactivity
            .getWindowManager()
            .getDefaultDisplay()
            .getHeight();
        EasyFloat.with(Main.Mainactivity)
            .setTag("lxz_float1")
            .setAnimator(new DefaultAnimator())
            .setShowPattern(ShowPattern.ALL_TIME)
            .setSidePattern(SidePattern.RESULT_SIDE)
            .setLayout(R.layout.float_custom,
            (view) -> {
                view.findViewById(R.id.textView)
                    .setOnClickListener(v -> {
                        EasyFloat.hide("lxz_float1");
                        // getFloatView returns non-null only after the panel has been built. The
                        // first tap therefore builds it, and later taps re-show the hidden panel
                        // with its text and lists intact.
                        if (EasyFloat.getFloatView("lxz_float2") != null) {
                            EasyFloat.show("lxz_float2");
                        } else {
                            this.showBigModel();
                        }
                    });
            }
            )
            .setGravity(Gravity.END, 0, (int) (screenHeight * 0.7))
            .show();
    }

    /**
     * Dismisses both windows and resets the shared style index and Loading flag, so the next panel
     * starts on the first style and is not left busy. A getAi stream still running sees Loading
     * false at its next character and stops without sending an ai event.
     */
    @JSMethod(uiThread = true)
    public void close()
    {
        Main.mContext = mWXSDKInstance.getContext();
        Main.Mainactivity =
            (Activity) (mWXSDKInstance.getContext());
        EasyFloat.dismiss("lxz_float2");
        EasyFloat.dismiss("lxz_float1");
        index = 0;
        Main.Loading = false;
    }

    private ImageView floatingIcon;
    private WindowManager windowManager;

    private Button swith;
    private Button pasteB;

    /**
     * editL is the empty paste area, and tapping it pastes with action 2. editL2 takes its place
     * and holds editText once text is present.
     */
    private LinearLayout editL;
    private LinearLayout editL2;
    /**
     * Holds the login prompt. resetView and login switch between this, gridL (the style grid), aiL
     * (the AI answer) and recyclerView2 (the suggestion list).
     */
    private LinearLayout loginL;
    private LinearLayout gridL;
    private LinearLayout aiL;
    private LinearLayout aiGetB;
    private Button loginB;

    private TextView editText;
    private RecyclerView recyclerView;
    private RecyclerView recyclerView2;
    private ImageButton clearButton;
    private TextView aiT;
    private CustomAdapter adapter;
    private CustomAdapter2 adapter2;

    private NestedScrollView scrollView;
    /**
     * Highest line count seen in aiT since the last resetView. showAi grows the scroll area only
     * when this rises.
     */
    private int lineCount;

    /**
     * Style entries from init. getAi sends the title of the entry at index.
     */
    private JSONArray alist;
    /**
     * Suggested replies from the search endpoint. Each entry has a content string and may have an
     * integer id. It is null until a paste or clear assigns it, and getData only runs a search
     * while it is null or empty.
     */
    private JSONArray alist2;

    /**
     * Set by init. sendEvent invokes it for every event, so init must run before any path that
     * reports one.
     */
    private JSCallback Callback;

    private final String TAG = "lxz_float1";
    private final String TAG2 = "lxz_float2";
    private final String TAG3 = "lxz_float3";

    /**
     * An empty token means logged out. readPaste and resetView test for it, login sets it, and
     * showList clears it on response code -100.
     */
    private String Token = "";
    /**
     * Sent as the gender form field to both endpoints.
     */
    private int gender = 1;
    private Boolean enableAi = false;
    private String ai_url = "";
    private String search_url = "";
    /**
     * Appended to the Unix time in seconds before hashing, to form the key header in getList and
     * getAi.
     */
    private String salt = "";
    /**
     * Busy flag. readPaste sets it for the clipboard round trip, and getData and getAi set it
     * while the AI answer streams. sendEvent, the clear button, close and the end of getAi clear
     * it. While it is set, readPaste shows a wait toast, onItemClick and getData return early, and
     * showAi accepts updates.
     */
    public static boolean Loading = false;
    /**
     * Position of the selected style in alist. onItemClick sets it and close resets it to 0.
     */
    public static int index = 0;
    /**
     * Last height in dp passed to updateSrcoll. showList grows the list area from this value.
     */
    private int scrollheight = 0;

    /**
     * Must run on the UI thread, which is why worker-thread callers wrap it in runOnUiThread. The
     * toast sits at half the display height minus 100 px: 900 on a 2000 px display. It closes
     * after 3500 ms for messages over 15 characters, otherwise after 2000 ms. Removing the old
     * pending cancel stops an earlier timer from closing the new toast before its own delay runs
     * out.
     */
    private void toastX(final String message)
    {
        if (EasyFloat.getFloatView(TAG3) != null) {
            handler.removeCallbacks(cancelToast);//如果用户点的快，清除上一轮的线程

            EasyFloat.dismiss(TAG3);
        }
        int screenHeight = Main.Mainactivity
            .getWindowManager()
            .getDefaultDisplay()
            .getHeight();
        EasyFloat.with(Main.Mainactivity)
            .setAnimator(null)
            .setShowPattern(ShowPattern.ALL_TIME)
            .setTag(TAG3)
            .setMatchParent(true, false)
            .setDragEnable(false)
            .setLocation(0, screenHeight / 2 - 100)
            .setSidePattern(
            SidePattern.AUTO_SIDE)
            .setLayout(R.layout.toast, (view) -> {
                TextView toastTextView = view.findViewById(
                    R.id.toastT);
                toastTextView.setText(message);
            }
            ).show();
        if (message.length() > 15) {
            handler.postDelayed(cancelToast, 3500);
        } else {
            handler.postDelayed(cancelToast, 2000);
        }
    }

    /**
     * A single shared runnable, so toastX can remove the pending instance. The getFloatView check
     * skips dismissing a toast that is already gone.
     */
    private Runnable cancelToast = new Runnable() {
        @Override
        public void run()
        {
            if (EasyFloat.getFloatView(TAG3) != null) {
                EasyFloat.dismiss(TAG3);
            }
        }
    };

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs Main. The delayed steps in toastX, readPaste and copyText run on that thread.
     */
    Handler handler = new Handler();

    /**
     * Binds the panel's views, builds both lists, and attaches the click handlers. resetView then
     * picks the login, grid or chat layout from Token and the current text. The list starts
     * visible, but resetView hides it when there is nothing to show.
     */
    private void initView(View rootView)
    {
        swith = rootView.findViewById(R.id.swith);
        editL = rootView.findViewById(R.id.editL);
        editL2 = rootView.findViewById(R.id.editL2);
        loginL = rootView.findViewById(R.id.loginL);
        gridL = rootView.findViewById(R.id.gridL);
        aiL = rootView.findViewById(R.id.aiL);
        loginB = rootView.findViewById(R.id.loginB);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView2 = rootView.findViewById(R.id.listView);
        recyclerView2.setVisibility(View.VISIBLE);
        scrollView = rootView.findViewById(R.id.scrollView);
        clearButton = rootView.findViewById(R.id.clearButton);
        aiT = rootView.findViewById(R.id.aiT);
        aiL.setVisibility(View.GONE);
        aiT.setText("");
        aiGetB = rootView.findViewById(R.id.aiGetB);
        editText = rootView.findViewById(R.id.editText);
        pasteB = rootView.findViewById(R.id.pasteB);

        initGridView();
        initListView();
        // getAi appends a quota or VIP suffix to some answers, which turns aiT into a link. A tap
        // then sends a recharge or openvip event and brings the host app forward. Because the test
        // is indexOf > 0, the phrase only counts after the first character.
        aiT.setOnClickListener((l) -> {
                CharSequence pat = aiT.getText();
                if (pat != null && pat.toString().indexOf("充值") > 0) {
                    this.sendEvent("recharge", 0, "充值导师次数包");
                    this.backToApp();
                } else if (pat != null && pat.toString().indexOf("开通VIP") > 0) {
                    this.sendEvent("openvip", 0, "充值导师次数包");
                    this.backToApp();
                } else if (pat != null && pat.toString().indexOf("升级VIP") > 0) {
                    this.sendEvent("openvip", 0, "充值导师次数包");
                    this.backToApp();
                }
            });
        loginB.setOnClickListener((t) -> {
                this.toLogin();
            });
        // Collapses the panel back to the small button. The panel is hidden rather than dismissed,
        // so its text, answer and suggestions survive until the button is tapped again.
        swith.setOnClickListener((view) -> {
                Main.Mainactivity.runOnUiThread(new Runnable() {
                        public void run() {
                            EasyFloat.update2("lxz_float2");
                        }
                    });
                EasyFloat.hide(TAG2);
                EasyFloat.show(TAG);
            }
        );
        // Action 1, from the paste button, replaces the suggestions. Action 2, from tapping the
        // empty edit area, also swaps editL for editL2 but keeps alist2, so getData only searches
        // if no results exist yet.
        pasteB.setOnClickListener((t) -> {
                this.readPaste(1);
            });
        editL.setOnClickListener((t) -> {
                this.readPaste(2);
            });
        // Returns to the empty paste state. Clearing Loading first makes a running getAi stream
        // stop at its next character and makes showAi drop late updates, so the cleared aiT is not
        // refilled. The fresh empty alist2 makes the next getData search again.
        clearButton.setOnClickListener((t) -> {
                if (this.Loading) {
                    this.Loading = false;
                    adapter.notifyDataSetChanged();
                }
                editText.setText("");
                editL2.setVisibility(View.GONE);
                editL.setVisibility(View.VISIBLE);
                aiL.setVisibility(View.GONE);
                aiT.setText("");
                this.alist2 = new JSONArray();
                Main.Mainactivity.runOnUiThread(new Runnable() {
                        public void run() {
                            EasyFloat.update2("lxz_float2");
                        }
                    });
                resetView();
            });
        // Copies the current AI answer text through the same guarded clipboard path as a
        // suggestion.
        aiGetB.setOnClickListener(t -> {
                copyText(aiT.getText().toString());
            });
        resetView();
    }

    /**
     * Called by JS after the user signs in. It stores the token and, once the panel exists, shows
     * the grid at 92 dp (78 + 14), the same height resetView uses for a logged-in panel with
     * nothing to show.
     */
    @JSMethod(uiThread = true)
    public void login(String data)
    {
        Main.mContext = mWXSDKInstance.getContext();
        Main.Mainactivity =
            (Activity) (mWXSDKInstance.getContext());
        Token = data;
        // Before the panel is first built there are no views yet: initView shows the grid for
        // the token when it opens.
        if (loginL == null) {
            return;
        }
        loginL.setVisibility(View.GONE);
        gridL.setVisibility(View.VISIBLE);
        aiL.setVisibility(View.GONE);
        recyclerView2.setVisibility(View.GONE);
        updateSrcoll(78 + 14);
    }

    /**
     * Shows a toast, reports a login event with code -1 to JS, and brings the host app's launch
     * activity to the front.
     */
    public void toLogin()
    {
        toastX("请先登录");
        this.sendEvent("login", -1, "not login");
        backToApp();
    }

    /**
     * Opens this app's system details page. The clipboard failure paths call it so the user can
     * change permissions there.
     */
    public void openAppSetting()
    {
        Intent localIntent = new Intent();
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package", Main.Mainactivity.getPackageName(), null));
        Main.Mainactivity.startActivity(localIntent);
    }

    public void clearPaste()
    {
        try {
            Boolean flag = ClipBoardUtil.clear(Main.Mainactivity);
            if(!flag){
                Main.Mainactivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            toastX("写入粘贴版失败，检查权限是否始终允许写入粘贴板！");
                            openAppSetting();
                        }
                    });
            }
        } catch (Exception e) {
            Main.Mainactivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        toastX("写入粘贴版失败，检查权限是否始终允许写入粘贴板！");
                        openAppSetting();
                    }
                });
            e.printStackTrace();
        }
    }

    /**
     * Does the clipboard round trip for a paste. It returns with a toast if Loading is set, and
     * calls toLogin if Token is empty. Otherwise it sets Loading, then after 200 ms reads and
     * clears the clipboard on the UI thread, and after another 200 ms puts the text into editText
     * and calls getData. EasyFloat.update is called before the reads, and update2 on every exit
     * path after them.
     */
    public void readPaste(int action)
    {
        if (Loading) {
            Main.Mainactivity.runOnUiThread(new Runnable() {
                    public void run()
                    {
                        toastX("请稍后..");
                    }
                });
            return;
        }
        if (Token == null || Token.equals("")) {
            this.toLogin();
            return;
        }

        EasyFloat.update("lxz_float2");

        // Set before the first delay, so a second tap during the roughly 400 ms round trip gets
        // the wait toast instead of starting another read.
        Loading = true;
        handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    Main.Mainactivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                String pastedText = "";
                                try {
                                    pastedText = ClipBoardUtil.paste(Main.Mainactivity);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Main.Mainactivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                Loading = false;
                                                EasyFloat.update2("lxz_float2");
                                                toastX("读取粘贴版失败，检查是否始终允许读取粘贴板权限！");
                                                openAppSetting();
                                            }
                                        });
                                    return;
                                }

                                // The clipboard is cleared right after reading, so pasting the
                                // same message again needs a fresh copy. If clearing fails, the
                                // text just read is discarded and Loading is reset.
                                try {
                                    ClipBoardUtil.clear(Main.Mainactivity);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Main.Mainactivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                Loading = false;
                                                EasyFloat.update2("lxz_float2");
                                                toastX("写入粘贴版失败，检查是否始终允许读取粘贴板权限！");
                                                openAppSetting();
                                            }
                                        });
                                    return;
                                }


                                final String finalStr = pastedText;
                                handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            Main.Mainactivity.runOnUiThread(new Runnable() {
                                                    public void run()
                                                    {
                                                        EasyFloat.update2("lxz_float2");
                                                        // Loading must be cleared before getData runs,
                                                        // because getData returns early while Loading is
                                                        // set.
                                                        Loading = false;
                                                        if (finalStr.equals("")) {
                                                            toastX("请先复制Ta说的话，再点击粘贴");
                                                            return;
                                                        }
                                                        if (action == 2) {
                                                            editL.setVisibility(View.GONE);
                                                            editL2.setVisibility(View.VISIBLE);
                                                            editText.setText(finalStr);
                                                            getData();
                                                        } else {
                                                            alist2 = new JSONArray();
                                                            editText.setText(finalStr);
                                                            getData();
                                                        }
                                                    }
                                                });
                                        }
                                    }, 200);
                            }
                        });

                }
            }, 200);

    }

    /**
     * Converts dp to px. The +0.5 makes the caller's int cast round to the nearest pixel: 92 dp at
     * density 2.625 is 241.5 px, and 241.5 + 0.5 = 242.0 casts to 242.
     */
    public static float dip2px(Context context, float dpValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return dpValue * scale + 0.5f;
    }

    /**
     * A style tap is ignored while busy. Otherwise index changes and the grid redraws, and if text
     * is present getData runs again. Because alist2 keeps its results, only the AI request is
     * repeated, with the new style, and only when enableAi is set.
     */
    @Override
    public void onItemClick(int position)
    {
        if (Loading) {
            return;
        }
        index = position;
        adapter.notifyDataSetChanged();
        if (editText.getText().toString().equals("")) {
            return;
        }
        getData();
    }

    /**
     * Copies the tapped suggestion's content. When the entry has a positive integer id, it also
     * reports a copy event with that id as the code. A missing id makes the unboxing throw, and
     * the catch then skips the event.
     */
    @Override
    public void onItemClick2(int position)
    {
        String copy_text = alist2
            .getJSONObject(position)
            .getString("content");
        copyText(copy_text);

        try {
            int msgId = alist2
                .getJSONObject(position)
                .getInteger("id");
            if (msgId > 0) {
                this.sendEvent("copy", msgId, copy_text);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Strips one leading and one trailing double quote, so "hi" in quotes becomes hi. After 200 ms
     * it writes the text to the clipboard and reads it back to confirm the write. A match shows a
     * success toast. A mismatch or exception shows a permission hint, and the exception path also
     * opens app settings after 1 s. The finally block clears copyIng and calls update2 on every
     * path.
     */
    private void copyText(String content)
    {
        if (copyIng) {
            return;
        }
        copyIng = true;

        if (content == null) {
            Log.e("##", "null");
            Main.Mainactivity.runOnUiThread(new Runnable() {
                    public void run()
                    {
                        toastX("复制失败，没有内容可以复制");
                    }
                });
            copyIng = false;
            return;
        }

        final String finnal_str = content.replaceAll("^\"|\"$", "");
        Log.e("##", "null   " + content);
        EasyFloat.update("lxz_float2");
        handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    try {
                        ClipboardManager clipboard = (ClipboardManager) Main.Mainactivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(null, finnal_str);
                        clipboard.setPrimaryClip(clip);

                        String pastedText = ClipBoardUtil.paste(Main.Mainactivity);
                        if (pastedText.equals(finnal_str)) {
                            Main.Mainactivity.runOnUiThread(new Runnable() {
                                    public void run()
                                    {
                                        EasyFloat.update2("lxz_float2");
                                        toastX("复制成功");

                                    }
                                });
                        } else {
                            Main.Mainactivity.runOnUiThread(new Runnable() {
                                    public void run()
                                    {
                                        EasyFloat.update2("lxz_float2");
                                        toastX("请检查权限是否开启了始终允许读取和写入粘贴板");
                                    }
                                });

                        }
                        copyIng = false;
                    } catch (Exception e) {
                        Main.Mainactivity.runOnUiThread(new Runnable() {
                                public void run()
                                {
                                    EasyFloat.update2("lxz_float2");
                                    toastX("复制失败，请检查权限是否开启了始终允许读取和写入粘贴板");
                                    handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                openAppSetting();
                                            }
                                        }, 1000);
                                }
                            });
                        e.printStackTrace();
                    } finally {
                        Main.Mainactivity.runOnUiThread(new Runnable() {
                                public void run()
                                {
                                    EasyFloat.update2("lxz_float2");
                                }
                            });
                        copyIng = false;
                    }
                }
            }, 200);

    }

    /**
     * Builds a two-row, horizontally scrolling grid of styles backed by alist, with
     * SpaceItemDecoration(10, 10) between items. Taps arrive in onItemClick.
     */
    private void initGridView()
    {
        LinearLayoutManager layoutManager = new GridLayoutManager(Main.Mainactivity,
            2,
            LinearLayoutManager.HORIZONTAL,
            false);
        recyclerView.setLayoutManager(layoutManager);
        //设置间距
        recyclerView.addItemDecoration(new SpaceItemDecoration(10, 10));

        //设置适配器
        adapter = new CustomAdapter(Main.Mainactivity, this.alist, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a vertical list of suggestions backed by alist2, which may still be null here.
     * showList later swaps in a new adapter rather than updating this one.
     */
    private void initListView()
    {
        LinearLayoutManager layoutManager = new LinearLayoutManager(Main.Mainactivity,
            LinearLayoutManager.VERTICAL,
            false);
        recyclerView2.setLayoutManager(layoutManager);
        recyclerView2.setVisibility(View.VISIBLE);

        //设置适配器
        adapter2 = new CustomAdapter2(alist2, this);

        recyclerView2.setAdapter(adapter2);
    }

    /**
     * Chooses the panel layout from the current state and sets the scroll area height in dp. It
     * uses 128 for the login view, 138 (78 + 55 + 5) when suggestions or AI text exist, and
     * otherwise 92 (78 + 14) with the list hidden. With AI disabled, the grid is hidden and the
     * scroll view shows only once editText has text. lineCount resets to 0, so the next showAi
     * grows the area again from its first line.
     */
    private void resetView()
    {
        lineCount = 0;
        if (Token == null || Token.equals("")) {
            //登录页面
            scrollView.setVisibility(View.VISIBLE);
            loginL.setVisibility(View.VISIBLE);
            gridL.setVisibility(View.GONE);
            aiL.setVisibility(View.GONE);
            recyclerView2.setVisibility(View.GONE);
            updateSrcoll(128);
        } else {
            //AI页面
            loginL.setVisibility(View.GONE);

            if (enableAi) {
                if (aiT.getText().toString().equals("")) {
                    aiL.setVisibility(View.GONE);
                } else {
                    aiL.setVisibility(View.VISIBLE);
                }
                gridL.setVisibility(View.VISIBLE);

                scrollView.setVisibility(View.VISIBLE);
            } else {
                if (editText.getText().toString().equals("")) {
                    scrollView.setVisibility(View.GONE);
                } else {
                    scrollView.setVisibility(View.VISIBLE);
                }
                gridL.setVisibility(View.GONE);
            }

            //chat页面
            if (this.alist2 != null && !this.alist2.isEmpty()) {
                updateSrcoll(78 + 55 + 5);
            } else {
                if (!aiT.getText().toString().equals("")) {
                    updateSrcoll(78 + 55 + 5);
                } else {
                    recyclerView2.setVisibility(View.GONE);
                    updateSrcoll(78 + 14);
                }
            }
        }
    }

    /**
     * Starts up to two worker threads for the text in editText. A search starts when alist2 is
     * null or empty, and an AI stream starts when enableAi is set. It returns early while Loading
     * is set or the text is empty.
     */
    private void getData()
    {
        if (Loading) {
            return;
        }
        if (editText.getText().toString().equals("")) {
            return;
        }
        //如果已经有结果了，就不再请求了
        if (this.alist2 == null || this.alist2.isEmpty()) {
            new Thread(new Runnable() {
                    public void run()
                    {
                        getList();
                    }
                }).start();
        }

        if (enableAi) {
            // Raised here, before the worker starts, so a quick second tap can't start a second
            // stream.
            Loading = true;
            aiL.setVisibility(View.VISIBLE);
            // showAi only accepts text while Loading is set, so the placeholder has to come after
            // the flag is raised.
            showAi("正在思考中");
            new Thread(new Runnable() {
                    public void run()
                    {
                        getAi();
                    }
                }).start();
        }
    }

    /**
     * Starts the host app's launch intent from mContext, bringing the app in front of whatever app
     * the overlay is sitting over.
     */
    private void backToApp()
    {
        Context context = Main.mContext;
        Intent startIntent = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        context.startActivity(startIntent);
    }

    /**
     * Handles the search response on the UI thread. Code 0 stores data as alist2 and shows it in a
     * fresh adapter. resetView runs before alist2 is replaced, so it sizes the panel for the old
     * state: with no AI text, it picks 92 and hides the list, which is then shown again and grown
     * to 92 + 50 = 142. Parse failures show a generic retry toast.
     */
    private void showList(String text)
    {
        //把json文本转成json对象
        try {

            JSONObject json = JSON.parseObject(text);
            int code = json.getInteger("code");
            if (json == null || code != 0) {
                // Code -100 logs the user out and returns to the app without telling JS. Other
                // non-zero codes go to JS as a search event, with a toast for -1 and a return to
                // the app for -10 and -11.
                if (code == -100) {
                    Token = "";
                    resetView();
                    backToApp();
                    return;
                }

                // sendEvent clears Loading, so a failed search also stops a running AI stream at
                // its next character.
                this.sendEvent("search", code, json.getString("data"));

                if (code == -1) {
                    toastX("发生错误了");
                }
                if (code == -10 || code == -11) {
                    backToApp();
                }
                return;
            }

            resetView();
            recyclerView2.setVisibility(View.VISIBLE);

            /** 获取数组 **/
            this.alist2 = json.getJSONArray("data");
            Log.e("###showList ", this.alist2.size() + " ");
            adapter2 = new CustomAdapter2(this.alist2, this);
            recyclerView2.setAdapter(adapter2);
            updateSrcoll(this.scrollheight + 50);
        } catch (Exception e) {
            e.printStackTrace();
            toastX("出现点问题，请稍后再试吧");
            return;
        }
    }

    /**
     * Updates that arrive while Loading is false are dropped, which covers posts from a stream
     * that was cleared or closed. Each new high in aiT's line count raises the scroll area to 78 +
     * 55 + 5 + 16 per line + 42 dp. For example, 3 lines give 138 + 48 + 42 = 228.
     */
    private void showAi(String content)
    {
        if (!Loading) {
            return;
        }
        aiL.setVisibility(View.VISIBLE);
        aiT.setText(content);
        // 行数增加时按每行16dp增高滚动区域
        int tmp = aiT.getLineCount();
        if (tmp > this.lineCount) {
            this.lineCount = tmp;
            Log.e("###lineCount ", this.lineCount + "");
            updateSrcoll(78 + 55 + 5 + this.lineCount * 16 + 42);
        }
    }

    /**
     * Records height as scrollheight and gives the scroll view full width, that height in dp
     * converted to px, and a 12 dp top margin.
     */
    private void updateSrcoll(int height)
    {
        Log.e("#####  updateSrcoll ", height + " ");
        scrollheight = height;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (int) dip2px(Main.Mainactivity, height));
        params.topMargin = (int) dip2px(Main.Mainactivity, 12);
        scrollView.setLayoutParams(params);
    }

    private void noLogin()
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (int) dip2px(Main.Mainactivity, 128));
        params.topMargin = (int) dip2px(Main.Mainactivity, 12);
        scrollView.setLayoutParams(params);
    }

    private void updateList()
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (int) dip2px(Main.Mainactivity, this.alist2.size() * 68));
        recyclerView2.setLayoutParams(params);
    }

    private void setData()
    {
        alist = JSON.parseArray(
            "[\n    {\n        \"title\":\"智能回复\",\n        \"emoji\":\"🤖\"\n    },\n    {\n        \"title\":\"幽默\",\n        \"emoji\":\"🤖\"\n    },\n    {\n        \"title\":\"高情商\",\n        \"emoji\":\"💡\"\n    },\n    {\n        \"title\":\"暖男\",\n        \"emoji\":\"🌞\"\n    },\n    {\n        \"title\":\"开朗\",\n        \"emoji\":\"🥰\"\n    },\n    {\n        \"title\":\"可爱\",\n        \"emoji\":\"😊\"\n    },\n    {\n        \"title\":\"鼓励\",\n        \"emoji\":\"🌟\"\n    },\n    {\n        \"title\":\"自信\",\n        \"emoji\":\"😎\"\n    },\n    {\n        \"title\":\"小奶狗\",\n        \"emoji\":\"🐶\"\n    },\n    {\n        \"title\":\"颜文字\",\n        \"emoji\":\"😘 \"\n    },\n    {\n        \"title\":\"撩女生\",\n        \"emoji\":\"😍\"\n    },\n    {\n        \"title\":\"逗比\",\n        \"emoji\":\"🤡\"\n    },\n    {\n        \"title\":\"安慰\",\n        \"emoji\":\"🌻\"\n    },\n    {\n        \"title\":\"夸夸她\",\n        \"emoji\":\"👍\"\n    }\n]");
        return;
    }

    @Override
    public void onActivityDestroy()
    {
        Log.e("####", "onActivityDestroy");
    }

    @Override
    public void onActivityStart()
    {
    }

    @Override
    public void onActivityStop()
    {
    }

    /**
     * Returns the lowercase hex MD5 of input's bytes in the platform default charset: 32
     * characters, or an empty string if the digest throws. %02x prints a negative byte as its
     * unsigned value, so byte -1 becomes ff rather than a sign-extended string.
     */
    public String md5(String input)
    {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hashBytes = digest.digest(input.getBytes());

            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                sb.append(String.format("%02x", b));
            }

            return sb.toString();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Packs code, event and msg into one JSON object and fires Callback with keepAlive. Once the
     * panel exists, it also clears Loading and redraws the grid on the UI thread, so every
     * reported outcome ends the busy state. It can be called from worker threads; only the reset
     * is posted to the UI thread.
     */
    public void sendEvent(String event, int code, String msg)
    {
        JSONObject data = new JSONObject();
        data.put("code", code);
        data.put("event", event);
        data.put("msg", msg);
        this.detailData(this.Callback, true, data);
        if (this.adapter != null) {
            Main.Mainactivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        Main.Loading = false;
                        adapter.notifyDataSetChanged();
                    }
                });
        }
    }

    /**
     * Runs on a worker thread. It POSTs the encoded text and gender as a form body to search_url
     * with token, time, key and app headers, reads the whole body line by line, and hands it to
     * showList on the UI thread. Any failure leaves result empty and shows a network toast
     * instead.
     */
    public void getList()
    {
        String url = search_url;
        String token = Token;
        String line = editText.getText().toString();
        try {
            line = URLEncoder.encode(line, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // Only the text needs encoding, because gender is an int. Text "a b" with gender 1 gives
        // keyword=a+b&gender=1.
        String params = "keyword=" + line + "&gender=" + gender;
        StringBuilder response = new StringBuilder();
        String result = "";
        BufferedReader in;
        HttpURLConnection connection;
        Log.e("Requst", url);
        try {
            URL obj = new URL(url);

            if (obj.getProtocol().toLowerCase().equals("https")) {
                connection = (HttpsURLConnection) obj.openConnection();
            } else {
                connection = (HttpURLConnection) obj.openConnection();
            }
            connection.setRequestMethod("POST");

            try {

                // key is the MD5 of the Unix time in seconds followed by salt. Time 100 with salt
                // ab hashes the string 100ab, and both time and key are sent as headers.
                String time = String.valueOf(System.currentTimeMillis() / 1000);
                String key = md5(time + this.salt);
                connection.setRequestProperty("token", token);
                connection.setRequestProperty("time", time);
                connection.setRequestProperty("key", key);
                connection.setRequestProperty("app", "float");

            // 设置请求头Content-Type为application/x-www-form-urlencoded
            connection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded;charset=UTF-8");
            // 启用输入输出流
            connection.setDoOutput(true);
            // 获取输出流
            OutputStream os = connection.getOutputStream();
            // 将数据写入输出流
            os.write(params.getBytes("UTF-8"));
            // 关闭输出流
            os.close();
            // 获取响应流并读取响应数据
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine)
                    .append("\n");
            }
            in.close();
            result = response.toString();
            } catch (Exception ex) {
            ex.printStackTrace();
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String finalString = result;
        Log.e("final", finalString);
        if (finalString != "") {
            Main.Mainactivity.runOnUiThread(new Runnable() {

                    public void run()
                    {
                        showList(finalString);

                    }
                });
        } else {
            Main.Mainactivity.runOnUiThread(new Runnable() {
                    public void run()
                    {
                        toastX("网络异常，请稍后再试");
                    }
                });
        }
    }

    /**
     * Runs on a worker thread. It POSTs prompt, the selected style's title and gender to ai_url
     * with the same signed headers as getList. It then reads the body one character at a time and
     * posts the growing text to showAi after each character, so the answer appears as it streams.
     * The connect timeout is 5 s and the read timeout 60 s.
     */
    public void getAi()
    {
        String str = "";
        HttpURLConnection connection = null;
        BufferedReader in = null;
        int responseCode = -1;

        try {
            String token = Token;
            String line = editText.getText().toString();
            // An index outside alist throws here and lands in the catch, which shows the network
            // message.
            String style = alist.getJSONObject(this.index).getString("title");
            String params = "prompt=" + URLEncoder.encode(line, "UTF-8") + "&style=" + URLEncoder
                .encode(style, "UTF-8") + "&gender=" + gender;
            Log.i("params", params);
            System.out.println("Requst: " + this.ai_url);
            String url = this.ai_url;
            URL obj = new URL(url);
            this.Loading = true;

            Main.Mainactivity.runOnUiThread(new Runnable() {
                    public void run()
                    {
                        showAi("正在思考中...");
                    }
                });
            Main.Mainactivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        adapter.notifyDataSetChanged();
                    }
                });

            if (obj.getProtocol().toLowerCase().equals("https")) {
                connection = (HttpsURLConnection) obj.openConnection();
            } else {
                connection = (HttpURLConnection) obj.openConnection();
            }

            String time = String.valueOf(System.currentTimeMillis() / 1000);
            String key = md5(time + this.salt);
            connection.setRequestProperty("token", token);
            connection.setRequestProperty("time", time);
            connection.setRequestProperty("key", key);
            connection.setRequestProperty("app", "float");

            connection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);

            // 设置请求的读取超时时间单位毫秒
            connection.setReadTimeout(60000);

            connection.setDoOutput(true);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(params.getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();

            // The status is read before getInputStream, so responseCode is already set if an error
            // status then makes getInputStream throw.
            responseCode = connection.getResponseCode();
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            int t;
            while ((t = in.read()) != -1) {
                str = str + (char) t;
                Log.i("content:", str);
                // 用户清空后停止读取，不再发送结果事件
                if (!this.Loading) {
                    connection.disconnect();
                    return;
                }
                final String finalStr = str;
                Main.Mainactivity.runOnUiThread(new Runnable() {
                        public void run()
                        {
                            showAi(finalStr);

                        }
                    });
            }
            Log.e("#####", "" + str);
            in.close();
            // Each matching phrase posts str plus its own suffix, and each suffix contains the
            // word aiT's click handler looks for. If several phrases match, the last post wins.
            // These posts are queued before sendEvent's reset, so showAi still sees Loading set
            // when they run.
            if (str.indexOf("充值次数包") >= 0) {
                final String finalStr = str + "【点击充值恋爱导师次数包】";
                Main.Mainactivity.runOnUiThread(new Runnable() {
                        public void run()
                        {
                            showAi(finalStr);
                        }
                    });
            }

            if (str.indexOf("开通VIP") >= 0) {
                final String finalStr = str + "【点击开通VIP会员】";
                Main.Mainactivity.runOnUiThread(new Runnable() {
                        public void run()
                        {
                            showAi(finalStr);
                        }
                    });
            }

            if (str.indexOf("永久VIP") >= 0) {
                final String finalStr = str + "【点击升级VIP会员】";
                Main.Mainactivity.runOnUiThread(new Runnable() {
                        public void run()
                        {
                            showAi(finalStr);
                        }
                    });
            }


            System.out.println("Response Code: " + responseCode);
            System.out.println("Response Text: " + str);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("22", "sss");
            Main.Mainactivity.runOnUiThread(new Runnable() {
                    public void run()
                    {
                        showAi("网络异常，请稍后再试");
                    }
                });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A non-200 status reports the HTTP code as the event code with the text read so far, and
        // -1 when no status arrived. An error status makes getInputStream throw, so the catch
        // shows the network message first.
        if (responseCode != 200) {
            this.sendEvent("ai", responseCode, str);
        }
        if (responseCode == 200) {
            this.sendEvent("ai", 0, "done");
        }

        // A final reset on the UI thread. When sendEvent has already cleared Loading, the check
        // turns this into a no-op.
        Main.Mainactivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if (Loading) {
                        Main.Loading = false;
                        adapter.notifyDataSetChanged();
                    }
                }
            });

    }

    private void moveIcon()
    {

        windowManager = (WindowManager) Main.Mainactivity.getSystemService(Context.WINDOW_SERVICE);

        // 创建浮动图标的ImageView
        floatingIcon = new ImageView(Main.Mainactivity);
        floatingIcon.setImageResource(R.mipmap.ba_float_win_icon);

        // 设置浮动图标的布局参数
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;

        // 将浮动图标添加到窗口管理器
        windowManager.addView(floatingIcon, params);

        // 实现浮动图标的拖拽功能
        floatingIcon.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            initialX = params.x;
                            initialY = params.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            params.x = initialX
                                + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY
                                + (int) (event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(v, params);
                            return true;
                        case MotionEvent.ACTION_UP:

                            moveBallTo(event.getRawX(), event.getRawY());
                            return true;
                    }
                    return false;
                }
            });
    }

    private void moveBallTo(float x, float y)
    {
        ObjectAnimator translateX = ObjectAnimator
            .ofFloat(floatingIcon, "x", x - floatingIcon.getWidth() / 2);
        ObjectAnimator translateY = ObjectAnimator
            .ofFloat(floatingIcon, "y", y - floatingIcon.getHeight() / 2);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(translateX, translateY);
        animatorSet.setDuration(200);
        animatorSet.start();
    }

    private int TimeCompare(String time)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date now = new Date(System.currentTimeMillis());// 获取当前时间 
            Date mydate = simpleDateFormat.parse(time);
            if ((now.getTime() - mydate.getTime()) > 0) {
                Log.w("ddd", "ddddddd");
                return 1;
            } else {
                Log.w("2ddd", "2ddddddd");
                return 0;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return 1;
        }
    }


    /**
     * With keepAlive true the callback is kept alive so it can fire many times, which is how module
     * events use Callback. With keepAlive false it fires once, as for the permission result.
     */
    public static void detailData(JSCallback callback, boolean keepAlive, JSONObject data)
    {
        // The payload is logged in full before delivery. callback is dereferenced without a check,
        // so a null one, such as Callback before init, throws here.
        Log.e("#####", data.toJSONString() + " ");
        if (keepAlive) {
            callback.invokeAndKeepAlive(data);
        } else {
            callback.invoke(data);
        }
    }
}
