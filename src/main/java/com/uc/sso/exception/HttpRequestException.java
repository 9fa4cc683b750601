/*
 * Unchecked exception that keeps an int code beside its message; the code is read through its
 * generated getter.
 */
package com.uc.sso.exception;

import lombok.Getter;

/**
 * @ClassName HttpRequestException
 * @Description 用户中心返回非200状态码时抛出，code为HTTP状态码
 */
@Getter
public class HttpRequestException extends RuntimeException {
    /**
     * HTTP状态码
     */
    private final int code;

    public HttpRequestException(int code, String message) {
        super(message);
        this.code = code;
    }
}
