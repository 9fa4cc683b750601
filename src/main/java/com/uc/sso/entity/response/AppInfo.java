/*
 * Carries one application's response fields; Lombok's @Data generates the accessors, equals,
 * hashCode and toString, so the class holds no logic.
 */
package com.uc.sso.entity.response;

import lombok.Data;

/**
 * isOpen is a String rather than a boolean, so callers compare it against the letter codes.
 */
@Data
public class AppInfo {

    /**
     * 应用sid
     */
    private String sid;

    /**
     * 应用名称
     */
    private String appName;

    /**
     * 应用类型
     */
    private String appType;

    /**
     * 应用url
     */
    private String appUrl;

    /**
     * 应用备用url
     */
    private String appSpareUrl;

    /**
     * 是否开启 Y：开启；N：禁用；
     */
    private String isOpen;
}
