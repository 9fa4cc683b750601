package com.uc.sso.entity.response;

import com.uc.sso.dto.UserSyncPushDTO;

/**
 * @ClassName UserInfo
 * @Description 用户信息，字段同 UserSyncPushDTO
 */
public class UserInfo extends UserSyncPushDTO {
}
