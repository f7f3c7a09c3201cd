/*
 * Profile payload returned by the backend: login token, nickname, avatar URL.
 */
package com.calsatra.guiyangmetro.bean

class UserInfoBean {
    var token: String? = null
    var nickname: String? = null
    var avatar: String? = null
}
