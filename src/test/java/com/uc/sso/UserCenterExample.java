/*
 * Walks a certificate path and a sign-on ticket, given as args[0] and args[1], through each client
 * call in turn and prints each response as JSON. One request object gathers the ticket, then the
 * token pair, then the user, org and region codes. Each call therefore reads fields that earlier
 * answers filled.
 */
package com.uc.sso;

import cn.hutool.json.JSONUtil;
import com.uc.sso.entity.UserCenterResponse;
import com.uc.sso.entity.request.UserCenterRequest;
import com.uc.sso.entity.response.TokenInfo;
import com.uc.sso.entity.response.UserInfo;

/**
 * 示例：用客户端证书与单点登录 ticket 走一遍 SDK 的各个接口。参数：证书路径 ticket
 */
public class UserCenterExample {

    public static void main(String[] args) {
        UserCenterClient client = UserCenterClient.init(args[0]);
        UserCenterRequest request = new UserCenterRequest();
        request.setTicket(args[1]);
        UserCenterResponse<TokenInfo> tokens = print("getTokenByTicket", client.getTokenByTicket(request));
        request.setToken(tokens.getData().getToken());
        request.setRefreshToken(tokens.getData().getRefreshToken());
        UserInfo user = print("getUserInfo", client.getUserInfo(request)).getData();
        request.setUserCode(user.getUserCode());
        request.setOrgCode(user.getOrgCode());
        request.setRegionCode(user.getRegionalCode());
        print("getOrgDetail", client.getOrgDetail(request));
        print("getRegionalInfo", client.getRegionalInfo(request));
        print("addAppPermission", client.addAppPermission(request));
        print("getAppList", client.getAppList(request));
        // Refresh runs last; against UserCenterStub it drops the old token, which the calls above
        // still use.
        print("refreshToken", client.refreshToken(request));
    }

    private static <T> UserCenterResponse<T> print(String name, UserCenterResponse<T> response) {
        System.out.println(name + ": " + JSONUtil.toJsonStr(response));
        return response;
    }
}
