/*
 * Generic response envelope filled by Gson; data stays null when absent.
 */
package com.calsatra.guiyangmetro.http

/**
 * Every answer of the backend: code 200 on success, a message, and the payload.
 */
class BaseHttps<T> {
    var code: Int = 0
    var message: String? = null
    var data: T? = null
}
