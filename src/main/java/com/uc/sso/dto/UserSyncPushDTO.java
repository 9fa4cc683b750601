package com.uc.sso.dto;

import lombok.Data;

/**
 * @ClassName UserSyncPushDTO
 * @Description 同步用户信息dto
 */
@Data
public class UserSyncPushDTO {
    /**
     * 用户类型
     * 0:部门管理人;1：个人；2：市场主体监管人（执法人员）
     */
    private Integer userType;

    /**
     * 用户编码
     */
    private String userCode;

    /**
     * 用户名
     */
    private String username;

    /**
     * 身份证号
     */
    private String idNumber;

    /**
     * 真实姓名
     */
    private String realname;

    /**
     * 电话
     */
    private String telPhone;

    /**
     * 职务
     */
    private String position;

    /**
     * 行政编码
     */
    private String orgCode;

    /**
     * 行政单位
     */
    private String orgName;

    /**
     * 行政区划编码
     */
    private String regionalCode;

    /**
     * 行政区划名称
     */
    private String regionName;

    /**
     * 身份识别状态
     */
    private Integer identityState;

    /**
     * 状态 A：可用；D：删除；F：冻结；
     */
    private String userState;
}
