/*
 * Fetches a remaining-uses count from a server and shows or hides two views based on the result.
 * getInstance keeps one shared object whose context and views come from the first call, while
 * later non-null data replaces the source of the token, salt and domain. get clears the response
 * text, creates a Handler on the calling thread, then starts a worker thread that signs and sends
 * a POST, reads the body into the shared content field and ends by messaging that Handler. The
 * Handler checks the shared status and the parsed JSON, then posts text and visibility changes to
 * both views.
 */
package com.seltelin.keyboard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class ShituBalance {
    private static Context context;
    private static JSONObject mdata;
    private static ShituBalance instance;
    private static TextView balanceView;
    private static View adView;
    private Boolean isLoading = false;
    private Handler handler;
    private String content = "";
    private int httpCode = 200;


    private ShituBalance() {

    }

    /**
     * Only the first call stores the context and both views, so views passed on later calls are
     * ignored. On later calls a null skdata keeps the previous data, and any other value replaces
     * it.
     */
    public static ShituBalance getInstance(Context v, JSONObject skdata, TextView balance, View shituAd) {
        if(instance == null){
            context = v;
            mdata = skdata;
            balanceView = balance;
            adView = shituAd;
            instance = new ShituBalance();
        }
        if(skdata != null){
            mdata = skdata;
        }
        return instance;
    }

    /**
     * Must be called on a thread with a Looper, such as the main thread, because new Handler()
     * binds to the calling thread's Looper. content is cleared before the worker starts, so the
     * body read below builds on an empty string.
     */
    public void get() {
        this.content = "";
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                isLoading = false;
                // httpCode stays 0 when the request failed before a status came back, so any
                // non-200 value, including that 0, hides both views.
                if(httpCode != 200){
                    balanceView.post(new Runnable() {
                        @Override
                        public void run() {
                            balanceView.setVisibility(View.GONE);
                        }
                    });
                    adView.post(new Runnable() {
                        @Override
                        public void run() {
                            adView.setVisibility(View.GONE);
                        }
                    });
                }else {
                    try {
                        // Success needs code 0 in the body and an integer data.balance_num. A
                        // missing data object or balance_num throws here, because unboxing a null
                        // Integer to int throws. The catch below then hides the views, as it does
                        // for unparseable or partial content.
                        JSONObject json = JSONObject.parseObject(content);
                        if (json.getIntValue("code") == 0) {
                            JSONObject data = json.getJSONObject("data");
                            int balance_num = data.getInteger("balance_num");
                            balanceView.post(new Runnable() {
                                @Override
                                public void run() {
                                    balanceView.setText("剩余次数：" + balance_num + "次");
                                    balanceView.setVisibility(View.VISIBLE);
                                }
                            });

                            adView.post(new Runnable() {
                                @Override
                                public void run() {
                                    adView.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            balanceView.post(new Runnable() {
                                @Override
                                public void run() {
                                    balanceView.setVisibility(View.GONE);
                                }
                            });
                            adView.post(new Runnable() {
                                @Override
                                public void run() {
                                    adView.setVisibility(View.GONE);
                                }
                            });
                        }
                    }catch (Exception e){
                        Log.e("json err",content);
                        balanceView.post(new Runnable() {
                            @Override
                            public void run() {
                                balanceView.setVisibility(View.GONE);
                            }
                        });
                        adView.post(new Runnable() {
                            @Override
                            public void run() {
                                adView.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset so that an exception before the status arrives leaves 0, which the handler
                // treats as failure.
                httpCode = 0;
                String token = mdata.getString("token");
                String salt = mdata.getString("salt");
                String ai_domain = mdata.getString("ai_domain");

                // Without ai_domain in the data the built-in host is used; otherwise the path is
                // appended to ai_domain exactly as given.
                String url = ai_domain == null ? "https://api.example/Api/TalkAi/balance" : ai_domain + "/Api/TalkAi/balance";
                HttpURLConnection myURLConnection = null;
                try {
                    URL myURL = new URL(url);
                    myURLConnection = (HttpURLConnection) myURL.openConnection();
                    // The key is the MD5 hex of the Unix time in seconds followed by the salt. At
                    // 1234567 ms the time header is "1234" and the key is md5_hex("1234" + salt).
                    // A null salt is concatenated as the text "null".
                    String time = String.valueOf(System.currentTimeMillis() / 1000);
                    String str_key = time + salt;
                    String key = md5_hex(str_key);
                    myURLConnection.setRequestProperty("token", token);
                    myURLConnection.setRequestProperty("time", time);
                    myURLConnection.setRequestProperty("key", key);
                    myURLConnection.setRequestProperty("app", "keyboard");
                    myURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    myURLConnection.setRequestMethod("POST");
                    myURLConnection.setConnectTimeout(5000);  // 设置连接超时时间
                    myURLConnection.setReadTimeout(15000);     // 设置读取超时时间
                    myURLConnection.setDoOutput(true);         // 允许写入请求体

                    // 准备 POST 数据
                    String postData = "";

                    // 写入请求体
                    OutputStream os = myURLConnection.getOutputStream();
                    // The body is empty; the request data travels only in the headers.
                    os.write(postData.getBytes("UTF-8"));
                    os.flush();
                    os.close();

                    // 获取响应码
                    int responseCode = myURLConnection.getResponseCode();
                    httpCode = responseCode;
                    // 判断是否请求成功
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        // The finally block below tells the handler.
                        return;
                    }
                    // The body is read one char at a time in the platform default charset and
                    // appended to the shared content field, which the handler parses once the
                    // message arrives.
                    BufferedReader in = new BufferedReader(new InputStreamReader((myURLConnection.getInputStream())));
                    int ch;
                    while ((ch = in.read()) != -1) {
                        content += String.valueOf((char) ch);
                    }
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Exactly one message is sent per request on every path, including the early
                    // return and exceptions. The handler reads the shared httpCode and content,
                    // not the message.
                    Message msg = Message.obtain();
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
    public static String md5_hex(String input) {
        try {
            // 创建 MessageDigest 实例，指定使用 MD5 算法
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 将输入字符串转换为字节数组并计算 MD5 摘要
            byte[] digest = md.digest(input.getBytes());

            // 创建 StringBuilder 对象用于存储摘要的十六进制字符串
            StringBuilder sb = new StringBuilder();
            // 遍历摘要字节数组，将每个字节转换为两位的十六进制字符串
            for (byte b : digest) {
                // %02x on a Byte prints its unsigned value, so -1 becomes "ff" and 10 becomes
                // "0a", keeping two chars per byte.
                sb.append(String.format("%02x", b));
            }

            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
