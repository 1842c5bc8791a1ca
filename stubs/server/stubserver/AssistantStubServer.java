/*
 * Stand-in for the assistant server and the crash collector, which can't be had here. It serves on
 * 127.0.0.1 the four calls the app makes (public key, login, secret key, user info) with real RSA,
 * MD5 and sign checks, and takes crash reports. Accounts come from its own settings, as
 * "name:accessKey:tenantId:shopId" entries separated by commas (system property stub.accounts).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class AssistantStubServer {
    public static final String METHOD_GET_SECRETKEY = "assistant.secretKey.get";
    public static final String METHOD_USER_INFO = "assistant.user.getByPin";

    /** Crash reports received, as JSON text. */
    public final List<String> reports = new ArrayList<>();
    private final Map<String, String[]> accounts = new HashMap<>();
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private final KeyPair keyPair;
    private HttpServer server;

    public AssistantStubServer(String accountSettings) throws Exception {
        for (String entry : accountSettings.split(",")) {
            String[] account = entry.trim().split(":");
            if (account.length == 4) {
                accounts.put(account[0], account);
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keyPair = generator.generateKeyPair();
    }

    /** Starts on 127.0.0.1 at that port (0: any free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/publicKey", exchange -> answer(exchange, 200, publicKey()));
        server.createContext("/api/login", exchange -> answer(exchange, 200, login(read(exchange))));
        server.createContext("/routerjson", exchange -> answer(exchange, 200, router(form(read(exchange)))));
        server.createContext("/crash/report", exchange -> {
            String report = read(exchange);
            synchronized (reports) {
                reports.add(report);
            }
            System.out.println("crash report received: " + report);
            answer(exchange, 200, "{\"code\":0}");
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private String publicKey() {
        JsonObject json = new JsonObject();
        json.addProperty("success", true);
        json.addProperty("code", "S0001");
        json.addProperty("result", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
        return json.toString();
    }

    private String login(String body) {
        JsonObject answer = new JsonObject();
        try {
            String encrypted = gson.fromJson(body, JsonObject.class).get("body").getAsString();
            byte[] plain = rsa(Cipher.DECRYPT_MODE, keyPair.getPrivate(), Base64.getMimeDecoder().decode(encrypted));
            JsonObject request = gson.fromJson(new String(plain, StandardCharsets.UTF_8), JsonObject.class);
            String[] account = accounts.get(request.get("username").getAsString());
            if (account == null || !md5(account[1]).equalsIgnoreCase(request.get("password").getAsString())) {
                answer.addProperty("code", "E0001");
                answer.addProperty("message", "用户名或密码错误");
                return answer.toString();
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, new String[]{account[0], account[2], UUID.randomUUID().toString(), account[3]});
            JsonObject login = new JsonObject();
            login.addProperty("code", "S0001");
            login.addProperty("message", "ok");
            login.addProperty("success", true);
            login.addProperty("pin", account[0]);
            login.addProperty("accessToken", token);
            login.addProperty("tenantId", account[2]);
            login.addProperty("userName", account[0]);
            login.addProperty("tenantName", account[2]);
            login.addProperty("shopId", account[3]);
            Key client = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    Base64.getMimeDecoder().decode(request.get("clientPublicKey").getAsString())));
            answer.addProperty("code", "S0001");
            answer.addProperty("message", "ok");
            answer.addProperty("result", Base64.getEncoder().encodeToString(
                    rsa(Cipher.ENCRYPT_MODE, client, login.toString().getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            answer.addProperty("code", "E0002");
            answer.addProperty("message", "bad login request: " + e);
        }
        return answer.toString();
    }

    private String router(Map<String, String> params) {
        JsonObject answer = new JsonObject();
        String[] session = sessions.get(String.valueOf(params.get("access_token")));
        answer.addProperty("success", false);
        if (session == null) {
            answer.addProperty("message", "access_token 无效");
        } else if (METHOD_GET_SECRETKEY.equals(params.get("method"))) {
            answer.addProperty("success", true);
            answer.addProperty("resultCode", "0");
            answer.addProperty("message", "ok");
            answer.addProperty("value", Base64.getEncoder().encodeToString(session[2].getBytes(StandardCharsets.UTF_8)));
        } else if (METHOD_USER_INFO.equals(params.get("method"))) {
            JsonObject query = gson.fromJson(new String(Base64.getMimeDecoder().decode(params.get("param_json")),
                    StandardCharsets.UTF_8), JsonObject.class);
            if (!sign(params, session[2]).equals(params.get("sign"))) {
                answer.addProperty("message", "签名校验失败");
            } else if (!session[0].equals(query.get("pin").getAsString())
                    || !session[1].equals(query.get("tenantId").getAsString())) {
                answer.addProperty("message", "用户不存在");
            } else {
                JsonObject user = new JsonObject();
                user.addProperty("pin", session[0]);
                user.addProperty("userName", session[0]);
                user.addProperty("tenantId", session[1]);
                user.addProperty("shopId", session[3]);
                answer.addProperty("success", true);
                answer.addProperty("message", "ok");
                answer.add("user", user);
            }
        } else {
            answer.addProperty("message", "unknown method");
        }
        return answer.toString();
    }

    /** secret + each non-empty parameter but the sign as key and value in key order + secret, MD5 upper-case. */
    private static String sign(Map<String, String> params, String secret) {
        StringBuilder text = new StringBuilder(secret);
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (!entry.getKey().equals("sign") && !entry.getValue().isEmpty()) {
                text.append(entry.getKey()).append(entry.getValue());
            }
        }
        return md5(text.append(secret).toString()).toUpperCase();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
        int size = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
        int block = mode == Cipher.ENCRYPT_MODE ? size - 11 : size;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += block) {
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
