/*
 * Stand-in for the app's server (search_url, ai_url, prologue_url and ai_domain's /Api/TalkAi/
 * balance and chat_for_shitu), which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers from its data file, data.json beside this file. It checks the signed headers the
 * plug-in sends (token, time, key = md5(time + salt), app). Its AI replies are a stand-in for
 * the AI: they are composed from the prompt and the style and streamed as they are written.
 */
package appserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class AppServer {
    private final JSONObject data;
    private final HttpServer server;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    public AppServer() throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(
                Paths.get("stubs/server/appserver/data.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/search", ex -> handle(ex, this::search));
        server.createContext("/ai", ex -> handle(ex, this::ai));
        server.createContext("/prologue", ex -> handle(ex, this::prologue));
        server.createContext("/Api/TalkAi/balance", ex -> handle(ex, this::balance));
        server.createContext("/Api/TalkAi/chat_for_shitu", ex -> handle(ex, this::chat));
        server.start();
    }

    /** http://127.0.0.1:port, the ai_domain; the other urls are this plus their path. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String salt() {
        return data.getString("salt");
    }

    /** How many requests reached the path. */
    public int requests(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Route {
        void answer(HttpExchange ex, Map<String, String> form, Integer balance) throws IOException;
    }

    private void handle(HttpExchange ex, Route route) throws IOException {
        try {
            hits.computeIfAbsent(ex.getHttpContext().getPath(), p -> new AtomicInteger()).incrementAndGet();
            Map<String, String> form = new HashMap<>();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String time = ex.getRequestHeaders().getFirst("time");
            String app = ex.getRequestHeaders().getFirst("app");
            boolean signed = time != null && md5(time + salt()).equals(ex.getRequestHeaders().getFirst("key"))
                    && Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(time)) < 300
                    && ("float".equals(app) || "keyboard".equals(app));
            Integer balance = data.getJSONObject("tokens").getInteger(ex.getRequestHeaders().getFirst("token"));
            if (!signed) {
                refuse(ex, -1, "签名错误");
            } else if (balance == null) {
                refuse(ex, -100, "请重新登录");
            } else {
                route.answer(ex, form, balance);
            }
        } finally {
            ex.close();
        }
    }

    /** JSON answers carry the code; streamed answers get an HTTP error status instead. */
    private void refuse(HttpExchange ex, int code, String msg) throws IOException {
        String path = ex.getHttpContext().getPath();
        if (path.equals("/ai") || path.endsWith("chat_for_shitu")) {
            send(ex, code == -100 ? 401 : 403, msg);
        } else {
            json(ex, code, msg);
        }
    }

    private void search(HttpExchange ex, Map<String, String> form, Integer balance) throws IOException {
        String keyword = form.getOrDefault("keyword", "");
        int gender = Integer.parseInt(form.getOrDefault("gender", "1"));
        JSONArray found = new JSONArray();
        for (Object o : data.getJSONArray("replies")) {
            JSONObject reply = (JSONObject) o;
            if (keyword.contains(reply.getString("keyword")) && reply.getIntValue("gender") == gender) {
                found.add(reply);
            }
        }
        json(ex, 0, found);
    }

    private void ai(HttpExchange ex, Map<String, String> form, Integer balance) throws IOException {
        String template = data.getJSONObject("styles").getString(form.get("style"));
        String reply = balance == 0 ? data.getString("no_balance")
                : (template != null ? template : data.getString("default_style"))
                        .replace("{prompt}", form.getOrDefault("prompt", ""));
        stream(ex, reply.split("(?<=.)"));
    }

    private void prologue(HttpExchange ex, Map<String, String> form, Integer balance) throws IOException {
        JSONArray all = data.getJSONObject("prologues").getJSONArray(form.get("type_id"));
        int size = data.getIntValue("page_size");
        int page = Integer.parseInt(form.getOrDefault("page", "1"));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; all != null && i < Math.min(all.size(), page * size); i++) {
            JSONObject item = new JSONObject();
            item.put("id", i + 1);
            item.put("content", all.getString(i));
            items.add(item);
        }
        json(ex, 0, items);
    }

    private void balance(HttpExchange ex, Map<String, String> form, Integer balance) throws IOException {
        JSONObject result = new JSONObject();
        result.put("balance_num", balance);
        json(ex, 0, result);
    }

    private void chat(HttpExchange ex, Map<String, String> form, Integer balance) throws IOException {
        JSONArray lines = data.getJSONArray("shitu_lines");
        String[] out = new String[lines.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = lines.getString(i).replace("{prompt}", form.getOrDefault("prompt", "")) + "\n";
        }
        stream(ex, out);
    }

    private void json(HttpExchange ex, int code, Object payload) throws IOException {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("data", payload);
        send(ex, 200, result.toJSONString());
    }

    private void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Writes each piece and flushes it, as a streamed reply. */
    private void stream(HttpExchange ex, String[] pieces) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (String piece : pieces) {
            out.write(piece.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    public static String md5(String input) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
