/*
 * Stand-in for the app's own server, which is not here, and for WeChat's two sign-in addresses.
 * It does the real work on loopback: its data is read from stubs/backend-data.json, its state
 * (users, follows, likes, WeChat tokens) is kept in memory, and files under stubs/files (pictures,
 * the update package) are served as they are. Every reply is the plain text or JSON that the app's
 * beans parse; an unknown path gets an HTML error page.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendServer {
    private static final int HANDFUL = 5;

    private final File stubsDir;
    private final HttpServer server;
    private final List<JsonObject> households = new ArrayList<>();
    private final List<JsonObject> records = new ArrayList<>();
    private final JsonObject version;
    private final JsonObject wechat;
    private final Map<String, JsonObject> usersByOpenid = new HashMap<>();
    private final Map<String, JsonObject> usersById = new HashMap<>();
    private final Map<String, Set<Integer>> follows = new HashMap<>();
    private final Set<String> likes = new HashSet<>();
    private final Map<String, String> wechatTokens = new HashMap<>();

    /** Starts on a free loopback port. */
    public BackendServer(File stubsDir) throws IOException {
        this.stubsDir = stubsDir;
        String text = new String(Files.readAllBytes(new File(stubsDir, "backend-data.json").toPath()), StandardCharsets.UTF_8);
        JsonObject data = JsonParser.parseString(text).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("households")) {
            households.add(e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("records")) {
            records.add(e.getAsJsonObject());
        }
        version = data.getAsJsonObject("version");
        wechat = data.getAsJsonObject("wechat");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange);
        String path = exchange.getRequestURI().getPath();
        String reply;
        switch (path) {
            case "/assa/getSuiji.do": {
                List<JsonObject> shuffled = new ArrayList<>(households);
                Collections.shuffle(shuffled);
                reply = result(shuffled.subList(0, Math.min(HANDFUL, shuffled.size())));
                break;
            }
            case "/don/recordController.do":
                reply = result(records);
                break;
            case "/don/pushController.do": {
                JsonObject record = find(records, p.get("record_id"));
                if (record != null && likes.add(p.get("user_id") + ":" + p.get("record_id"))) {
                    record.addProperty("num", record.get("num").getAsInt() + 1);
                    reply = "1";
                } else {
                    reply = "0";
                }
                break;
            }
            case "/don/concernController.do": {
                Set<Integer> followed = followsOf(p.get("user_id"));
                JsonObject household = find(households, p.get("da_household_id"));
                if (household == null) {
                    reply = "0";
                } else if ("1".equals(p.get("type"))) {
                    followed.add(household.get("pkid").getAsInt());
                    reply = "1";
                } else if ("0".equals(p.get("type"))) {
                    followed.remove(household.get("pkid").getAsInt());
                    reply = "2";
                } else {
                    reply = "0";
                }
                break;
            }
            case "/don/myPoor.do": {
                List<JsonObject> ids = new ArrayList<>();
                for (int id : followsOf(p.get("user_id"))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("da_household_id", id);
                    ids.add(o);
                }
                reply = ids.isEmpty() ? "0" : result(ids);
                break;
            }
            case "/assa/myPoorMessage.do": {
                List<JsonObject> found = new ArrayList<>();
                for (String id : String.valueOf(p.get("poor_id")).split(",")) {
                    JsonObject household = find(households, id.trim());
                    if (household != null) {
                        found.add(household);
                    }
                }
                reply = found.isEmpty() ? "0" : result(found);
                break;
            }
            case "/assa/getDoSpoor.do": {
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject household : households) {
                    if (household.get("v6").getAsString().contains(String.valueOf(p.get("name")))) {
                        found.add(household);
                    }
                }
                reply = found.isEmpty() ? "0" : result(found);
                break;
            }
            case "/don/threeUser.do": {
                JsonObject user = usersByOpenid.get(p.get("openid"));
                if (user == null) {
                    user = new JsonObject();
                    user.addProperty("pkid", usersById.size() + 1);
                    user.addProperty("v1", p.get("name"));
                    user.addProperty("v2", "");
                    user.addProperty("v3", "");
                    user.addProperty("v4", "");
                    usersByOpenid.put(p.get("openid"), user);
                    usersById.put(user.get("pkid").getAsString(), user);
                }
                reply = result(Collections.singletonList(user));
                break;
            }
            case "/don/updateThreeUser.do": {
                JsonObject user = usersById.get(p.get("user_id"));
                if (user == null) {
                    reply = "0";
                } else {
                    String[][] fields = {{"z_name", "v2"}, {"address", "v3"}, {"phone", "v4"}};
                    for (String[] field : fields) {
                        String value = p.get(field[0]);
                        if (value != null && !value.isEmpty()) {
                            user.addProperty(field[1], value);
                        }
                    }
                    reply = "1";
                }
                break;
            }
            case "/don/saveVersion.do":
                reply = version.get("latest").getAsString().equals(p.get("version")) ? "0" : version.get("path").getAsString();
                break;
            case "/sns/oauth2/access_token":
                reply = wechatAccessToken(p);
                break;
            case "/sns/userinfo":
                reply = wechatUserInfo(p);
                break;
            default:
                serveFile(exchange, path);
                return;
        }
        send(exchange, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * WeChat's own endpoint also expects grant_type=authorization_code and answers with a
     * refresh_token; here grant_type is ignored and no refresh_token is sent.
     */
    private String wechatAccessToken(Map<String, String> p) {
        JsonObject account = null;
        if (wechat.get("appid").getAsString().equals(p.get("appid"))
                && wechat.get("secret").getAsString().equals(p.get("secret"))) {
            for (JsonElement e : wechat.getAsJsonArray("accounts")) {
                if (e.getAsJsonObject().get("code").getAsString().equals(p.get("code"))) {
                    account = e.getAsJsonObject();
                }
            }
        }
        JsonObject answer = new JsonObject();
        if (account == null) {
            answer.addProperty("errcode", 40029);
            answer.addProperty("errmsg", "invalid code");
        } else {
            // WeChat accepts a code only once, but here the same code can be exchanged again and
            // again, each time for a new token.
            String token = UUID.randomUUID().toString();
            wechatTokens.put(token, account.get("openid").getAsString());
            answer.addProperty("access_token", token);
            answer.addProperty("expires_in", 7200);
            answer.addProperty("openid", account.get("openid").getAsString());
            answer.addProperty("scope", "snsapi_userinfo");
        }
        return answer.toString();
    }

    private String wechatUserInfo(Map<String, String> p) {
        // Tokens never lapse here, whereas WeChat's expire after expires_in seconds; WeChat's
        // optional lang parameter is also ignored.
        String openid = wechatTokens.get(p.get("access_token"));
        if (openid != null && openid.equals(p.get("openid"))) {
            for (JsonElement e : wechat.getAsJsonArray("accounts")) {
                JsonObject account = e.getAsJsonObject();
                if (account.get("openid").getAsString().equals(openid)) {
                    JsonObject info = account.deepCopy();
                    info.remove("code");
                    String head = account.get("headimgurl").getAsString();
                    // WeChat gives a full picture address on its own host, whereas here a
                    // non-empty path is prefixed with this server's address, so serveFile answers
                    // it from stubs/files.
                    info.addProperty("headimgurl", head.isEmpty() ? "" : url() + head);
                    return info.toString();
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("errcode", 40001);
        answer.addProperty("errmsg", "invalid access_token");
        return answer.toString();
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File root = new File(stubsDir, "files").getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (file.isFile() && file.getPath().startsWith(root.getPath() + File.separator)) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            String page = "<html><head><title>404 Not Found</title></head><body><h1>404 Not Found</h1><p>"
                    + path + "</p></body></html>";
            send(exchange, 404, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Set<Integer> followsOf(String userId) {
        Set<Integer> followed = follows.get(userId);
        if (followed == null) {
            followed = new LinkedHashSet<>();
            follows.put(userId, followed);
        }
        return followed;
    }

    private static JsonObject find(List<JsonObject> list, String pkid) {
        for (JsonObject o : list) {
            if (o.get("pkid").getAsString().equals(pkid)) {
                return o;
            }
        }
        return null;
    }

    private static String result(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject o : list) {
            array.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add("result", array);
        return answer.toString();
    }

    /** The query string and a form body, decoded. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
