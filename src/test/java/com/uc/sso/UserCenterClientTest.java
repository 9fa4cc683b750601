/*
 * Drives UserCenterClient end to end against two local UserCenterStub servers, one HTTP and one
 * HTTPS, each started once for the whole class. Each test writes its own certificate and passes it
 * to UserCenterClient.init, which caches one client per certificate path. Tickets are fetched from
 * the stub's /sso/login page and then exchanged through the client. Tickets, tokens and app grants
 * that one test changes stay in the shared stubs for the tests run after it.
 */
package com.uc.sso;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.FileUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.uc.sso.dto.UserSyncPushDTO;
import com.uc.sso.entity.UserCenterResponse;
import com.uc.sso.entity.request.UserCenterRequest;
import com.uc.sso.entity.response.AppInfo;
import com.uc.sso.entity.response.RegionInfo;
import com.uc.sso.entity.response.TokenInfo;
import com.uc.sso.entity.response.UserInfo;
import com.uc.sso.stub.UserCenterStub;
import com.uc.sso.utils.OpenAPIEncryptUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.uc.sso.stub.UserCenterStub.API;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * 经 UserCenterClient 调用本测试自己启动的用户中心替身（stubs/）；init 按证书路径缓存，每个客户端各用一个证书路径
 */
class UserCenterClientTest {
    private static UserCenterStub stub;
    private static UserCenterStub httpsStub;

    @BeforeAll
    static void startStubs() throws Exception {
        // Port 0 lets the system choose a free port; getRoot then reports that port for every
        // certificate written later.
        stub = new UserCenterStub(0, "target/stub.cer", false);
        httpsStub = new UserCenterStub(0, "target/stub-https.cer", true);
    }

    @AfterAll
    static void stopStubs() {
        stub.stop();
        httpsStub.stop();
    }

    @Test
    void initVerifiesCertificateFromFileOrClasspathAndCachesByPath() {
        // clientMap is static and other tests may already have filled it, so it is emptied first;
        // getInstance() then has no client and must refuse.
        UserCenterClient.clientMap.clear();
        assertRefused("请先调用init进行初始化", UserCenterClient::getInstance);
        UserCenterClient fromFile = client(stub, "init");
        assertSame(fromFile, UserCenterClient.init("target/init.cer"));
        assertSame(fromFile, UserCenterClient.getInstance());

        // Under Maven, target/test-classes is on the test classpath, so the bare name on the next
        // line can be found there and not in the working directory.
        stub.writeCertificate("target/test-classes/init-classpath.cer", stub.getRoot() + API);
        UserCenterClient fromClasspath = UserCenterClient.init("init-classpath.cer");
        assertEquals("杭州市", fromClasspath.getRegionalInfo(region("330100")).getData().getRegionName());
        assertSame(fromClasspath, UserCenterClient.getInstance("init-classpath.cer"));
        // With two clients cached, getInstance() without a path cannot pick one and must refuse.
        assertRefused("多个证书实例，请使用getInstance(String cerPath)获取实例", UserCenterClient::getInstance);

        // Decrypts the data in target/init.cer with the access_secret the certificate carries,
        // swaps the url and re-encrypts under the same secret, but keeps the old signature. The
        // stub signed the old encrypted data, so init must reject this certificate.
        JSONObject cer = JSONUtil.parseObj(Base64.decodeStr(FileUtil.readUtf8String(new File("target/init.cer"))));
        String secret = cer.getStr("access_secret");
        JSONObject info = JSONUtil.parseObj(OpenAPIEncryptUtil.sm4Decrypt(secret, cer.getStr("data")));
        cer.set("data", OpenAPIEncryptUtil.sm4Encrypt(secret, info.set("url", "https://127.0.0.1:1" + API).toString()));
        FileUtil.writeUtf8String(Base64.encode(cer.toString()), new File("target/tampered.cer"));
        assertRefused("签名校验失败", () -> UserCenterClient.init("target/tampered.cer"));
    }

    @Test
    void setApiRootMovesClientToAnotherServer() {
        // This certificate names port 1; the lookup below is expected to reach the stub through
        // the root that setApiRoot sets.
        stub.writeCertificate("target/moved.cer", "http://127.0.0.1:1" + API);
        UserCenterClient client = UserCenterClient.init("target/moved.cer");
        client.setApiRoot(stub.getRoot());
        assertEquals("杭州市", client.getRegionalInfo(region("330100")).getData().getRegionName());
    }

    @Test
    void ticketIsExchangedOnceForTheTicketUsersToken() {
        UserCenterClient client = client(stub, "ticket");
        assertRefused("ticket不能为空", () -> client.getTokenByTicket(new UserCenterRequest()));
        UserCenterRequest request = new UserCenterRequest();
        request.setTicket(HttpUtil.get(stub.getRoot() + "/sso/login?userCode=U002"));
        TokenInfo tokens = client.getTokenByTicket(request).getData();
        assertEquals("U002", userInfo(client, tokens.getToken()).getData().getUserCode());
        // The stub removes a ticket once it is exchanged, so the second exchange gets an error
        // code and no tokens.
        assertNotEquals("0", client.getTokenByTicket(request).getCode());
    }

    @Test
    void refreshTokenReplacesTheOldToken() {
        UserCenterClient client = client(stub, "refresh");
        TokenInfo old = login(client, "U001");
        UserCenterRequest request = new UserCenterRequest();
        request.setRefreshToken(old.getRefreshToken());
        TokenInfo renewed = client.refreshToken(request).getData();
        assertEquals("U001", userInfo(client, renewed.getToken()).getData().getUserCode());
        // Refreshing removes both the refresh token and the old token from the stub, so the old
        // token no longer finds a user.
        assertNotEquals("0", userInfo(client, old.getToken()).getCode());
    }

    @Test
    void addAppPermissionGrantsTheCallingApplication() {
        UserCenterClient client = client(stub, "apps");
        UserCenterRequest request = new UserCenterRequest();
        request.setToken(login(client, "U002").getToken());
        assertEquals(Collections.singletonList("APP-OA"), sids(client.getAppList(request)));
        request.setUserCode("U002");
        // The stub grants the sid from its certificate, APP-DEMO in its data, to the user named by
        // userCode. The grant stays in the shared stub for the rest of the run.
        assertEquals("0", client.addAppPermission(request).getCode());
        assertEquals(Arrays.asList("APP-DEMO", "APP-OA"), sids(client.getAppList(request)));
    }

    @Test
    void orgAndRegionAreReadByCode() {
        UserCenterClient client = client(stub, "org");
        UserCenterRequest request = region("330106");
        request.setOrgCode("ORG-XH-01");
        assertEquals("ORG-HZ-01", client.getOrgDetail(request).getData().getParentOrgCode());
        assertEquals("西湖区", client.getRegionalInfo(request).getData().getRegionName());
        request.setOrgCode("ORG-NONE");
        assertNotEquals("0", client.getOrgDetail(request).getCode());
    }

    @Test
    void httpsCallAndHttpErrorAsCodeAndMessage() {
        UserCenterClient client = client(httpsStub, "https");
        assertEquals("杭州市", client.getRegionalInfo(region("330100")).getData().getRegionName());

        // stranger holds the HTTP stub's certificate but is pointed at the HTTPS stub. That stub's
        // license-sn check answers HTTP 401 with a JSON failure body, and the client is expected
        // to return the status as code and the raw body as msg.
        UserCenterClient stranger = client(stub, "stranger");
        stranger.setServerUrl(httpsStub.getRoot() + API);
        UserCenterResponse<RegionInfo> refused = stranger.getRegionalInfo(region("330100"));
        assertEquals("401", refused.getCode());
        assertEquals("401", JSONUtil.parseObj(refused.getMsg()).getStr("code"));
    }

    @Test
    void packetsAreStampedWithTheServersTime() {
        // 600 000 ms is ten minutes, beyond the skew that OpenAPIEncryptUtilTest shows is refused
        // at 301 000 ms. This call passes only if the client stamps its packets with the time the
        // stub serves at /node/timestamp.
        stub.clockOffset = 600_000;
        try {
            assertEquals("0", client(stub, "clock").getRegionalInfo(region("330100")).getCode());
        } finally {
            // The stub is shared, so the skew is reset even when the assertion fails.
            stub.clockOffset = 0;
        }
    }

    @Test
    void ownPacketIsSealedAndOpened() {
        UserCenterClient client = client(stub, "sync");
        UserSyncPushDTO user = new UserSyncPushDTO();
        user.setUserCode("U001");
        user.setUserState("F");
        // Seals the text with the certificate's own keys; decryptData must open the packet's JSON
        // text back to an equal user.
        Map<String, String> packet = client.buildEncryptedData(JSONUtil.toJsonStr(user));
        assertEquals(user, JSONUtil.toBean(client.decryptData(JSONUtil.toJsonStr(packet)), UserSyncPushDTO.class));
    }

    private static UserCenterClient client(UserCenterStub server, String name) {
        String cerPath = "target/" + name + ".cer";
        server.writeCertificate(cerPath, server.getRoot() + API);
        return UserCenterClient.init(cerPath);
    }

    private static TokenInfo login(UserCenterClient client, String userCode) {
        UserCenterRequest request = new UserCenterRequest();
        // Tickets always come from the HTTP stub, so this helper suits only clients whose
        // certificate was written by stub.
        request.setTicket(HttpUtil.get(stub.getRoot() + "/sso/login?userCode=" + userCode));
        return client.getTokenByTicket(request).getData();
    }

    private static UserCenterResponse<UserInfo> userInfo(UserCenterClient client, String token) {
        UserCenterRequest request = new UserCenterRequest();
        request.setToken(token);
        return client.getUserInfo(request);
    }

    private static UserCenterRequest region(String regionCode) {
        UserCenterRequest request = new UserCenterRequest();
        request.setRegionCode(regionCode);
        return request;
    }

    private static List<String> sids(UserCenterResponse<List<AppInfo>> apps) {
        return apps.getData().stream().map(AppInfo::getSid).collect(Collectors.toList());
    }

    private static void assertRefused(String message, Runnable call) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, call::run).getMessage());
    }
}
