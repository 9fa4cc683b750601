/*
 * Builds clients for an encrypted single-sign-on user-center API from certificate files and caches
 * one client per certificate path in a static map. init reads the certificate from the file
 * system, or from the classpath if that fails, has it verified and decrypted, and copies the
 * session id, server URL, license serial and SM2/SM4 keys onto the instance. Each API method
 * checks that one required request field is non-blank, encrypts the whole request as JSON, and
 * POSTs it to url plus an endpoint. Only a response code of "0" leads to decryption and mapping;
 * other codes and transport failures come back as error responses. Every encrypt and decrypt first
 * fetches a fresh server clock offset over HTTP.
 */
package com.uc.sso;

import cn.hutool.core.lang.Assert;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.uc.sso.entity.UserCenterResponse;
import com.uc.sso.entity.request.UserCenterRequest;
import com.uc.sso.entity.response.AppInfo;
import com.uc.sso.entity.response.OrgInfo;
import com.uc.sso.entity.response.RegionInfo;
import com.uc.sso.entity.response.TokenInfo;
import com.uc.sso.entity.response.UserInfo;
import com.uc.sso.exception.HttpRequestException;
import com.uc.sso.utils.OpenAPIEncryptUtil;
import com.uc.sso.utils.OpenApiCerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserCenterClient {

    private static final Logger log = LoggerFactory.getLogger(UserCenterClient.class);
    /**
     * sid
     */
    private String sid;
    /**
     * 请求地址
     */
    private String url;
    /**
     * 客户端证书的序列号
     */
    private String licenseSn;
    /**
     * sm4Key
     */
    private String sm4Key;
    /**
     * 私钥
     */
    private String sm2PrivateKey;
    /**
     * 公钥
     */
    private String sm2PublicKey;
    /**
     * Keyed by the certificate path string exactly as passed to init, so two spellings of the same
     * file give two separate clients; getInstance() without arguments works only while this holds
     * exactly one entry.
     */
    public static Map<String,UserCenterClient> clientMap = new HashMap<>();

    /**
     * 初始化客户端
     * 解密客户端证书，获取 sid, url, licenseSn, sm4, sm2, sm2PublicKey 信息
     *
     * @param cerPath 客户端证书路径
     */
    public static UserCenterClient init(String cerPath) {
        // The certificate is read and decrypted only on the first init for a path; later calls
        // return the cached instance, including any URL changed through setServerUrl or
        // setApiRoot.
        UserCenterClient client = clientMap.get(cerPath);
        if(client==null){
            String cerDataStr = readFileToString(cerPath);
            // 校验证书合法性，解密证书信息
            JSONObject cerData = OpenApiCerUtil.verifyCerAndDecrypt(cerDataStr);

            client = new UserCenterClient();
            // Each field comes from a key of the decrypted certificate JSON; the url stored here
            // is the base that endpoints are appended to and that the timestamp URL is derived
            // from.
            client.sid = cerData.getStr("sid");
            client.licenseSn = cerData.getStr("license_sn");
            client.sm2PrivateKey = cerData.getStr("sm2_private_key");
            client.sm2PublicKey = cerData.getStr("sm2_public_key");
            client.sm4Key = cerData.getStr("sm4_key");
            client.url = cerData.getStr("url");

            // Registering the client here is what lets getInstance find it later.
            clientMap.put(cerPath,client);
            log.info("初始化客户端成功 url:[{}] sid:[{}] licenseSn:[{}]",client.url,client.sid,client.licenseSn);
        }

        return client;
    }

    /**
     * 设置请求的地址
     * @param serverUrl 请求的地址
     */
    public void setServerUrl(String serverUrl) {
        log.info("修改用户中心请求地址，原：{}，新：{}", url, serverUrl);
        // The instance is shared through clientMap, so the new address applies to every caller
        // holding this client, for both API calls and the timestamp lookup.
        this.url = serverUrl;
    }

    /**
     * 设置API的根地址
     * 修改请求地址 apiRoot + "/openapi/uc/sso"
     * @param apiRoot API的根地址
     */
    public void setApiRoot(String apiRoot) {
        // For a root "X" the result is "X/openapi/uc/sso"; a root ending in "/" yields a double
        // slash, because nothing is trimmed.
        String newUrl = apiRoot + "/openapi/uc/sso";
        log.info("修改用户中心请求地址，原：{}，新：{}", url, newUrl);
        this.url = newUrl;
    }

    /**
     * 获取服务器时间差
     * 返回毫秒数
     * @return 服务器时间差(毫秒)
     */
    private static long getServerTimeDiff(UserCenterClient userCenterClient) {
        // For url "X/openapi/uc/sso" this gives "X/node/timestamp"; if the url lacks that segment,
        // replace changes nothing and the timestamp is requested from the url itself.
        String timeStampUrl = userCenterClient.url.replace("/openapi/uc/sso", "/node/timestamp");
        try {
            String responseJson = HttpUtil.get(timeStampUrl, 5000);
            JSONObject json = JSONUtil.parseObj(responseJson);
            long currentTimeMillis = System.currentTimeMillis();
            // A reply without a timestamp falls back to the local time, which makes the offset
            // zero.
            long serverTimestamp = Optional.ofNullable(json.getLong("timestamp")).orElse(currentTimeMillis);
            // Positive means the server clock is ahead, e.g. server 1000500 and local 1000000 give
            // 500.
            long serverTimeDiff = (serverTimestamp - currentTimeMillis);
            log.debug("获得机器时间差：{} timeStampUrl:{}", serverTimeDiff, timeStampUrl);
            return serverTimeDiff;
        } catch (Exception e) {
            log.warn("获取服务器时间戳失败，timeStampUrl：{}", timeStampUrl, e);
            // Any failure, such as a timeout after 5000 ms or a non-JSON body, is logged and
            // treated as no offset, so encryption still goes ahead with the local clock.
            return 0;
        }
    }

    /**
     * 获取实例
     * @return 客户端实例
     */
    public static UserCenterClient getInstance() {
        // Hutool's Assert throws IllegalArgumentException with these messages, both when nothing
        // is initialised and when several certificates are registered.
        Assert.isFalse(clientMap.isEmpty(), "请先调用init进行初始化");
        Assert.isTrue(clientMap.size()==1, "多个证书实例，请使用getInstance(String cerPath)获取实例");
        return clientMap.values().iterator().next();
    }

    /**
     * 获取实例
     * @return 客户端实例
     */
    public static UserCenterClient getInstance(String cerPath) {
        // The lookup must use the same path string that was given to init.
        UserCenterClient userCenterClient = clientMap.get(cerPath);
        Assert.notNull(userCenterClient, "请先调用init进行初始化");
        return userCenterClient;
    }

    /**
     * 读取 cerPath 文件到 String
     * @param filePath 文件路径
     * @return 文件内容
     */
    private static String readFileToString(String filePath) {
        Assert.notEmpty(filePath, "证书路径不能为空");
        try {
            // Reading through a File URI resolves a relative path against the working directory;
            // the bytes are decoded with the platform default charset. An IOException here only
            // logs and falls through to the classpath attempt.
            return new String(Files.readAllBytes(Paths.get(new File(filePath).toURI())));
        } catch (IOException e) {
            log.warn("Failed to read file in system: " + filePath);
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(UserCenterClient.class.getClassLoader().getResourceAsStream(filePath)))) {
            StringBuilder contentBuilder = new StringBuilder();
            String currentLine;
            while ((currentLine = br.readLine()) != null) {
                // Every line, including the last, gets "\n" appended, so classpath content always
                // ends with a newline and CRLF endings become LF, unlike the file-system branch.
                contentBuilder.append(currentLine).append("\n");
            }
            return contentBuilder.toString();
        } catch (IOException e) {
            // Reached only when both the file-system and classpath reads fail.
            throw new RuntimeException("Failed to read file: " + filePath, e);
        }
    }

    /**
     * 根据 ticket 获取登录令牌
     * 用户中心加密报文认证单点登录接口
     *
     * @param ucRequest 请求参数 ticket 需要保证有值
     * @return TokenInfo
     */
    public UserCenterResponse<TokenInfo> getTokenByTicket(UserCenterRequest ucRequest) {
        String ticket = ucRequest.getTicket();
        // trim().isEmpty() also rejects whitespace-only tickets such as "  "; the whole request
        // object is still serialized and sent, not just the ticket.
        Assert.isTrue(ticket != null && !ticket.isEmpty() && !ticket.trim().isEmpty(), "ticket不能为空");
        Map<String, String> encryptedData = buildEncryptedData(ucRequest);
        String endpoint = "/login/getTokenByTicket";
        return executeHttpRequest(encryptedData, endpoint, TokenInfo.class);
    }

    /**
     * 刷新 token
     * 用户中心加密报文刷新令牌接口
     *
     * @param ucRequest 请求参数 refreshToken 需要保证有值
     * @return TokenInfo
     */
    public UserCenterResponse<TokenInfo> refreshToken(UserCenterRequest ucRequest) {
        String refreshToken = ucRequest.getRefreshToken();
        // The same non-blank rule guards refreshToken; every other field of ucRequest travels with
        // it.
        Assert.isTrue(refreshToken != null && !refreshToken.isEmpty() && !refreshToken.trim().isEmpty(), "refreshToken不能为空");
        Map<String, String> encryptedData = buildEncryptedData(ucRequest);
        String endpoint = "/login/refreshToken";
        return executeHttpRequest(encryptedData, endpoint, TokenInfo.class);
    }

    /**
     * 获取用户信息
     * 用户中心加密报文获取用户信息接口
     *
     * @param ucRequest 请求参数 token 需要保证有值
     * @return UserInfo
     */
    public UserCenterResponse<UserInfo> getUserInfo(UserCenterRequest ucRequest) {
        String token = ucRequest.getToken();
        // The token is the only field checked; other fields of the request are sent as they are.
        Assert.isTrue(token != null && !token.isEmpty() && !token.trim().isEmpty(), "token不能为空");
        Map<String, String> encryptedData = buildEncryptedData(ucRequest);
        String endpoint = "/login/getUserInfo";
        return executeHttpRequest(encryptedData, endpoint, UserInfo.class);
    }

    /**
     * 获取应用列表
     * 用户中心加密报文获取应用列表接口
     *
     * @param ucRequest 请求参数 token 需要保证有值
     * @return AppInfo
     */
    public UserCenterResponse<List<AppInfo>> getAppList(UserCenterRequest ucRequest) {
        String token = ucRequest.getToken();
        Assert.isTrue(token != null && !token.isEmpty() && !token.trim().isEmpty(), "token不能为空");
        Map<String, String> encryptedData = buildEncryptedData(ucRequest);
        String endpoint = "/login/getAppList";
        // The list variant maps the decrypted data as a JSON array of AppInfo rather than a single
        // object.
        return executeHttpRequestList(encryptedData, endpoint, AppInfo.class);
    }

    /**
     * 添加应用权限
     * 用户中心加密报文添加应用权限接口
     *
     * @param ucRequest 请求参数 userCode 需要保证有值
     * @return String
     */
    public UserCenterResponse<String> addAppPermission(UserCenterRequest ucRequest) {
        String userCode = ucRequest.getUserCode();
        Assert.isTrue(userCode != null && !userCode.isEmpty() && !userCode.trim().isEmpty(), "userCode不能为空");
        Map<String, String> encryptedData = buildEncryptedData(ucRequest);
        String endpoint = "/login/addAppPerm";
        // With String.class the decrypted text is handed to the JSON mapper as the result type
        // rather than being returned as it is.
        return executeHttpRequest(encryptedData, endpoint, String.class);
    }

    /**
     * 获取机构详情
     * 用户中心加密报文获取机构详情接口
     *
     * @param ucRequest 请求参数 orgCode 需要保证有值
     * @return OrgInfo
     */
    public UserCenterResponse<OrgInfo> getOrgDetail(UserCenterRequest ucRequest) {
        String orgCode = ucRequest.getOrgCode();
        // Only orgCode is checked before encrypting the full request.
        Assert.isTrue(orgCode != null && !orgCode.isEmpty() && !orgCode.trim().isEmpty(), "orgCode不能为空");
        Map<String, String> encryptedData = buildEncryptedData(ucRequest);
        String endpoint = "/org/getOrgDetail";
        return executeHttpRequest(encryptedData, endpoint, OrgInfo.class);
    }

    /**
     * 获取区域详情
     * 用户中心加密报文获取区域详情接口
     *
     * @param ucRequest 请求参数 regionCode 需要保证有值
     * @return RegionInfo
     */
    public UserCenterResponse<RegionInfo> getRegionalInfo(UserCenterRequest ucRequest) {
        String regionCode = ucRequest.getRegionCode();
        // Only regionCode is checked before encrypting the full request.
        Assert.isTrue(regionCode != null && !regionCode.isEmpty() && !regionCode.trim().isEmpty(), "regionCode不能为空");
        Map<String, String> encryptedData = buildEncryptedData(ucRequest);
        String endpoint = "/regional/getRegionalInfo";
        return executeHttpRequest(encryptedData, endpoint, RegionInfo.class);
    }

    /**
     * 执行 http 请求
     * 业务状态码 code=0表示请求成功
     * 其他状态码表示请求失败 msg 字段包含错误信息
     *
     * @param encryptedData 加密后的数据
     * @param endpoint      请求地址
     * @param clazz         返回类型
     * @param <T>           返回类型
     * @return UserCenterResponse
     */
    private <T> UserCenterResponse<List<T>> executeHttpRequestList(Map<String, String> encryptedData, String endpoint, Class<T> clazz) {
        String response;
        try {
            response = sendHttpPostRequest(encryptedData, endpoint);
        } catch (IOException e) {
            log.error("IOException", e);
            // Transport IO failures are reported as business code 500, while HttpRequestException
            // keeps the HTTP status and error body it carries.
            return UserCenterResponse.of(500, "请求失败");
        } catch (HttpRequestException e) {
            log.error("HttpRequestException", e);
            return UserCenterResponse.of(e.getCode(), e.getMessage());
        }

        // The envelope is read as plain JSON for code and msg; the full response text, not one
        // field of it, is what gets passed to decryption.
        JSONObject json = JSONUtil.parseObj(response);
        String code = json.getStr("code");
        // getStr turns a numeric 0 into "0"; a missing code gives null and takes the failure path.
        if (!"0".equals(code)) {
            log.warn("SDK请求异常:{} 响应:{}", url + endpoint, response);
            String msg = json.getStr("msg");
            return UserCenterResponse.of(code, msg);
        }
        // A decrypted text that cannot be mapped to a list yields null, which is still wrapped as
        // a success.
        List<T> data = checkAndGetBusinessDataList(response, clazz);
        log.debug("SDK请求:{} 响应:{}", url + endpoint, JSONUtil.toJsonStr(data));
        return UserCenterResponse.of(data);
    }

    /**
     * 执行 http 请求
     * 业务状态码 code=0表示请求成功
     * 其他状态码表示请求失败 msg 字段包含错误信息
     *
     * @param encryptedData 加密后的数据
     * @param endpoint      请求地址
     * @param clazz         返回类型
     * @param <T>           返回类型
     * @return UserCenterResponse
     */
    private <T> UserCenterResponse<T> executeHttpRequest(Map<String, String> encryptedData, String endpoint, Class<T> clazz) {
        String response;
        try {
            response = sendHttpPostRequest(encryptedData, endpoint);
        } catch (IOException e) {
            log.error("IOException during sending HTTP POST request to " + endpoint, e);
            return UserCenterResponse.of(500, "请求失败");
        } catch (HttpRequestException e) {
            log.error("HttpRequestException during sending HTTP POST request to " + endpoint, e);
            return UserCenterResponse.of(e.getCode(), e.getMessage());
        }

        JSONObject json = JSONUtil.parseObj(response);
        String code = json.getStr("code");
        if (!"0".equals(code)) {
            log.warn("SDK请求异常:{} 响应:{}", url + endpoint, response);
            String msg = json.getStr("msg");
            return UserCenterResponse.of(code, msg);
        }
        // Same flow as the list variant, except that the decrypted data is mapped to a single
        // object of type T.
        T data = checkAndGetBusinessData(response, clazz);
        log.debug("SDK请求:{} 响应:{}", url + endpoint, JSONUtil.toJsonStr(data));
        return UserCenterResponse.of(data);
    }

    private Map<String, String> buildEncryptedData(UserCenterRequest ucRequest) {
        // Each call makes one timestamp request, and decrypting the reply makes another, so a
        // successful API call costs two extra HTTP round trips.
        return OpenAPIEncryptUtil.buildEncryptedData(JSONUtil.toJsonStr(ucRequest), sm4Key, sm2PrivateKey, getServerTimeDiff(this));
    }

    /**
     * Public so callers can encrypt an arbitrary string with this client's keys and current clock
     * offset.
     */
    public Map<String, String> buildEncryptedData(String data) {
        return OpenAPIEncryptUtil.buildEncryptedData(data, sm4Key, sm2PrivateKey, getServerTimeDiff(this));
    }

    /**
     * 发送 POST 请求
     * 请求地址：url + endpoint
     * 请求体：encryptedData
     * @param encryptedData 加密后的数据
     * @param endpoint      请求地址
     * @return 响应内容
     * @throws IOException IO异常
     */
    private String sendHttpPostRequest(Map<String, String> encryptedData, String endpoint) throws IOException {
        // For example, base "X/openapi/uc/sso" plus "/login/getTokenByTicket".
        String finalUrl = url + endpoint;
        // The branch depends on the substring "https" appearing anywhere in the URL; on the Hutool
        // branch the body is returned whatever the HTTP status.
        if (!url.contains("https")) {
            HttpResponse response = HttpRequest.post(finalUrl)
                    .header("license-sn", licenseSn)
                    .body(JSONUtil.toJsonStr(encryptedData))
                    .execute();
            return response.body();
        }

        try {
            // This local url shadows the field of the same name for the rest of the block.
            URL url = new URL(finalUrl);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("license-sn", licenseSn);  // 设置 licenseSn 请求头
            try (OutputStream os = connection.getOutputStream()) {
                // The JSON body is encoded with the platform default charset.
                os.write(JSONUtil.toJsonStr(encryptedData).getBytes());
            }

            int responseCode = connection.getResponseCode();
            // Any status other than exactly 200 reads the error stream and throws, and the callers
            // turn that into a response carrying this status.
            if (responseCode != 200) {
                StringBuilder errorResponse = new StringBuilder();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()))) {
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        errorResponse.append(inputLine);
                    }
                }
                throw new HttpRequestException(responseCode, errorResponse.toString());
            }

            StringBuilder response = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    // Lines are joined with no separator, which is enough for a JSON body.
                    response.append(inputLine);
                }
            }
            return response.toString();
        } catch (HttpRequestException e) {
            // Rethrown unchanged so the caller sees the real HTTP status instead of the generic
            // wrapper below.
            throw e;
        } catch (Exception e) {
            log.error("请求失败 url:{}", finalUrl, e);
            // Every other failure, connection errors included, becomes an IOException, which
            // callers report as code 500.
            throw new IOException("SSL Handshake Failed", e);
        }
    }

    /**
     * 校验并获取业务响应结果
     *
     * @param encryptedData 加密后的数据
     * @param clazz         返回类型
     * @param <T>           返回类型
     * @return 响应结果
     */
    private <T> T checkAndGetBusinessData(String encryptedData, Class<T> clazz) {
        // Only mapping errors are caught here; anything thrown during decryption propagates out to
        // the API caller.
        String decryptResponse = decryptData(encryptedData);
        try {
            // A mapping failure is logged and returns null, so the caller still gets a success
            // response with null data.
            return JSONUtil.toBean(decryptResponse, clazz);
        } catch (Exception e) {
            log.error("JSON 解析失败", e);
            return null;
        }
    }

    public String decryptData(String encryptedData) {
        // Decrypts with the SM4 key, the SM2 public key from the certificate and a freshly fetched
        // clock offset.
        return OpenAPIEncryptUtil.checkAndGetBusinessData(encryptedData, sm4Key, sm2PublicKey, getServerTimeDiff(this));
    }

    private <T> List<T> checkAndGetBusinessDataList(String encryptedData, Class<T> clazz) {
        String decryptResponse = decryptData(encryptedData);
        try {
            // Returns null on a mapping failure, in the same way as the single-object version.
            return JSONUtil.toList(decryptResponse, clazz);
        } catch (Exception e) {
            log.error("JSON 解析失败", e);
            return null;
        }
    }
}
