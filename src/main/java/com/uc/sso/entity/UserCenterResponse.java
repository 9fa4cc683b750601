/*
 * Envelope for user center answers: code is the business status as text, where "0" means success,
 * msg holds the error text and data the payload. The one-argument of builds a "0" success around
 * data.
 */
package com.uc.sso.entity;

import lombok.Data;

/**
 * @ClassName UserCenterResponse
 * @Description 用户中心响应，code=0表示请求成功，否则msg为错误信息
 */
@Data
public class UserCenterResponse<T> {
    /**
     * 业务状态码
     */
    private String code;

    /**
     * 错误信息
     */
    private String msg;

    /**
     * 业务数据
     */
    private T data;

    public static <T> UserCenterResponse<T> of(T data) {
        UserCenterResponse<T> response = of("0", null);
        response.setData(data);
        return response;
    }

    public static <T> UserCenterResponse<T> of(String code, String msg) {
        UserCenterResponse<T> response = new UserCenterResponse<>();
        response.setCode(code);
        response.setMsg(msg);
        return response;
    }

    /**
     * Converts the int with String.valueOf, so of(401, m) stores code "401".
     */
    public static <T> UserCenterResponse<T> of(int code, String msg) {
        return of(String.valueOf(code), msg);
    }
}
