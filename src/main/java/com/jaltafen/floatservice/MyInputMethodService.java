/*
 * Runs a soft keyboard whose settings come from a JSON string stored in the "data" preferences,
 * with an empty fallback. A category list picks a type id. A paged phrase list is fetched for that
 * id by POST on a background thread and handed back through a Handler. Tapping a phrase replaces
 * the field's text. A ViewPager of style grids built by MyAdapter inserts or clears text through
 * the current InputConnection. The remaining public methods take a View and act as key handlers:
 * each dims the key briefly, then edits text, switches panels, reads the clipboard or hands a
 * request to ClipBoardUtil.backApp. The fields conIndex, conDatas, mtype_id and isLoading are
 * shared between the list listeners and the fetch.
 */
package com.jaltafen.floatservice;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyInputMethodService extends InputMethodService {

    /**
     * Set at the end of onCreateInputView. onStartInputView uses it to rebuild the styles, and
     * copyClick uses it to reach the toast view.
     */
    public View mainView;

    /**
     * defaultView and hiView are the two panels that hiClick and hiBackClick swap, leaving one
     * visible and the other gone.
     */
    private ConstraintLayout defaultView;

    private ConstraintLayout hiView;

    private ConAdapter conAdapter;


    /**
     * Holds the settings "time" the styles were last rebuilt for. It starts at 0 and is only
     * updated in onStartInputView.
     */
    private int init_time = 0;

    private MyAdapter myAdapter;
    private JSONObject initData;

    /**
     * The application context is stored statically and passed to every ClipBoardUtil.backApp call.
     */
    public  static Context mContext ;

    private ListView categoryListView;
    private ListView conListView;
    /**
     * Page number sent to the server. Page 1 replaces the list, and higher pages append to it.
     * Refreshes and category changes reset it to 1, and loadMoreData increments it.
     */
    private  int conIndex = 1;
    private JSONArray conDatas = new JSONArray();
    /**
     * Keeps refresh, scroll-to-end and refreshClick from starting a second fetch. The Handler in
     * loadPrologue clears it after every fetch, whether it succeeded or failed.
     */
    private Boolean isLoading = false;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Category id sent with every fetch. It is 0 when there are no categories.
     */
    private int mtype_id;
    /** What the keyboard shows until the host app has stored its settings: no categories, no styles. */
    private static final String NO_SETTINGS = "{\"prologue_cate\":[],\"styles\":[]}";


    /**
     * Rereads the settings on every input start, so the fetch picks up a changed token, salt or
     * URL. The style pages are rebuilt only when the stored "time" changes. For example, with time
     * 5 stored and init_time 0, initStyle runs and init_time becomes 5, and later starts with 5
     * skip the rebuild.
     */
    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        Log.e("onStartInputView","onStartInputView");
        SharedPreferences preferences=getSharedPreferences("data", Context.MODE_PRIVATE);
        String value=preferences.getString("value",NO_SETTINGS);
        initData = JSONObject.parseObject(value);
        // myAdapter is non-null only once onCreateInputView has run initStyle, which guarantees
        // the mainView field is set.
        if(myAdapter != null){
            if(initData.getIntValue("time") != init_time){
                initStyle(mainView);
                init_time = initData.getIntValue("time");
            }
        }
    }

    @Override
    public View onCreateInputView() {
        mContext = getApplicationContext();
        SharedPreferences preferences=getSharedPreferences("data", Context.MODE_PRIVATE);
        String value=preferences.getString("value",NO_SETTINGS);
        initData = JSONObject.parseObject(value);



        View mainView = getLayoutInflater().inflate(R.layout.keyboard_global, null);
        defaultView = mainView.findViewById(R.id.defaultView);
        hiView = mainView.findViewById(R.id.hiView);
        categoryListView = mainView.findViewById(R.id.categoryListView);
        conListView = mainView.findViewById(R.id.conListView);

        // 初始化下拉刷新布局
        SwipeRefreshLayout refreshLayout = mainView.findViewById(R.id.refresh_listView);
        this.refreshLayout = refreshLayout;
        refreshLayout.setColorSchemeColors(Color.BLACK);
        refreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull is ignored while a fetch is running. Otherwise it reloads page 1 of the
                // current category.
                if(!isLoading){
                    isLoading = true;
                    conIndex = 1;
                    loadPrologue(mtype_id);
                }
            }
        });

        //监听滚动
        conListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Loads the next page only when the list settles with its last row visible.
                    if (conListView.getLastVisiblePosition() == (conListView.getCount() - 1)) {
                        //判断是否正在加载
                        if(!isLoading){
                            isLoading = true;
                            loadMoreData();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // 设置类别数据
        JSONArray categoryListArray = initData.getJSONArray("prologue_cate");
        CategoryAdapter categoryListAdapter = new CategoryAdapter(mainView.getContext(), R.layout.category_list_item,  categoryListArray);
        categoryListView.setAdapter(categoryListAdapter);
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the tapped row as selected and redraws the list so the highlight moves.
                categoryListAdapter.setCurrentItem(position);
                categoryListAdapter.setClick(true);
                categoryListAdapter.notifyDataSetChanged();
                JSONObject item = (JSONObject) categoryListArray.get(position);
                mtype_id = item.getIntValue("type_id");
                conIndex = 1;
                // Unlike the refresh paths, a category change starts a fetch even while one is
                // running.
                loadPrologue(mtype_id);
            }
        });

        conAdapter = new ConAdapter(mainView.getContext(),R.layout.content_list_item, conDatas);
        conListView.setAdapter(conAdapter);

        conListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject item = (JSONObject) conDatas.get(position);
                    InputConnection ic = getCurrentInputConnection();
                    if(ic==null){
                        return;
                    }

                    // Replaces everything in the field with the phrase. l is the length of the
                    // text before the cursor, and deleteSurroundingText(l, l) removes those l
                    // characters plus up to l after the cursor. For example, "abc|de" gives l = 3,
                    // which removes "abc" and "de" before the phrase is committed.
                    CharSequence cs =ic.getTextBeforeCursor(Integer.MAX_VALUE, 0);
                    if (cs == null) {
                        return;
                    }
                    int l = cs.length();
                    ic.deleteSurroundingText (l,l);
                    ic.commitText(item.getString("content"), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Defaults to the first category's type_id, or 0 when the list is empty.
        mtype_id = categoryListArray.isEmpty() ? 0 : ((JSONObject) categoryListArray.get(0)).getIntValue("type_id");

        // 延迟加载数据
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadPrologue(mtype_id);
            }
        }, 1000);

        //初始化各项按键
        ImageButton backImg = mainView.findViewById(R.id.back);

        // 设置长按删除功能
        backImg.setOnTouchListener(new View.OnTouchListener() {
            private Handler mHandler;
            private boolean mIsLongClick = false;
            private boolean mIsDeleting = false;
            private View v1 = null;
            // First fires 200 ms after the press. Each run marks the press as long, deletes one
            // character and reschedules itself every 100 ms while mIsDeleting stays true. Holding
            // for 450 ms deletes at 200, 300 and 400 ms, which is three characters.
            private Runnable mLongClickRunnable = new Runnable() {
                @Override
                public void run() {
                    mIsLongClick = true;
                    if (mIsDeleting) {
                        // 连续删除字符
                        deleteCharacter(v1);
                        // 间隔 100 毫秒，继续删除
                        mHandler.postDelayed(this, 100);
                    } else {
                        // 停止删除
                        mHandler.removeCallbacks(mLongClickRunnable);
                    }
                }
            };
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v1 = v;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 长按开始
                        mHandler = new Handler();
                        // 延迟 200 毫秒
                        mHandler.postDelayed(mLongClickRunnable, 200);
                        mIsDeleting = true;
                        v.setAlpha(0.5F);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                v.setAlpha(1F);
                            }
                        }, 100);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // 长按结束
                        mHandler.removeCallbacks(mLongClickRunnable);
                        // A release before the 200 ms runnable fired counts as a tap and deletes
                        // exactly one character. A long press adds no extra deletion on release.
                        if (!mIsLongClick) {
                            // 单击删除一个字符
                            deleteCharacter(v1);
                        }
                        mIsLongClick = false;
                        mIsDeleting = false;
                        return true;
                    // A cancelled gesture stops the repeat and deletes nothing more.
                    case MotionEvent.ACTION_CANCEL:
                        // 手势被取消，停止删除
                        mHandler.removeCallbacks(mLongClickRunnable);
                        mIsLongClick = false;
                        mIsDeleting = false;
                        return true;
                    default:
                        break;
                }
                // Other actions, such as moves, are not consumed.
                return false;
            }

            private void deleteCharacter(View v) {
                backClick(v);
            }
        });

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.getCurrentInputMethodSubtype();
        // This button shows the clipboard text that copyClick picked up.
        copyTextBtn = mainView.findViewById(R.id.copyText);
        this.mainView = mainView;

        // Builds the style pages before the view is returned, from the initData read above.
        initStyle(mainView);

        return mainView;
    }

    /**
     * Each call builds a new MyAdapter from initData and replaces the pager's adapter, which drops
     * the old pages. Text from a style grid is inserted at the cursor, and a clear request wipes
     * the field through flushText.
     */
    public  void  initStyle(View mainView) {
        // 设置适配器，将适配器和ViewPager绑定
        myAdapter = new MyAdapter(this.initData,mainView.getContext(),mainView);
        ViewPager viewPager = mainView.findViewById(R.id.viewPage);
        viewPager.setAdapter(myAdapter);
        myAdapter.setLoadAiCallback(new MyAdapter.loadAiCallback(){
                                    @Override
                                    public void loadText(String text) {
                                        try {
                                            InputConnection ic = getCurrentInputConnection();
                                            // Any pending composing text is finished first, so
                                            // only the new text is composed. The second
                                            // finishComposingText then leaves the new text as
                                            // ordinary committed text.
                                            ic.finishComposingText();
                                            ic.setComposingText(text, text.length());
                                            ic.finishComposingText();
                                        } catch (Exception e) {

                                        }
                                    }

                                    @Override
                                    public void clearText() {
                                        try {
                                            flushText();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
    }

    /**
     * Advances the page before fetching, so the result is appended to conDatas.
     */
    public void loadMoreData() {
        conIndex++;
        loadPrologue(mtype_id);
    }

    public void loadPrologue(int type_id){

        // The Handler is bound to the calling thread's looper, so list updates and the isLoading
        // reset run there rather than on the worker thread.
        Handler handler = new Handler(){

            @Override
            public void handleMessage(@NonNull Message msg) {
                if(conAdapter!=null){
                    // Reloads the adapter from whatever list conDatas refers to now, because a
                    // page-1 result swaps in a new array.
                    conAdapter.clear();
                    conAdapter.addAll(conDatas);
                    conAdapter.notifyDataSetChanged();
                }
                isLoading = false;
                // Stops the pull-to-refresh spinner whichever path started the fetch.
                refreshLayout.setRefreshing(false);
            }

        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                BufferedReader reader = null;
                try {
                    // The token, salt and endpoint come from the settings JSON as last parsed.
                    String token = initData.getString("token");
                    String key = "";
                    String time =  String.valueOf(System.currentTimeMillis() / 1000);
                    String salt = initData.getString("salt");
                    String prologue_url = initData.getString("prologue_url");

                    // The form body sends the page and category, for example "page=2&type_id=7".
                    String content = "page="+conIndex+"&type_id=" + type_id;
                    URL url = new URL(prologue_url);

                    connection = (HttpURLConnection) url.openConnection();

                    // The "key" header is AbstractNineGridLayout.md5 of the seconds-since-epoch
                    // string followed by the salt. It is sent with the same "time" value so both
                    // use one timestamp.
                    key = AbstractNineGridLayout.md5(time + salt);

                    connection.setRequestProperty("token", token);
                    connection.setRequestProperty("time", time);
                    connection.setRequestProperty("key", key);
                    connection.setRequestProperty("app", "keyboard");
                    connection.setRequestMethod("POST");
                    // Connecting may take up to 5 seconds and reading up to 60 seconds. A timeout
                    // throws, is caught below, and leaves the list as it was.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(60000);
                    connection.setDoOutput(true);
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(content.getBytes("UTF-8"));
                    outputStream.flush();
                    outputStream.close();
                    connection.getResponseCode();

                    // On an HTTP error status getInputStream throws, so the catch skips the
                    // parsing and conDatas is not changed.
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String ss;
                    StringBuilder sb = new StringBuilder();
                    while ((ss = reader.readLine()) != null) {
                        sb.append(ss);
                    }

                    // The response must be a JSON object with a "data" array. A missing array
                    // makes the size call throw, and the catch handles it.
                    JSONObject data = JSON.parseObject(sb.toString());
                    JSONArray dataArray = data.getJSONArray("data");
                    // 添加数据
                    if(dataArray.size() > 0){
                        if(conIndex == 1){
                            conDatas= dataArray;
                        }else{
                            conDatas.addAll(dataArray);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // The message is sent from finally, so the Handler always runs and always
                    // clears isLoading.
                    Message message = Message.obtain();
                    handler.sendMessage(message);
                }
            }
        }).start();
    }


    /**
     * The candidates view is a plain TextView with fixed text.
     */
    @Override
    public View onCreateCandidatesView() {
        TextView textView = new TextView(getBaseContext());
        textView.setText("fdsfdsf");
        return textView;
    }

    /**
     * Dims the key for 100 ms, then hands "style" to ClipBoardUtil.backApp.
     */
    public void logoClick(View v) {
        v.setAlpha(0.5F);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setAlpha(1F);
            }
        }, 100);
        ClipBoardUtil.backApp(mContext,"style",0,"");
    }

    /**
     * Opens the system input method picker so the user can switch keyboards.
     */
    public void qieClick(View v) {
        v.setAlpha(0.5F);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setAlpha(1F);
            }
        }, 100);
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showInputMethodPicker();
    }

    /**
     * Replaces the default panel with hiView. hiBackClick reverses this.
     */
    public void hiClick(View v){
        v.setAlpha(0.5F);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setAlpha(1F);
            }
        }, 100);
        defaultView.setVisibility(View.GONE);
        hiView.setVisibility(View.VISIBLE);
    }

    /**
     * Passes the first clipboard item's text, or "" when the clipboard is empty or not text, to
     * ClipBoardUtil.backApp under "float_search".
     */
    public void memuClick(View v){
        v.setAlpha(0.5F);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setAlpha(1F);
            }
        }, 50);
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = cmb.getPrimaryClip();
        String content = "";
        if (clipData != null && clipData.getItemCount() > 0) {
            ClipData.Item item = clipData.getItemAt(0);
            CharSequence text = item.getText();
            content = text == null ? "" : text.toString();
        }

        ClipBoardUtil.backApp(mContext,"float_search",0,content);
    }

    /**
     * Dims the key for 50 ms, then hands "sort" to ClipBoardUtil.backApp.
     */
    public void setClick(View v){
        v.setAlpha(0.5F);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setAlpha(1F);
            }
        }, 50);
        ClipBoardUtil.backApp(mContext,"sort",0,"");
    }

    private Button copyTextBtn;

    /**
     * Non-empty clipboard text is shown on the copy button and set as the text every style page
     * works on. Empty or non-text clips show an in-keyboard notice for 2 seconds alongside a
     * system toast. When there is no clip at all, nothing happens.
     */
    public void copyClick(View v){
        v.setAlpha(0.5F);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setAlpha(1F);
            }
        }, 100);
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = cmb.getPrimaryClip();
        if (clipData != null && clipData.getItemCount() > 0) {
            ClipData.Item item = clipData.getItemAt(0);
            CharSequence text = item.getText();
            if(!TextUtils.isEmpty(text)){
                copyTextBtn.setText(text.toString());
                myAdapter.setNeedAiText(text.toString());
            }else{
                TextView tx = mainView.findViewById(R.id.customToast);
                tx.setVisibility(View.VISIBLE);
                tx.setText("粘贴板没有数据哦，请先复制Ta说的话");
                Toast.makeText(mainView.getContext(), "粘贴板没有数据哦，请先复制Ta说的话", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tx.setVisibility(View.GONE);
                    }
                }, 2000);
            }
        }
    }

    /**
     * With nothing selected, deletes one character before the cursor. With a selection, committing
     * "" replaces the selected text with nothing.
     */
    public void backClick(View v){
        v.setAlpha(0.5F);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setAlpha(1F);
            }
        }, 100);
        InputConnection ic = getCurrentInputConnection();
        CharSequence cs =ic.getSelectedText(0);
        if(cs==null){
            ic.deleteSurroundingText (1,0);
        }else{
            ic.commitText("", 1);
        }
    }
    /**
     * Does the same as pull-to-refresh: page 1 of the current category, unless a fetch is already
     * running.
     */
    public void refreshClick(View v){
        v.setAlpha(0.5F);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setAlpha(1F);
            }
        }, 100);
        if(!isLoading){
            isLoading = true;
            conIndex = 1;
            loadPrologue(mtype_id);
        }

    }

    /**
     * Clears the field, and any exception from flushText is ignored.
     */
    public void clearClick(View v) {
        v.setAlpha(0.5F);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setAlpha(1F);
            }
        }, 100);
        try {
            flushText();
        }catch (Exception e){

        }
    }

    /**
     * First selects up to the first 1000 characters and replaces them with a single space as
     * composing text, then finishes composing. It then deletes all text before the cursor and
     * everything after it, using the measured length for the before part, or 0 when the editor
     * returns null.
     */
    public void  flushText() throws Exception{
        InputConnection ic = getCurrentInputConnection();
        ic.setSelection(0,1000);
        ic.finishComposingText();
        ic.setComposingText(" ", 0);
        ic.finishComposingText();
        CharSequence cs =ic.getTextBeforeCursor(Integer.MAX_VALUE, 0);
        if(cs!=null){
            int l = cs.length();
            ic.deleteSurroundingText (l,Integer.MAX_VALUE);
        }else{
            ic.deleteSurroundingText (0,Integer.MAX_VALUE);
        }
    }

    /**
     * Asks the editor to perform IME_ACTION_SEND, whatever action the editor itself declared. Only
     * actionId reaches the editor; the label set here is not sent.
     */
    public void sendClick(View v){
        v.setAlpha(0.5F);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setAlpha(1F);
            }
        }, 100);
        InputConnection ic = getCurrentInputConnection();
        EditorInfo editorInfo = new EditorInfo();
        editorInfo.actionId = EditorInfo.IME_ACTION_SEND;
        editorInfo.actionLabel = "发送";
        ic.performEditorAction(editorInfo.actionId);
    }

    /**
     * Shows the default panel again and hides hiView.
     */
    public  void hiBackClick(View v){
        v.setAlpha(0.5F);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setAlpha(1F);
            }
        }, 100);
        defaultView.setVisibility(View.VISIBLE);
        hiView.setVisibility(View.GONE);
    }

}
