package com.uc.sso.entity.request;

import lombok.Data;

/**
 * @ClassName UserCenterRequest
 * @Description 用户中心请求参数
 */
@Data
public class UserCenterRequest {
    /**
     * 单点登录票据
     */
    private String ticket;

    /**
     * 刷新令牌
     */
    private String refreshToken;

    /**
     * 登录令牌
     */
    private String token;

    /**
     * 用户编码
     */
    private String userCode;

    /**
     * 机构编码
     */
    private String orgCode;

    /**
     * 行政区划编码
     */
    private String regionCode;
}
