package com.uc.sso.entity.response;

import lombok.Data;

/**
 * @ClassName TokenInfo
 * @Description 登录令牌信息
 */
@Data
public class TokenInfo {
    /**
     * 登录令牌
     */
    private String token;

    /**
     * 刷新令牌
     */
    private String refreshToken;
}
