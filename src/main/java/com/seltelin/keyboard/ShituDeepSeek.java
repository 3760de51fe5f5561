/*
 * Sends the stored prompt to a chat endpoint and streams the reply back line by line through a
 * callback. getInstance keeps one shared object whose context, view and prompt come from the first
 * call; setDeepPrompt replaces the prompt, and later non-null data replaces the token, salt and
 * domain. get creates a Handler on the calling thread and starts a worker thread that signs and
 * sends a form POST, passes each response line to the callback as it arrives, and finally messages
 * the Handler with the status so failures reach the callback as text.
 */
package com.seltelin.keyboard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class ShituDeepSeek {
    private static Context context;
    private static JSONObject mdata;

    private static View mainView;
    private static ShituDeepSeek instance;
    private loadAiCallback maiCallback;
    private Boolean isLoading = false;
    private Handler handler;
    private String content = "";
    /**
     * This field is static, so setDeepPrompt and the first getInstance call write the single value
     * that every request reads.
     */
    private static String deep_prompt = "";

    /**
     * loadText receives each streamed reply line on the worker thread, and the failure text on the
     * Handler's thread.
     */
    public interface loadAiCallback {
        public void loadText(String v);
        public void clearText();
    }

    private ShituDeepSeek() {

    }

    public void setDeepPrompt(String prompt){
        deep_prompt = prompt;
    }

    /**
     * Context, view and prompt are stored only on the first call; on later calls a non-null skdata
     * replaces the data.
     */
    public static ShituDeepSeek getInstance(Context v, JSONObject skdata, View view, String prompt) {
        if(instance == null){
            context = v;
            mdata = skdata;
            mainView = view;
            deep_prompt = prompt;

            instance = new ShituDeepSeek();
        }
        if(skdata != null){
            mdata = skdata;
        }
        return instance;
    }

    public void setLoadAiCallback(loadAiCallback callback){
        this.maiCallback = callback;
    }

    /**
     * Needs a thread with a Looper, because new Handler() binds to it. The callback must be set
     * beforehand, since reply lines are passed to it without a null check; with none set, the
     * request ends as status 0 and no text is shown.
     */
    public void get() {
        this.content = "";
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                isLoading = false;
                // 519 is grouped with 200 and skips the status switch.
                // Each message carries its own request's status in arg1.
                if(msg.arg1 != 200 && msg.arg1 != 519){
                    switch (msg.arg1){
                        case 510:


                            break;
                        case 511:


                            break;
                        case 512:


                            break;
                        default:
                            break;
                    }
                    // The caller gets the failure as the reply's text.
                    if(maiCallback != null){
                        maiCallback.loadText("网络异常，请稍后再试");
                    }
                }
            }
        };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This local holds one request's status, so concurrent calls keep separate values;
                // 0 means no status was received.
                int code = 0;
                String token = mdata.getString("token");
                String salt = mdata.getString("salt");
                String ai_domain = mdata.getString("ai_domain");

                String url = ai_domain == null ? "https://api.example/Api/TalkAi/chat_for_shitu" : ai_domain + "/Api/TalkAi/chat_for_shitu";
                HttpURLConnection myURLConnection = null;
                try {
                    // 提示词按表单格式进行 URL 编码
                    String postData = "role_code=jietufenxi_deep&prompt=" + URLEncoder.encode(String.valueOf(deep_prompt), "UTF-8");
                    URL myURL = new URL(url);
                    myURLConnection = (HttpURLConnection) myURL.openConnection();
                    String time = String.valueOf(System.currentTimeMillis() / 1000);
                    String str_key = time + salt;
                    // Signed the same way as the balance request: the MD5 hex of the seconds since
                    // the epoch followed by the salt.
                    String key = md5(str_key);
                    myURLConnection.setRequestProperty("token", token);
                    myURLConnection.setRequestProperty("time", time);
                    myURLConnection.setRequestProperty("key", key);
                    myURLConnection.setRequestProperty("app", "keyboard");
                    myURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    myURLConnection.setRequestMethod("POST");
                    myURLConnection.setConnectTimeout(12000);  // 设置连接超时时间
                    // The read timeout bounds each wait for the next piece of the streamed reply,
                    // not the whole reply.
                    myURLConnection.setReadTimeout(180000);     // 设置读取超时时间
                    myURLConnection.setDoOutput(true);         // 允许写入请求体

                    // 写入请求体
                    OutputStream os = myURLConnection.getOutputStream();
                    os.write(postData.getBytes("UTF-8"));
                    os.flush();
                    os.close();

                    // 获取响应码
                    int responseCode = myURLConnection.getResponseCode();
                    code = responseCode;
                    // 判断是否请求成功
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        // The finally block below tells the handler.
                        return;
                    }
                    // The body is read as UTF-8 line by line, and each line goes to the callback
                    // on this worker thread as soon as it arrives, without its line terminator.
                    BufferedReader in = new BufferedReader(new InputStreamReader((myURLConnection.getInputStream()),StandardCharsets.UTF_8));
                    String line;
                    while ((line = in.readLine()) != null) {
                        maiCallback.loadText(line);
                    }
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure after the status arrived, such as a read timeout, fails the request too.
                    code = 0;
                } finally {
                    Message msg = Message.obtain();
                    // The status travels in arg1, so the handler reads no shared state. A 200
                    // whose stream ended normally sends nothing further to the callback.
                    msg.arg1 = code;
                    handler.sendMessage(msg);
                    if (myURLConnection != null) {
                        myURLConnection.disconnect();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Returns the MD5 digest of the string's bytes, in the platform default charset, as 32
     * lowercase hex chars, or "" if hashing throws.
     */
    public static String md5(String input) {
        try {
            // 创建 MessageDigest 实例，指定使用 MD5 算法
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 将输入字符串转换为字节数组并计算 MD5 摘要
            byte[] digest = md.digest(input.getBytes());

            // 创建 StringBuilder 对象用于存储摘要的十六进制字符串
            StringBuilder sb = new StringBuilder();
            // 遍历摘要字节数组，将每个字节转换为两位的十六进制字符串
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }

            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
