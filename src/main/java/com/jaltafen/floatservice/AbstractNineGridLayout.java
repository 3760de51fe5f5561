/*
 * Lays out style buttons three per row. On a tap it posts the stored text and the tapped style to
 * the configured AI URL on a background thread, and delivers the reply through loadAiCallback on
 * the main thread. Callers set mdata, the text (setNeedAiText) and the callback before a tap is
 * useful; without text, a toast in the parent view shows instead. The loading flag is read and
 * written only on the main thread, so only one request runs at a time.
 */
package com.jaltafen.floatservice;

import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

/**
 * One page of the keyboard's styles, three by three. A style tap asks ai_url for a reply to the
 * copied text in that style and hands it to the callback on the main thread.
 */
public class AbstractNineGridLayout extends LinearLayout {

    /**
     * Receives a reply. clearText is always called just before loadText, so an implementation can
     * replace text rather than append.
     */
    public interface loadAiCallback {
        void loadText(String text);

        void clearText();
    }

    /** The settings JSON the host app stores: token, salt, ai_url, gender. */
    public JSONObject mdata;

    /**
     * The parent keyboard view; askAi looks up its customToast here.
     */
    private final View mainView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private loadAiCallback callback;
    private String needAiText = "";
    /**
     * True from a tap until the reply or the failure is handled back on the main thread. Taps in
     * between are dropped, not queued.
     */
    private boolean loading = false;

    public AbstractNineGridLayout(View mainView) {
        super(mainView.getContext());
        this.mainView = mainView;
        setOrientation(VERTICAL);
    }

    /**
     * Rebuilds all rows, and items 0, 3, 6 and so on start a new row. With 7 items the rows hold
     * 3, 3 and 1 cells, and weightSum 3 keeps the lone cell a third wide. Each row has height
     * weight 1, so rows share the height equally. Items must be JSONObjects; a missing emoji or
     * title shows as "null" in the text.
     */
    public void setItemList(List items) {
        removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(getContext());
                row.setWeightSum(3);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            }
            JSONObject style = (JSONObject) items.get(i);
            TextView cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            cell.setText(style.getString("emoji") + style.getString("title"));
            // The title, not the emoji, is sent as the style.
            cell.setOnClickListener(v -> askAi(style.getString("title")));
            row.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void setNeedAiText(String needAiText) {
        this.needAiText = needAiText;
    }

    public void setLoadAiCallback(loadAiCallback callback) {
        this.callback = callback;
    }

    private void askAi(String style) {
        // With no text nothing is sent: the toast shows for 2000 ms, then hides.
        if (needAiText == null || needAiText.isEmpty()) {
            TextView toast = mainView.findViewById(R.id.customToast);
            toast.setText("请先复制Ta说的话，再选择风格");
            toast.setVisibility(View.VISIBLE);
            mainHandler.postDelayed(() -> toast.setVisibility(View.GONE), 2000);
            return;
        }
        if (loading) {
            return;
        }
        loading = true;
        // Copied into a local so that a later setNeedAiText cannot change the request already
        // under way.
        String prompt = needAiText;
        new Thread(() -> {
            String reply = null;
            HttpURLConnection connection = null;
            try {
                // time is seconds since the epoch, and the key header is md5(time + salt), so the
                // receiver can check both with the shared salt.
                String time = String.valueOf(System.currentTimeMillis() / 1000);
                String params = "prompt=" + URLEncoder.encode(prompt, "UTF-8")
                        + "&style=" + URLEncoder.encode(style, "UTF-8")
                        + "&gender=" + mdata.getIntValue("gender");
                connection = (HttpURLConnection) new URL(mdata.getString("ai_url")).openConnection();
                connection.setRequestProperty("token", mdata.getString("token"));
                connection.setRequestProperty("time", time);
                connection.setRequestProperty("key", md5(time + mdata.getString("salt")));
                connection.setRequestProperty("app", "keyboard");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                connection.setRequestMethod("POST");
                // Uses a 5 s connect timeout and a 60 s read timeout; when either expires, the
                // exception path leaves reply null.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(60000);
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(params.getBytes(StandardCharsets.UTF_8));
                os.close();
                StringBuilder sb = new StringBuilder();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                int ch;
                // Reads the body one char at a time until end of stream. The whole text becomes
                // the reply, unparsed.
                while ((ch = in.read()) != -1) {
                    sb.append((char) ch);
                }
                in.close();
                reply = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            String finalReply = reply;
            // The flag is cleared even when reply is null; the callback only ever sees successful
            // replies.
            mainHandler.post(() -> {
                loading = false;
                if (finalReply != null && callback != null) {
                    callback.clearText();
                    callback.loadText(finalReply);
                }
            });
        }).start();
    }

    /** Lowercase hex MD5, the same digest as Main.md5. */
    public static String md5(String input) {
        // Each digest byte becomes two hex digits, negative bytes included (byte -1 formats as
        // "ff"), so the result is 32 characters; a failure returns "" instead.
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(input.getBytes())) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
