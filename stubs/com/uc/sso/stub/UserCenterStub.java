package com.uc.sso.stub;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.uc.sso.entity.request.UserCenterRequest;
import com.uc.sso.utils.OpenAPIEncryptUtil;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用户中心替身（stand-in），不是真实的用户中心：仅供测试与示例在本机运行 SDK。
 * 启动时签发客户端证书（格式同 OpenApiCerUtil.verifyCerAndDecrypt 所读），用户、机构、区划与应用取自
 * stubs/usercenter-data.json，每个应答都由请求算出，报文用 SDK 自己的 OpenAPIEncryptUtil 校验与加密。
 * 接口：GET /node/timestamp，GET /sso/login?userCode=U（代替登录页，返回一次性 ticket），POST /openapi/uc/sso/...
 * 启动：mvn test-compile exec:java -Dexec.mainClass=com.uc.sso.stub.UserCenterStub -Dexec.args="端口 证书路径 [https]"
 * HTTPS 密钥库 stubs/usercenter-stub.p12（口令 changeit）由以下命令生成：
 * keytool -genkeypair -alias usercenter-stub -keyalg EC -groupname secp256r1 -validity 36500 -dname "CN=127.0.0.1"
 *   -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore stubs/usercenter-stub.p12 -storepass changeit
 */
public class UserCenterStub {
    public static final String API = "/openapi/uc/sso";

    private final JSONObject db = JSONUtil.readJSONObject(new File("stubs/usercenter-data.json"), StandardCharsets.UTF_8);
    private final String sid = db.getStr("sid");
    private final String licenseSn = OpenAPIEncryptUtil.generateLicenseSn();
    private final String sm4Key = OpenAPIEncryptUtil.generateSM4Key();
    private final Map<String, String> sm2 = OpenAPIEncryptUtil.generateSM2KeyPair();
    /**
     * ticket -> userCode, token -> userCode, refreshToken -> token
     */
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String root;
    /**
     * 本机时钟的偏移（毫秒），用于模拟与客户端时间不一致的服务器
     */
    public volatile long clockOffset;

    public UserCenterStub(int port, String cerPath, boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (https) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/usercenter-stub.p12")) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        server.start();
        root = (https ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
        writeCertificate(cerPath, root + API);
    }

    public String getRoot() {
        return root;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * 签发客户端证书：Base64({data, signature, access_secret})，data 为 SM4 加密的证书信息
     */
    public void writeCertificate(String cerPath, String url) {
        JSONObject info = new JSONObject().set("sid", sid).set("license_sn", licenseSn)
                .set("sm2_private_key", sm2.get("privateKey")).set("sm2_public_key", sm2.get("publicKey"))
                .set("sm4_key", sm4Key).set("url", url);
        String accessSecret = OpenAPIEncryptUtil.generateSM4Key();
        String data = OpenAPIEncryptUtil.sm4Encrypt(accessSecret, info.toString());
        JSONObject cer = new JSONObject().set("data", data).set("access_secret", accessSecret)
                .set("signature", OpenAPIEncryptUtil.sign(sm2.get("privateKey"), data));
        FileUtil.writeUtf8String(Base64.encode(cer.toString()), new File(cerPath));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        if ("/node/timestamp".equals(path)) {
            body = new JSONObject().set("timestamp", System.currentTimeMillis() + clockOffset).toString();
        } else if ("/sso/login".equals(path)) {
            String userCode = HttpUtil.decodeParamMap(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8).get("userCode");
            if (find("users", "userCode", userCode) == null) {
                status = 404;
                body = "unknown user: " + userCode;
            } else {
                body = "ST-" + UUID.randomUUID();
                tickets.put(body, userCode);
            }
        } else if (!licenseSn.equals(exchange.getRequestHeaders().getFirst("license-sn"))) {
            status = 401;
            body = failure("401", "license-sn无效");
        } else {
            body = answer(path.replace(API, ""), IoUtil.readUtf8(exchange.getRequestBody()));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String answer(String endpoint, String encryptedData) {
        UserCenterRequest request;
        try {
            String businessData = OpenAPIEncryptUtil.checkAndGetBusinessData(encryptedData, sm4Key, sm2.get("publicKey"), clockOffset);
            request = JSONUtil.toBean(businessData, UserCenterRequest.class);
        } catch (Exception e) {
            return failure("1001", e.getMessage());
        }
        Object result = result(endpoint, request);
        if (result == null) {
            return failure("1002", "无效的请求参数: " + endpoint);
        }
        Map<String, String> packet = OpenAPIEncryptUtil.buildEncryptedData(result, sm4Key, sm2.get("privateKey"), clockOffset);
        return new JSONObject(packet).set("code", "0").set("msg", "success").toString();
    }

    private Object result(String endpoint, UserCenterRequest request) {
        switch (endpoint) {
            case "/login/getTokenByTicket":
                return issueToken(tickets.remove(request.getTicket()));
            case "/login/refreshToken":
                String oldToken = refreshTokens.remove(request.getRefreshToken());
                return oldToken == null ? null : issueToken(tokens.remove(oldToken));
            case "/login/getUserInfo":
                return find("users", "userCode", tokens.get(request.getToken()));
            case "/login/getAppList":
                String userCode = tokens.get(request.getToken());
                if (userCode == null) {
                    return null;
                }
                JSONArray granted = db.getJSONObject("grants").getJSONArray(userCode);
                JSONArray apps = new JSONArray();
                db.getJSONArray("apps").jsonIter().forEach(app -> {
                    if (granted.contains(app.getStr("sid"))) {
                        apps.add(app);
                    }
                });
                return apps;
            case "/login/addAppPerm":
                if (find("users", "userCode", request.getUserCode()) == null) {
                    return null;
                }
                JSONArray userApps = db.getJSONObject("grants").getJSONArray(request.getUserCode());
                if (!userApps.contains(sid)) {
                    userApps.add(sid);
                }
                return new JSONObject().set("userCode", request.getUserCode()).set("sid", sid);
            case "/org/getOrgDetail":
                return find("orgs", "orgCode", request.getOrgCode());
            case "/regional/getRegionalInfo":
                return find("regions", "regionCode", request.getRegionCode());
            default:
                return null;
        }
    }

    private JSONObject issueToken(String userCode) {
        if (userCode == null) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        tokens.put(token, userCode);
        refreshTokens.put(refreshToken, token);
        return new JSONObject().set("token", token).set("refreshToken", refreshToken);
    }

    private JSONObject find(String table, String key, String value) {
        for (JSONObject row : db.getJSONArray(table).jsonIter()) {
            if (row.getStr(key).equals(value)) {
                return row;
            }
        }
        return null;
    }

    private static String failure(String code, String msg) {
        return new JSONObject().set("code", code).set("msg", msg).toString();
    }

    public static void main(String[] args) throws Exception {
        UserCenterStub stub = new UserCenterStub(Integer.parseInt(args[0]), args[1], args.length > 2 && "https".equals(args[2]));
        System.out.println("用户中心替身已启动: " + stub.getRoot() + " 客户端证书: " + args[1]);
    }
}
