/*
 * Runs two floating windows through EasyFloat: a small icon window (TAG) whose change bar offers
 * input switching, screenshot analysis, search and a second AI entry, and a full-width panel
 * (TAG2) where clipboard text is posted to a search URL and an AI URL. The AI reply streams into
 * view character by character. One shared instance from getInstance holds the context, the hosting
 * page's JSCallback and the settings that init loads from SharedPreferences, so init must run
 * before showBigModel builds the panel. Requests run on new threads and post view changes back
 * through handler, while the static Loading flag blocks new requests and cancels the AI stream
 * when cleared. Results reach the hosting page through sendEvent and the app through
 * ClipBoardUtil.backApp, and short messages appear in a third overlay (TAG3).
 */
package com.seltelin.keyboard;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;
import com.taobao.weex.bridge.JSCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;

/**
 * Acts as the click listener of both lists: CustomAdapter's style grid reports through onItemClick
 * and CustomAdapter2's result list through onItemClick2.
 */
public class FloatKeyboard implements CustomAdapter.OnItemClickListener,CustomAdapter2.OnItemClickListener {

    /**
     * Tags that name the three EasyFloat windows: TAG is the small icon with its change bar, TAG2
     * is the full-width panel and TAG3 is the toast overlay built by toastX.
     */
    public static final String TAG = "liaoren_float1";
    public static final String TAG2 = "liaoren_float2";
    public static final String TAG3 = "liaoren_float3";
    /**
     * Set when the first instance is created or by updateContent, and read by the system service,
     * EasyFloat and startActivity calls here as well as by PopupPermissionRequest.
     */
    public static Context mContext = null;
    /**
     * True while a clipboard read or an AI request is running. onItemClick, getData and readPaste
     * refuse to start while it is set, and getAi's read loop disconnects as soon as it turns
     * false, which is how clearButton cancels a reply.
     */
    public static boolean Loading = false;
    /**
     * Position in alist of the selected style; getAi reads the title, style_id and custom_id at
     * this position, so it must stay below alist's size, and close resets it to 0.
     */
    public static int index =0;//主题index
    /**
     * Replaced only by a non-null callback in getInstance; while it is null, sendEvent drops every
     * event.
     */
    private static JSCallback Callback =null;
    /**
     * An empty or null token means logged out: resetView then shows only the login layout and
     * readPaste calls toLogin; showList clears it when the server answers -100.
     */
    private  String Token ="";
    /**
     * Once true, the screenshot button skips the screen-sharing-protection dialog; it is set from
     * config in init or by the dialog's already-closed button.
     */
    private static boolean isCloseScreenPrivacy = false;
    private int gender = 1;
    /**
     * When false, resetView hides the style grid and getData skips the AI request, leaving only
     * the search.
     */
    private Boolean enableAi = true;
    private TextView editText;
    private TextView aiT;
    private LinearLayout gridL;
    private LinearLayout editL;
    private LinearLayout editL2;
    private NestedScrollView scrollView;
    private LinearLayout aiGetB;
    private LinearLayout aiL;
    private Button pasteB;
    private Button swith;

    private LinearLayout loginL;
    private Button loginB;
    private RecyclerView recyclerView;
    private RecyclerView recyclerView2;
    /**
     * Style entries from config; the grid shows them and getAi builds its request from the one at
     * index.
     */
    private JSONArray alist;
    /**
     * Search results shown in recyclerView2. getData starts a new search only while this is null
     * or empty, so clearButton and readPaste type 1 reset it to force one.
     */
    private JSONArray alist2;
    public CustomAdapter adapter;
    private CustomAdapter2 adapter2;
    private ImageButton clearButton;
    private BroadcastReceiver receiver;
    public static String clipboardText="";
    private LinearLayout changeBar;
    /**
     * Chooses what a tap on the icon does: toggle the change bar when true, or go straight to the
     * input method picker when false.
     */
    private Boolean useFloatKeyboard = true;
    private String ai_url ="";
    private String search_url ="";
    /**
     * Appended to the seconds timestamp before md5 to form the key header of both requests.
     */
    private String salt = "";
    private static FloatKeyboard instance = null;
    /**
     * handler carries view updates from worker threads and delayed EasyFloat refreshes, handler2
     * times clipboard work and toast dismissal, and task_handler polls the input method picker in
     * switchInput.
     */
    Handler handler = new Handler();
    Handler handler2 = new Handler();
    Handler task_handler = new Handler();
    /**
     * Counts picker polls in switchInput; it is reset to 0 before each run and by
     * InputMethodChangeReceiver.
     */
    private int run_num = 0;
    private Runnable runnable;
    /**
     * Last height in dp passed to updateSrcoll; showList grows the area to this value plus 50.
     */
    private int scrollheight = 0;

    private  InputMethodChangeReceiver mReceiver;

    /**
     * Guards copyText so that a second copy is ignored during the 200 ms before the first one
     * writes the clipboard.
     */
    private static  boolean copyIng = false;
    /**
     * Creates the shared instance on the first call only, so a context passed later is ignored
     * until updateContent or close; a null callback keeps the previous one.
     */
    public static FloatKeyboard getInstance(Context context, JSCallback callback) {
        if (instance == null) {
            instance = new FloatKeyboard();
            mContext = context;
        }
        if(callback != null){
            Callback = callback;
        }
        return instance;
    }
    /**
     * Returns the shared context, which is null before the first getInstance.
     */
    public static Context getContent() {
        if (mContext != null) {
            return mContext;
        }
        return null;
    }

    /**
     * Swaps the shared context for every later call, including calls on an instance created
     * earlier.
     */
    public  void updateContent(Context context) {
        mContext = context;
    }


    /**
     * Expects the "value" key of the "data" preferences to hold a JSON object. token, ai_url,
     * search_url and styles are read unconditionally, while the remaining flags keep their field
     * defaults when their keys are absent.
     */
    public void init(){
        SharedPreferences sharedPref =  mContext.getSharedPreferences("data",0);
        String jsonstr = sharedPref.getString("value",null);
        JSONObject jsondata = JSONObject.parseObject(jsonstr);
        this.Token = jsondata.getString("token");
        this.ai_url = jsondata.getString("ai_url");
        this.search_url = jsondata.getString("search_url");
        this.alist= jsondata.getJSONArray("styles");
        if(jsondata.containsKey("enableAi")){
            this.enableAi = jsondata.getBoolean("enableAi");
        }
        if(jsondata.containsKey("useFloatKeyboard")){
            this.useFloatKeyboard = jsondata.getBoolean("useFloatKeyboard");
        }
        if(jsondata.containsKey("salt")){
            this.salt = jsondata.getString("salt");
        }
        if(jsondata.containsKey("gender")){
            this.gender = jsondata.getInteger("gender");
        }
        // A close_screen_privacy value that cannot be read as a boolean falls back to false
        // instead of breaking init.
        try {
            if(jsondata.containsKey("close_screen_privacy")){
                isCloseScreenPrivacy = jsondata.getBoolean("close_screen_privacy");
            }
        }catch (Exception e){
            isCloseScreenPrivacy  = false;
        }
    }
    /**
     * Binds the panel's views, builds both lists, wires the buttons and finally sizes the scroll
     * area with resetView; showBigModel calls it every time it inflates a new panel.
     */
    private void initView(View view) {
        swith = view.findViewById(R.id.swith);
        editL = view.findViewById(R.id.editL);
        editL2 = view.findViewById(R.id.editL2);
        loginL = view.findViewById(R.id.loginL);
        gridL = view.findViewById(R.id.gridL);
        aiL = view.findViewById(R.id.aiL);
        loginB = view.findViewById(R.id.loginB);
        //==================
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView2 = view.findViewById(R.id.listView);
        recyclerView2.setVisibility(View.VISIBLE);
        //==================
        scrollView =view.findViewById(R.id.scrollView);
        clearButton = view.findViewById(R.id.clearButton);
        //==================

        aiT = view.findViewById(R.id.aiT);
        // The AI area starts hidden and empty, so resetView treats it as holding no answer yet.
        aiL.setVisibility(View.GONE);
        aiT.setText("");
        aiGetB = view.findViewById(R.id.aiGetB);
        editText = view.findViewById(R.id.editText);
        pasteB = view.findViewById(R.id.pasteB);

        // Both lists need the views bound above, and the grid needs alist already loaded by init.
        initGridView();
        initListView();

        // The markers searched for match the hints getAi appends after a reply. indexOf greater
        // than 0 requires the marker to follow some text, and the recharge check runs first, so a
        // reply holding both recharge and VIP markers routes to recharge.
        aiT.setOnClickListener((v)->{
        CharSequence text1 = aiT.getText();
        if(text1!=null && text1.toString().indexOf("充值")>0){
            sendEvent("recharge", 0, "充值导师次数包");
            ClipBoardUtil.backApp(mContext,"recharge", 0, "充值导师次数包");
        } else if(text1!=null && text1.toString().indexOf("开通VIP")>0){
            sendEvent( "openvip", 0, "充值导师次数包");
            ClipBoardUtil.backApp(mContext,"openvip", 0, "充值导师次数包");
        }else if(text1!=null && text1.toString().indexOf("升级VIP")>0){
            sendEvent( "openvip", 0, "充值导师次数包");
            ClipBoardUtil.backApp(mContext,"openvip", 0, "充值导师次数包");
        }
    });
        loginB.setOnClickListener((v) -> {
            toLogin();
        });
        // Collapses the panel back to the icon: TAG2 is refreshed and hidden, then TAG is shown.
        swith.setOnClickListener((v) -> {
            EasyFloat.update2(TAG2);
            EasyFloat.hide(TAG2);
            EasyFloat.show(TAG);
        });
        // Type 1 clears the cached results so that the pasted text also triggers a fresh search.
        pasteB.setOnClickListener((v) -> {
            readPaste(1);
        });

        // Type 2 is the tap on the empty input placeholder; readPaste then swaps the placeholder
        // for the text row.
        editL.setOnClickListener((v) -> {
            readPaste(2);
        });

        // Clearing Loading here ends a running AI reply, because getAi's read loop checks it after
        // every character. The input, answer and results are then emptied and the placeholder row
        // returns before resetView resizes the area.
        clearButton.setOnClickListener((v) -> {
            if(Loading){
                Loading = false;
                adapter.notifyDataSetChanged();
            }
            editText.setText("");
            editL2.setVisibility(View.GONE);
            editL.setVisibility(View.VISIBLE);
            aiL.setVisibility(View.GONE);
            aiT.setText("");
            alist2 = new JSONArray();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EasyFloat.update2(TAG2);
                }
            }, 30);
            resetView();
        });

        // Copies the AI answer as shown, including any hint appended by getAi.
        aiGetB.setOnClickListener((v) -> {
            copyText(aiT.getText().toString());
        });
        this.resetView();
    }

    /**
     * Builds the full-width TAG2 panel from R.layout.layout with edit text enabled, and runs
     * initView on each inflated view.
     */
    public void showBigModel(){
        EasyFloat.with(mContext)
                .setAnimator(new DefaultAnimator())
                .setShowPattern(ShowPattern.ALL_TIME)
                .hasEditText(true)
                .setTag(TAG2)
                .setMatchParent(true, false)
                .setSidePattern(SidePattern.DEFAULT)
                .setLayoutChangedGravity(Gravity.END)
                .setLayout(R.layout.layout, (view) -> {
                    initView(view);
                })
                .show();
    }

    /**
     * Returns the display height in pixels, or 500 when no WindowManager is available; mContext
     * must already be set.
     */
    public static int getScreenHeight() {
        WindowManager wm = (WindowManager) (mContext.getSystemService(Context.WINDOW_SERVICE));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            int screenHeight = displayMetrics.heightPixels;
            return screenHeight;
        }
        return 500;
    }


    /**
     * Creates the TAG icon window at the end edge with a vertical offset of 360 and callbacks that
     * only log; the buttons of its layout are wired in the invoke block below.
     */
    public void show() {
        getScreenHeight();
        EasyFloat.with(mContext)
                .setTag(TAG)
                .setAnimator(new DefaultAnimator())
                .setShowPattern(ShowPattern.ALL_TIME)
                .setSidePattern(SidePattern.RESULT_SIDE)
                .hasEditText(true)
                .registerCallbacks(new OnFloatCallbacks() {
                    @Override
                    public void createdResult(boolean isCreated, @Nullable String msg, @Nullable View view) {
                        Log.e("registerCallbacks","createdResult");
                    }

                    @Override
                    public void show(@NonNull View view) {
                        Log.e("registerCallbacks","show");
                    }

                    @Override
                    public void hide(@NonNull View view) {
                        Log.e("registerCallbacks","hide");
                    }

                    @Override
                    public void dismiss() {
                        Log.e("registerCallbacks","dismiss");
                    }

                    @Override
                    public void touchEvent(@NonNull View view, @NonNull MotionEvent motionEvent) {
                        Log.e("registerCallbacks","touchEvent");
                    }

                    @Override
                    public void drag(@NonNull View view, @NonNull MotionEvent motionEvent) {
                        Log.e("registerCallbacks","motionEvent");
                    }

                    @Override
                    public void dragEnd(@NonNull View view) {
                        Log.e("registerCallbacks","dragEnd");
                    }
                })
                .setLayout(R.layout.float_custom, new OnInvokeView() {
                    @Override
                    public void invoke(View view) {
                        view.findViewById(R.id.float_icon).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // In floating keyboard mode the icon toggles the change bar and
                                // refreshes TAG 30 ms later. Otherwise the bar stays hidden and
                                // the tap switches input methods once this app's input method is
                                // enabled.
                                if(useFloatKeyboard){
                                    if(view.findViewById(R.id.change_bar).getVisibility()==View.VISIBLE){
                                        view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                    }else{
                                        view.findViewById(R.id.change_bar).setVisibility(View.VISIBLE);
                                    }
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                EasyFloat.updateFloat(TAG);
                                            }
                                        }, 30);
                                }else{
                                    view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                    if(!isOpenKeyboard()){
                                        toastX("您还未开启恋小助输入法哦");
                                        sendEvent("open_keyboard_setting", 0, "请先启用输入法哦");
                                        ClipBoardUtil.backApp(mContext,"open_keyboard_setting", 0, "请先启用输入法哦");
                                        return;
                                    }
                                    switchInput(view);
                                }
                            }
                        });

                        view.findViewById(R.id.change_input).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switchInput(view);
                            }
                        });

                        // Shows the panel if it already exists, and otherwise builds it with
                        // showBigModel.
                        view.findViewById(R.id.change_float).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                if(EasyFloat.getFloatView(TAG2)!=null){
                                    EasyFloat.show(TAG2);
                                }else{
                                    showBigModel();
                                }
                                EasyFloat.updateFloat(TAG);
                            }
                        });

                        // Screenshot analysis: makes sure notifications are set up, then either
                        // shows the protection dialog below or, after closing the bar, starts
                        // ProjectionPermissionActivity.
                        view.findViewById(R.id.jietu_fenxi).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!NotificationUtils.isNotifyEnabled(mContext)){
                                    NotificationUtils.createNotification(mContext);
                                }
                                String manufacturer = Build.MANUFACTURER;
                                // 判断是否是小米或红米设备
                                if ("xiaomi".equalsIgnoreCase(manufacturer)
                                        || "redmi".equalsIgnoreCase(manufacturer)
                                ) {
                                    boolean hyperOS = ClipBoardUtil.isHyperOSByIncremental();
                                    boolean b = ClipBoardUtil.isMiuiPopupAllowed(mContext);
                                    String appName = ClipBoardUtil.getAppName(mContext);

                                    if (hyperOS &&!isCloseScreenPrivacy  && ClipBoardUtil.isActivityAvailable(mContext, "com.miui.securitycenter", "com.miui.electricrisk.ElectricProtectScreenActivity")){
                                        // 澎湃OS的屏幕共享防护会让聊天截图模糊，需引导用户关闭
                                        AlertDialog dialog = new AlertDialog.Builder(mContext)
                                                .setTitle("AI截屏分析权限说明")
                                                .setMessage("由于系统安全限制，微信聊天截图模糊，导致AI无法识别，需要您【关闭】【屏幕共享防护】功能。如您对该权限忌讳，可手动截图，返【"+appName+"】App，点击【我的】页面，开启自动检测最新截图功能，自动获取最新截图进行AI识图")
                                                .setPositiveButton("去关闭屏幕共享防护", (dialog1, which) -> {
                                                  ClipBoardUtil.openMiPrivacySafe(mContext);
                                                })
                                                .setNeutralButton("我已关闭", (dialog2, which) -> {
                                                    // Setting the flag first lets the repeated click 100
                                                    // ms later pass this branch and reach the capture
                                                    // flow.
                                                    isCloseScreenPrivacy = true;
                                                    //再次尝试截图分析
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            view.findViewById(R.id.jietu_fenxi).callOnClick();
                                                        }
                                                    }, 100);
                                                })
                                                .setNegativeButton("取消",null)
                                                .create();
                                        // The overlay window type lets the dialog show from this
                                        // non-activity context above other apps.
                                        Window window = dialog.getWindow();
                                        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                        dialog.show();
                                        return;
                                    }
                                }
                                // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an
                                // activity. The bar refresh runs at 30 ms, and the icon is hidden
                                // just before the activity starts at 200 ms.
                                Intent intent = new Intent(mContext,ProjectionPermissionActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        EasyFloat.updateFloat(TAG);
                                    }
                                }, 30);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        EasyFloat.hide(TAG);
                                        mContext.startActivity(intent);
                                    }
                                }, 200);
                            }
                        });
                        // Reads the clipboard 200 ms after collapsing the bar and forwards
                        // whatever it holds, empty text included, to the app as float_search. A
                        // read failure instead prompts for clipboard permission and opens app
                        // settings a second later.
                        view.findViewById(R.id.change_search).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                EasyFloat.updateFloat(TAG);
                                EasyFloat.update(TAG);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        String to_send_str = null;
                                        try {
                                            to_send_str = ClipBoardUtil.paste(mContext);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                            EasyFloat.update2(TAG);
                                            toastX("检查是否始终允许读取粘贴板权限");
                                            handler2.postDelayed(() -> {
                                                openAppSetting();
                                            }, 1000);
                                            return;
                                        }
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                EasyFloat.update2(TAG);
                                            }
                                        }, 200);
                                        ClipBoardUtil.backApp(mContext,"float_search", 0, to_send_str);
                                    }
                                }, 200);
                            }
                        });
                        view.findViewById(R.id.deep_seek).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                EasyFloat.updateFloat(TAG);
                                EasyFloat.update(TAG);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        String to_send_str = null;
                                        try {
                                            to_send_str = ClipBoardUtil.paste(mContext);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                            EasyFloat.update2(TAG);
                                            toastX("检查是否始终允许读取粘贴板权限");
                                            handler2.postDelayed(() -> {
                                                openAppSetting();
                                            }, 1000);
                                            return;
                                        }
                                        // Only a non-null empty string is rejected here; a null
                                        // clipboard value is still forwarded as deep_seek.
                                        if(to_send_str!=null && to_send_str.length()<=0){
                                            toastX("请先复制对方说的话");
                                            return;
                                        }
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                EasyFloat.update2(TAG);
                                            }
                                        }, 200);
                                        ClipBoardUtil.backApp(mContext,"deep_seek", 0, to_send_str);
                                    }
                                }, 200);
                            }
                        });

                        // In floating keyboard mode the change bar starts open.
                        if(useFloatKeyboard){
                            view.findViewById(R.id.change_bar).setVisibility(View.VISIBLE);
                        }
                    }
                })
                .setGravity(Gravity.END, 0, 360)
                .show();
    }
    /**
     * When this app's input method is not enabled, it opens the input settings and reports
     * open_keyboard_setting; an error from that check is swallowed and the switch proceeds.
     * Otherwise it hides the bar and panel, opens the picker after 200 ms and polls whether input
     * is active. It calls update2 on TAG when polling ends, and again unconditionally after 3 s.
     */
    public void switchInput(View view){
        try{
            if(!isOpenKeyboard()){
                toastX("您还未启用恋小助输入法哦");
                sendEvent("open_keyboard_setting", 0, "请先启用输入法哦");
                openKeyboardSetting();
                ClipBoardUtil.backApp(mContext,"open_keyboard_setting", 0, "请先启用输入法哦");
                return;
            }
        }catch (Exception e){
        }
        view.findViewById(R.id.change_bar).setVisibility(View.GONE);
        EasyFloat.updateFloat(TAG);
        if(EasyFloat.getFloatView(TAG2)!=null){
            EasyFloat.hide(TAG2);
        }
        EasyFloat.update(TAG);

        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showInputMethodPicker();
            }
        }, 200);

        task_handler = new Handler();
        // Polls every 500 ms while the input method reports active, reposting at most 11 times
        // (run_num 0 through 10). For example, if input stays active, the run at about 6000 ms
        // sees run_num 11 and ends with update2. InputMethodChangeReceiver stops the polling
        // earlier.
        runnable = new Runnable() {
            @Override
            public void run() {
                boolean isActive = imm.isActive();
                Log.e("showInputMethodPicker", "isActive:"+isActive);
                if(isActive && run_num<=10){
                    task_handler.postDelayed(runnable, 500 );
                    run_num++;
                }else{
                    EasyFloat.update2(TAG);
                    task_handler.removeCallbacks(this);
                }
            }
        };
        run_num = 0;
        task_handler.postDelayed(runnable, 500);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EasyFloat.update2(TAG);
            }
        }, 3000);
    }
    /**
     * Needs the panel's views from initView; it switches to the style grid, hides the answer and
     * results, and sets the area to 122 dp.
     */
    public void login(String Token) {
        this.Token = Token;
        loginL.setVisibility(View.GONE);
        gridL.setVisibility(View.VISIBLE);
        aiL.setVisibility(View.GONE);
        recyclerView2.setVisibility(View.GONE);
        updateSrcoll(122);
    }

    /**
     * Reports login with code -1 to the hosting page, closes the panel and sends the user back to
     * the app.
     */
    public void toLogin() {
        toastX("请先登录");
        sendEvent("login", -1,"not login");
        EasyFloat.dismiss(TAG2);
        ClipBoardUtil.backApp(mContext,"login", 0, "请先启用输入法哦");
    }

    /**
     * After 10 ms it shows an existing panel and calls showBigModel; it always returns true.
     */
    public boolean showBig() {
        Log.e("showBig", "aaa");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EasyFloat.update2(TAG2);
                EasyFloat.show(TAG2);
                showBigModel();
            }
        }, 10);
        return true;
    }

    /**
     * Dismisses the toast overlay if it still exists; toastX schedules it on handler2.
     */
    private Runnable cancelToast = new Runnable() {
        @Override
        public void run() {
            if(EasyFloat.getFloatView(TAG3)!=null){
                EasyFloat.dismiss(TAG3);
            }
        }
    };

    /**
     * Replaces any current toast and cancels its pending dismissal so the new one gets its full
     * time. The window spans the width at half the screen height minus 100, e.g. 2400 px gives
     * 1100. Messages over 15 characters stay 3.5 s and others stay 2 s.
     */
    private void toastX(String message) {
        if(EasyFloat.getFloatView(TAG3)!=null){
            handler2.removeCallbacks(cancelToast);
            EasyFloat.dismiss(TAG3);
        }
        int heightwin = getScreenHeight();
        EasyFloat.with(mContext)
                .setAnimator(null)
                .setShowPattern(ShowPattern.ALL_TIME)
                .setTag(TAG3)
                .setMatchParent(true, false)
                .setDragEnable(false)
                .setLocation(0, heightwin/2-100)
                .setSidePattern(SidePattern.AUTO_SIDE)
                .setLayout(R.layout.toast, (view) -> {
                    TextView textView = view.findViewById(R.id.toastT);
                    textView.setText(message);
                })
                .show();
        if (message.length() > 15) {
            handler2.postDelayed(cancelToast, 3500);
        } else {
            handler2.postDelayed(cancelToast,2000);
        }
    }


    /**
     * Ignored while Loading; otherwise it selects the style, redraws the grid and sends a request
     * only when the input already holds text.
     */
    @Override
    public void onItemClick(int pos) {
        if(Loading){
            return;
        }
        this.index = pos;
        this.adapter.notifyDataSetChanged();
        if(editText.getText().toString().equals("")){
            return;
        }
        getData();
    }
    /**
     * Copies the result's content and reports the copy event only for a positive id; any error
     * reading the id is ignored so the copy still stands.
     */
    @Override
    public void onItemClick2(int pos) {
        String text = this.alist2.getJSONObject(pos).getString("content");
        copyText(text);
        try {
            int id = this.alist2.getJSONObject(pos).getInteger("id");
            if(id>0){
                sendEvent("copy", id, text);
            }
        }catch (Exception e){

        }
    }


    /**
     * Writes the text to the clipboard 200 ms later and reads it back to confirm. A mismatch or
     * exception is treated as missing clipboard permission and opens app settings after 1 s.
     * copyIng and TAG2 are reset in finally on every path.
     */
    private void copyText(String text) {
        if(copyIng){
            return;
        }
        copyIng = true;
        // A null text ends here and releases the guard at once.
        if(text == null){
            Log.e("##", "null");
            toastX("复制失败，没有内容可以复制");
            copyIng = false;
            return;
        }
        // Strips one leading and one trailing double quote, so the text "hi" with its surrounding
        // quotes becomes hi, while inner quotes stay.
        String finnal_str = text.replaceAll("^\"|\"$", "");
        Log.e("##", "null   "+text);
        EasyFloat.update(TAG2);
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    String newText =  finnal_str;
                    ClipData clipData = ClipData.newPlainText(null, newText);
                    clipboardManager.setPrimaryClip(clipData);
                    String clipboardText =  ClipBoardUtil.paste(mContext);
                    // Comparing the read-back text shows whether the write actually reached the
                    // clipboard.
                    if(clipboardText.equals(newText)){
                        EasyFloat.update2(TAG2);
                        toastX("复制成功");
                    }else{
                        EasyFloat.update2(TAG2);
                        toastX("请检查权限是否开启了始终允许读取和写入粘贴板");
                        handler2.postDelayed(() -> {
                            openAppSetting();
                        }, 1000);
                    }
                    copyIng = false;
                }catch (Exception e){
                    EasyFloat.update2(TAG2);
                    toastX("复制失败，请检查权限是否开启了始终允许读取和写入粘贴板");
                    handler2.postDelayed(() -> {
                        openAppSetting();
                    }, 1000);
                    e.printStackTrace();
                }finally {
                    EasyFloat.update2(TAG2);
                    copyIng = false;
                }
            }
        }, 200);
    }
    /**
     * Three-column vertical grid over alist with spacing of 10 and 10; this instance receives the
     * clicks.
     */
    private void initGridView() {
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(10, 10));
        this.adapter = new CustomAdapter(mContext, this.alist, this);
        recyclerView.setAdapter(this.adapter);
    }

    /**
     * alist2 may still be null when the panel is first built; showList later replaces the adapter.
     */
    private void initListView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        recyclerView2.setLayoutManager(linearLayoutManager);
        recyclerView2.setVisibility(View.VISIBLE);
        this.adapter2 = new CustomAdapter2(this.alist2,this);
        recyclerView2.setAdapter(adapter2);
    }

    private int lineCount = 0;
    /**
     * Picks one of three layouts. With no token, only the login layout shows, at 158 dp. With AI,
     * the grid always shows and the answer area shows only when it holds text; without AI, the
     * grid is hidden and the scroll area appears only once input exists. With a token, the height
     * is 158 dp when results or an answer exist; otherwise the result list hides and 122 dp is
     * used. lineCount resets so that showAi can grow the area again.
     */
    private void resetView() {
        lineCount = 0;
        if(this.Token == null || this.Token.equals("")){
            scrollView.setVisibility(View.VISIBLE);
            loginL.setVisibility(View.VISIBLE);
            gridL.setVisibility(View.GONE);
            aiL.setVisibility(View.GONE);
            recyclerView2.setVisibility(View.GONE);
            updateSrcoll(158);
        }else{
            loginL.setVisibility(View.GONE);
            if(this.enableAi){
                if(aiT.getText().toString().equals("")){
                    aiL.setVisibility(View.GONE);
                }else{
                    aiL.setVisibility(View.VISIBLE);
                }
                gridL.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
            }else{
                if(editText.getText().toString().equals("")){
                    scrollView.setVisibility(View.GONE);
                }else{
                    scrollView.setVisibility(View.VISIBLE);
                }
                gridL.setVisibility(View.GONE);
            }
            if(alist2!=null && !alist2.isEmpty()){
                updateSrcoll(158);
            }else{
                if(!aiT.getText().toString().equals("")){
                    updateSrcoll(158);
                }else{
                    recyclerView2.setVisibility(View.GONE);
                    updateSrcoll(122);
                }
            }
        }
    }
    /**
     * Needs non-empty input and no running request. The search runs only when no results are
     * cached, so picking another style reruns only the AI request; each request runs on its own
     * thread.
     */
    private void getData() {
        if(Loading){
            return;
        }
        if(editText.getText().toString().equals("")){
            return;
        }
        if(this.alist2 == null || this.alist2.isEmpty()){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getList();
                }
            }).start();
        }
        if(this.enableAi){
            aiL.setVisibility(View.VISIBLE);
            showAi( "正在思考中");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getAi();
                }
            }).start();
        }
    }
    /**
     * Runs on handler after getList. Code 0 replaces the results and adapter and grows the area;
     * -100 logs out and returns to the app. Any other code is reported as a search event, with a
     * toast for -1 and the VIP prompt for -10 or -11. A body that fails to parse or lacks a
     * numeric code ends in the catch with a generic toast.
     */
    private void showList(String json) {
        try{
            JSONObject jsonObject = JSON.parseObject(json);
            int code = jsonObject.getInteger("code");
            if (jsonObject != null && code == 0) {
                resetView();
                recyclerView2.setVisibility(View.VISIBLE);
                this.alist2 = jsonObject.getJSONArray("data");
                Log.e("###showList ", this.alist2.size()+" ");
                this.adapter2 = new CustomAdapter2(this.alist2,this);
                recyclerView2.setAdapter(adapter2);
                // scrollheight here is the value resetView just set, so an empty previous state
                // gives 122 + 50 = 172 dp and existing results give 158 + 50 = 208 dp.
                updateSrcoll(scrollheight+50);
            }else{
                if(code == -100){
                    this.Token = "";
                    this.resetView();
                    toastX("请重新登录");
                    ClipBoardUtil.backApp(mContext,"login", 0, "请重新登录");
                }else{
                    sendEvent( "search", code,jsonObject.getString("data"));
                    if(code == -1){
                        toastX("发生错误了");
                    }
                    if(code == -10 || code == -11){
                        ClipBoardUtil.backApp(mContext,"openvip", 0, "请升级会员");
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            toastX("出现点问题，请稍后再试吧");
        }

    }
    /**
     * Does nothing unless Loading is set, so text arriving after a cancel never overwrites the
     * cleared view. The update is posted because getAi calls this from its worker thread. The area
     * grows only when the line count rises, to lineCount*16+200 dp, e.g. 3 lines give 248.
     */
    private void showAi(String str) {
        if(!Loading){
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                aiL.setVisibility(View.VISIBLE);
                aiT.setText(str);
                int tmp  = aiT.getLineCount();
                if(tmp>lineCount){
                    lineCount = tmp;
                    Log.e("###lineCount ", lineCount+"");
                    updateSrcoll(lineCount*16+200);
                }
            }
        }, 20);
    }
    // 按给定高度(dp)调整滚动区域
    private void updateSrcoll(int cnt) {
        Log.e("#####  updateSrcoll ", cnt+" ");
        // Records the height at once but applies it 30 ms later on handler, converting dp to
        // pixels with a 12 dp top margin.
        scrollheight = cnt;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int)dip2px(mContext, cnt));
        layoutParams.topMargin = (int)dip2px(mContext, 12);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.setLayoutParams(layoutParams);
            }
        }, 30);
    }
    /**
     * Fixed 128 dp variant that is applied immediately, without the delay or the scrollheight
     * update.
     */
    private void noLogin() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int)this.dip2px(mContext, 128));
        layoutParams.topMargin = (int)this.dip2px(mContext, 12);
        scrollView.setLayoutParams(layoutParams);
    }

    /**
     * Sizes the result list at 68 dp per entry, e.g. 5 results give 340 dp.
     */
    private void updateList() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int)dip2px(mContext, (this.alist2.size()) * 68));
        recyclerView2.setLayoutParams(layoutParams);
    }
    /**
     * Adding 0.5 makes the later int cast round to the nearest pixel, e.g. 122 dp at density 2.75
     * is 335.5 + 0.5, which casts to 336.
     */
    public static float dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return dpValue * scale + 0.5f;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, two digits
     * per byte, or an empty string if the digest fails.
     */
    public String md5(String to_md5) {
        try {
            // 获取MD5摘要算法的MessageDigest对象
            MessageDigest md = MessageDigest.getInstance("MD5");

            // 使用指定的字节更新摘要
            byte[] digest = md.digest(to_md5.getBytes());

            // 将字节数组转化为16进制的字符串
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * Sends {code, type, msg} to the hosting page while keeping the callback alive. Then, 10 ms
     * later, it clears Loading and redraws the grid, so every reported event also ends the loading
     * state.
     */
    public void sendEvent(String event, int code, String msg) {
        if(Callback == null ){
            return;
        }
        JSONObject data = new JSONObject();
        data.put("code", code);
        data.put("type", event);
        data.put("msg", msg);
        detailData(Callback, true, data);
        if(adapter != null){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FloatKeyboard.Loading  = false;
                    adapter.notifyDataSetChanged();
                }
            }, 10);
        }
    }
    /**
     * Runs on a worker thread started by getData. It posts the URL-encoded input and gender as a
     * form with token, time, key and app headers, joins the response lines with newlines and hands
     * them to showList on handler. When the request fails before reading, result keeps its initial
     * empty literal and nothing is shown.
     */
    public void getList() {
        String token = this.Token;
        String context = this.editText.getText().toString();
        try {
            context = URLEncoder.encode(context, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        String params = "keyword="+ context + "&gender="+this.gender;
        Log.e("Requst", this.search_url);
        String result = "";
        HttpURLConnection conn = null;
        try {
            URL url = new URL(this.search_url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            try {
                // Seconds since the epoch; the key header is md5 of this string followed by salt,
                // and getAi builds the same pair.
                String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
                String key = md5(timestamp + this.salt);
                conn.setRequestProperty("token", token);
                conn.setRequestProperty("time", timestamp);
                conn.setRequestProperty("key", key);
                conn.setRequestProperty("app", "float");
                //添加参数
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                //设置可以输出
                conn.setDoOutput(true);
                OutputStream outputStream = conn.getOutputStream();
                outputStream.write(params.getBytes("UTF-8"));
                outputStream.close();

                // 获取服务器返回的响应内容
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder responseBody = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBody.append(line).append("\n");
                }
                reader.close();
                result = responseBody.toString();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("final", result);
        if (result != "") {
            JSONObject jsonobject = new JSONObject();
            String finalString = result;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showList(finalString);

                }
            }, 10);
        }
    }

    /**
     * Runs on a worker thread and builds a form from the input, the selected style's title,
     * gender, style_id and custom_id, then streams the reply into the answer view. It sets Loading
     * itself so the grid shows the busy state, and it uses a 5 s connect timeout and a 60 s read
     * timeout. At the end it reports status 200 as done and anything else with the partial
     * content, then clears Loading if no cancel did so.
     */
    public void getAi() {
        String content = "";
        HttpURLConnection conn = null;
        int status_code = 0;
        try {
            String token = this.Token;
            String context = this.editText.getText().toString();
            String style = this.alist.getJSONObject(index).getString("title");
            context = URLEncoder.encode(context, "UTF-8");
            style = URLEncoder.encode(style, "UTF-8");
            int style_id = this.alist.getJSONObject(index).getInteger("style_id");
            int custom_id = this.alist.getJSONObject(index).getInteger("custom_id");
            String params ="prompt="+ context+"&style="+style +"&gender="+this.gender+"&style_id="+style_id+"&custom_id="+custom_id;
            Log.i("params",params);
            System.out.println("Requst: " + this.ai_url);
            URL url = new URL(this.ai_url);
            // Loading must be set before showAi, which ignores text while the flag is false.
            Loading = true;
            showAi( "正在思考中...");
            // The style grid is redrawn on the handler's thread, not on this worker.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
            conn = (HttpURLConnection) url.openConnection();
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
            String key = md5(timestamp+this.salt);
            conn.setRequestProperty("token", token);
            conn.setRequestProperty("time", timestamp);
            conn.setRequestProperty("key", key);
            conn.setRequestProperty("app", "float");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            os.write(params.getBytes("UTF-8"));
            os.flush();
            os.close();

            // 获取服务器返回的状态码
            status_code = conn.getResponseCode();
            // 读取服务器返回的响应
            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            int ch;
            content = "";
            // Reading one character at a time shows the reply as it arrives; each pass rebuilds
            // the whole string and pushes it to showAi.
            while ((ch = reader.read()) != -1) {
                content = content + (char)ch;
                Log.i("content:",content);
                // A cleared Loading means the user cancelled, so the connection closes and no
                // event is sent.
                if(!Loading){
                    conn.disconnect();
                    return;
                }
                showAi( content);
            }
            Log.e("#####",content+"");
            reader.close();
            // Each matching hint rewrites the text as content plus that hint, and the posts run in
            // order, so when several match only the last one stays. For example, a reply
            // containing both the open-VIP and permanent-VIP markers ends with the upgrade hint.
            // The aiT click listener reacts to these hints.
            if(content.indexOf("充值次数包")>=0){
                showAi( content+"【点击充值恋爱导师次数包】");
            }
            if(content.indexOf("开通VIP")>=0){
                showAi( content+"【点击开通VIP会员】");
            }
            if(content.indexOf("永久VIP")>=0){
                showAi( content+"【点击升级VIP会员】");
            }
            System.out.println("Response Code: " + status_code);
            System.out.println("Response Text: " + content);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("22","sss");
            showAi( "网络异常，请稍后再试");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // status_code stays 0 when the request fails before a response code is read, so that
        // failure is reported as code 0 with the text read so far.
        if(status_code!=200){
            sendEvent("ai", status_code, content);
        }
        if(status_code==200){
            sendEvent("ai", 0, "done");
        }
        // 仍处于加载状态时复位并刷新风格列表
        if(Loading)
        {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Loading = false;
                    adapter.notifyDataSetChanged();
                }
            }, 10);
        }
    }
    /**
     * Logs and drops the data when no callback is set. keep chooses invokeAndKeepAlive, which
     * leaves the callback usable for further events, over a single invoke.
     */
    public static void detailData(JSCallback callback, boolean keep, JSONObject sendData){
        if (callback == null){
            Log.e("#####", "error: callback is null ");
            return;
        }
        Log.e("#####",sendData.toJSONString()+" ");
        if(keep){
            callback.invokeAndKeepAlive(sendData);
        }else{
            callback.invoke(sendData);
        }
    }
    /**
     * Needs a token and no running request. Loading blocks repeats while the clipboard is read and
     * then cleared 200 ms later, and any failure resets Loading and opens app settings. Another
     * 200 ms on, empty text gives a toast; otherwise the text is placed in the input and getData
     * runs.
     */
    public void readPaste(int type) {
        if(Loading){
            toastX("请稍后..");
            return;
        }
        String token = this.Token;
        if(token == null || token.equals("")){
            toLogin();
            return;
        }
        EasyFloat.update(TAG2);
        Loading = true;
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The one-element array lets the inner runnable read a value assigned inside this
                // one.
                final String[] finnal_str = {""};
                try{
                    finnal_str[0] = ClipBoardUtil.paste(mContext);
                } catch (Exception e){
                    e.printStackTrace();
                    Loading = false;
                    EasyFloat.update2(TAG2);
                    toastX("读取粘贴版失败，检查是否始终允许读取粘贴板权限！");
                    openAppSetting();
                    return;
                };
                try{
                    // A failed clear aborts the paste even though the text was already read.
                    ClipBoardUtil.clear(mContext);
                } catch (Exception e){
                    e.printStackTrace();
                    Loading = false;
                    EasyFloat.update2(TAG2);
                    toastX("写入粘贴版失败，检查是否始终允许读取粘贴板权限！");
                    openAppSetting();
                    return;
                };
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EasyFloat.update2(TAG2);
                        // Loading is cleared before getData because getData returns early while it
                        // is set.
                        Loading = false;
                        if(finnal_str[0].equals("")){
                            toastX("请先复制Ta说的话，再点击粘贴");
                            return;
                        }
                        // Type 2 also swaps the placeholder row for the text row, while type 1
                        // drops the cached results so that getData searches again.
                        if(type==2){
                            editL.setVisibility(View.GONE);
                            editL2.setVisibility(View.VISIBLE);
                            editText.setText(finnal_str[0]);
                            getData();
                        }else{
                            alist2 = new JSONArray();
                            editText.setText(finnal_str[0]);
                            getData();
                        }
                    }
                }, 200);
            }
        }, 200);
    }

    /**
     * True when any enabled input method belongs to this app's package.
     */
    public boolean isOpenKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> list = inputManager.getEnabledInputMethodList();
        String kbName = mContext.getPackageName();
        for (InputMethodInfo inputMethodInfo : list) {
            if (inputMethodInfo.getPackageName().equals(kbName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A false result and an exception from the clear both end with the same toast and the app
     * settings screen.
     */
    public void clearPaste(){
        try{
            boolean clear = ClipBoardUtil.clear(mContext);
            if(!clear){
                toastX("写入粘贴版失败，检查权限是否始终允许写入粘贴板！");
                openAppSetting();
            }
        } catch (Exception e){
            toastX("写入粘贴版失败，检查权限是否始终允许写入粘贴板！");
            openAppSetting();
            e.printStackTrace();
        };
    }

    /**
     * Opens the system input method settings.
     */
    public void openKeyboardSetting(){
        Intent intent = new Intent();
        intent.setAction("android.settings.INPUT_METHOD_SETTINGS"); // 打开输入法设置界面
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 添加新的任务栈标志
        mContext.startActivity(intent);
    }


    /**
     * Opens this package's app details screen; the clipboard failure paths here send the user to
     * it.
     */
    public void openAppSetting(){
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri packageURI = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(packageURI);
        mContext.startActivity(intent);
    }

    /**
     * Dismisses both windows and resets index and Loading; dropping instance makes the next
     * getInstance build a fresh one and store its context.
     */
    public void close(){
        EasyFloat.dismiss(TAG2);
        EasyFloat.dismiss(TAG);
        this.index = 0;
        this.Loading = false;
        this.instance = null;
    }
    /**
     * On an input method change it refreshes the icon window, stops switchInput's polling and
     * resets its counter.
     */
    public class InputMethodChangeReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取输入法变化的事件类型
            String action = intent.getAction();
            Log.e("action", action);
            // 输入法已切换到其他输入法
            if (action.equals("android.intent.action.INPUT_METHOD_CHANGED")){
                EasyFloat.update2(TAG);
                task_handler.removeCallbacks(runnable);
                run_num = 0;
            }
        }
    }

}
