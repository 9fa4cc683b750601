package com.uc.sso.entity.response;

import lombok.Data;

/**
 * @ClassName OrgInfo
 * @Description 组织信息
 */
@Data
public class OrgInfo {
    /**
     * 机构编码
     */
    private String orgCode;

    /**
     * 机构名称
     */
    private String orgName;

    /**
     * 行政区划编码
     */
    private String regionalCode;

    /**
     * 上级机构编码
     */
    private String parentOrgCode;

    /**
     * 机构类型
     */
    private String orgType;

    /**
     * 统一社会信用代码
     */
    private String creditCode;

    /**
     * 电话
     */
    private String orgTelPhone;

    /**
     * 联系人
     */
    private String orgPerson;
}
