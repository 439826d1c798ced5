package bindmobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import onepass.OnePassService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the bind-mobile server (outside code): a small HTTP server on 127.0.0.1 holding the
 * accounts in memory, from an accounts file:
 * {"accounts": {"&lt;username&gt;": {"current_phone", "history_phone", "fixed", "records": [...],
 * "related_login": {"offered", "enabled", "allow_update"}}}, "protocols": {"&lt;key&gt;": {"text",
 * "url"}}, "guide": {"hint", "switch_text"}}. It sends each SMS code, random, to the outbox (the
 * stand-in for the phone that receives it), checks codes, issues and checks history-phone tokens,
 * redeems one-pass tokens and binds. Each reply is {"code": 0 or an error, "message", "data"}.
 */
public class BindMobileServer {
    private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
    private final JSONObject protocols;
    private final JSONObject guideTexts;
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, String> outbox = new ConcurrentHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;

    /** An error reply: its code and the message the client shows. */
    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public BindMobileServer(File accountsFile) throws IOException, JSONException {
        JSONObject file = new JSONObject(new String(Files.readAllBytes(accountsFile.toPath()), "UTF-8"));
        JSONObject list = file.optJSONObject("accounts");
        for (Iterator<String> names = list == null ? null : list.keys(); names != null && names.hasNext(); ) {
            String name = names.next();
            accounts.put(name, list.getJSONObject(name));
        }
        protocols = file.has("protocols") ? file.getJSONObject("protocols") : new JSONObject();
        guideTexts = file.has("guide") ? file.getJSONObject("guide") : new JSONObject();
    }

    /** Starts on 127.0.0.1 at the given port (0 for any free one) and returns the server's URL. */
    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last code sent to a phone, as that phone would receive it. */
    public String lastCode(String phone) {
        return outbox.get(phone);
    }

    /** An account as the server holds it now. */
    public synchronized JSONObject account(String username) {
        return accounts.get(username);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, read);
            }
            JSONObject request = new JSONObject(body.toString("UTF-8"));
            JSONObject data;
            synchronized (this) {
                data = answer(exchange.getRequestURI().getPath(), request);
            }
            reply = new JSONObject().put("code", 0).put("message", "").put("data", data);
        } catch (Refusal refusal) {
            reply = error(refusal.code, refusal.getMessage());
        } catch (JSONException e) {
            reply = error(400, "bad request: " + e.getMessage());
        }
        byte[] bytes = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject answer(String path, JSONObject request) throws Refusal, JSONException {
        String username = request.optString("username");
        JSONObject account = accounts.get(username);
        if (account == null) {
            account = new JSONObject();
            accounts.put(username, account);
        }
        switch (path) {
            case "/status":
                return status(username, account);
            case "/sms":
                return sendCode(username, account, request);
            case "/bind":
                return bind(username, account, request);
            case "/check":
                String history = account.optString("history_phone");
                verify(4, history, request.optString("sms_code"));
                String token = UUID.randomUUID().toString();
                tokens.put(token, username + "|" + history);
                return new JSONObject().put("token", token);
            case "/related_login":
                JSONObject relatedLogin = account.optJSONObject("related_login");
                if (relatedLogin == null || !relatedLogin.optBoolean("offered") || !relatedLogin.optBoolean("allow_update")) {
                    throw new Refusal(1009, "当前账号不能修改关联登录");
                }
                relatedLogin.put("enabled", request.optBoolean("enabled"));
                return new JSONObject().put("enabled", relatedLogin.optBoolean("enabled"));
            default:
                throw new Refusal(404, "no such method: " + path);
        }
    }

    /** The account that has the phone as its current phone, other than the given one; null if none. */
    private String holder(String phone, String except) {
        for (Map.Entry<String, JSONObject> entry : accounts.entrySet()) {
            if (!entry.getKey().equals(except) && phone.equals(entry.getValue().optString("current_phone"))) {
                return entry.getKey();
            }
        }
        return null;
    }

    private JSONObject status(String username, JSONObject account) throws JSONException {
        String current = account.optString("current_phone");
        String history = account.optString("history_phone");
        JSONArray records = account.has("records") ? account.getJSONArray("records") : new JSONArray();
        JSONObject relatedLogin = account.has("related_login") ? account.getJSONObject("related_login") : new JSONObject();
        JSONObject guide = new JSONObject().put("type", "none");
        if (current.isEmpty()) {
            guide.put("type", "bind").put("hint", guideTexts.optString("hint"));
        } else if (relatedLogin.optBoolean("offered") && !relatedLogin.optBoolean("enabled")) {
            guide.put("type", "switch").put("switch_text", guideTexts.optString("switch_text"));
        }
        return new JSONObject().put("current_phone", current).put("history_phone", history)
                .put("history_phone_in_use", !history.isEmpty() && holder(history, username) != null)
                .put("fixed", account.optBoolean("fixed")).put("available", records.length() > 0)
                .put("records", records).put("protocols", protocols).put("related_login", relatedLogin)
                .put("guide", guide);
    }

    private static void checkPhone(String phone) throws Refusal {
        if (!phone.matches("1\\d{10}")) {
            throw new Refusal(1001, "手机号格式不正确");
        }
    }

    /**
     * Scenes: 1 bind a new phone, 2 verify the current phone, 3 rebind the history phone, 4 verify
     * the history phone. Check 2 sends only to the account's own phone for the scene.
     */
    private JSONObject sendCode(String username, JSONObject account, JSONObject request) throws Refusal, JSONException {
        String phone = request.optString("mobile");
        int scene = request.optInt("scene");
        checkPhone(phone);
        if (request.optInt("check") == 2
                && !phone.equals(account.optString(scene == 2 ? "current_phone" : "history_phone"))) {
            throw new Refusal(1002, "手机号与账号不符");
        }
        if (scene == 1 && holder(phone, username) != null) {
            throw new Refusal(1003, "该手机号已绑定其他账号");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(scene + "|" + phone, code);
        outbox.put(phone, code);
        return new JSONObject();
    }

    private void verify(int scene, String phone, String code) throws Refusal {
        String expected = codes.get(scene + "|" + phone);
        if (expected == null || !expected.equals(code)) {
            throw new Refusal(1004, "验证码错误");
        }
        codes.remove(scene + "|" + phone);
    }

    /**
     * Bind modes: 1 a phone with its code (replacing a current phone needs a verification first in
     * the same flow; a valid history-phone token clears the history phone), 3 this device's phone
     * with a one-pass token, 4 the history phone again, 5 the current phone verified, 7 the current
     * phone reported disabled with another number to reach the user at. Prepared requests of modes
     * 5 and 7 allow the next bind to replace the current phone.
     */
    private JSONObject bind(String username, JSONObject account, JSONObject request) throws Refusal, JSONException {
        String current = account.optString("current_phone");
        String history = account.optString("history_phone");
        String mobile = request.optString("mobile");
        boolean prepare = request.optBoolean("prepare");
        switch (request.optInt("bind_mode")) {
            case 1:
                verify(1, mobile, request.optString("sms_code"));
                if (!current.isEmpty() && account.optBoolean("fixed")) {
                    throw new Refusal(1006, "手机号已锁定，不能更换");
                }
                if (!current.isEmpty() && !account.optBoolean("update_verified")) {
                    throw new Refusal(1005, "请先验证当前手机号");
                }
                JSONObject record = request.optJSONObject("phone_record");
                if (record != null && !(username + "|" + history).equals(tokens.remove(record.optString("token")))) {
                    throw new Refusal(1007, "历史手机号验证已失效");
                }
                account.put("history_phone", !current.isEmpty() ? current : record != null ? "" : history);
                setCurrent(account, mobile);
                break;
            case 3:
                String own = OnePassService.redeem(request.optString("operator_token", null));
                if (own == null) {
                    throw new Refusal(1008, "本机号码认证失败");
                }
                if (!current.isEmpty()) {
                    throw new Refusal(1005, "请先验证当前手机号");
                }
                setCurrent(account, own);
                break;
            case 4:
                if (history.isEmpty() || !history.equals(mobile)) {
                    throw new Refusal(1002, "手机号与账号不符");
                }
                verify(3, history, request.optString("sms_code"));
                account.put("history_phone", "");
                setCurrent(account, history);
                break;
            case 5:
                verify(2, current, request.optString("sms_code"));
                account.put("update_verified", prepare);
                break;
            case 7:
                String planMLink = request.optString("plan_m_link");
                checkPhone(planMLink);
                if (account.optBoolean("fixed")) {
                    throw new Refusal(1006, "手机号已锁定，不能更换");
                }
                account.put("plan_m_link", planMLink).put("update_verified", prepare);
                break;
            default:
                throw new Refusal(1000, "不支持的绑定方式");
        }
        String now = account.optString("current_phone");
        return new JSONObject().put("mobile", now).put("bind_status", now.isEmpty() ? 0 : 1);
    }

    private static void setCurrent(JSONObject account, String phone) throws JSONException {
        account.put("current_phone", phone).put("update_verified", false);
        JSONArray records = account.has("records") ? account.getJSONArray("records") : new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            if (phone.equals(records.optString(i))) {
                return;
            }
        }
        account.put("records", records.put(phone));
    }
}
