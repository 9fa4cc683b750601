package com.uc.sso.entity.response;

import lombok.Data;

/**
 * @ClassName RegionInfo
 * @Description 行政区划信息
 */
@Data
public class RegionInfo {
    /**
     * 行政区划编码
     */
    private String regionCode;

    /**
     * 行政区划名称
     */
    private String regionName;

    /**
     * 父行政区划编码
     */
    private String parentOrgCode;

    /**
     * 行政区划简称
     */
    private String abbreviation;

    /**
     * 行政区划版本号
     */
    private String regionVersion;

    /**
     * 行政区划层级
     */
    private String regionLevel;
}
