/*
 * Stores string settings, such as the login token, in the private "guiyangmetro" preferences. Each
 * access fetches the file through Utils, so Utils.init must run first; apply writes to disk later,
 * but reads see the value at once.
 */
package com.calsatra.guiyangmetro.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Key-value settings kept in SharedPreferences; a missing key reads as "".
 */
class SPUtils private constructor() {
    private val sp: SharedPreferences
        get() = Utils.getApp().getSharedPreferences("guiyangmetro", Context.MODE_PRIVATE)

    fun put(key: String, value: String) = sp.edit().putString(key, value).apply()

    fun getString(key: String): String = sp.getString(key, "") ?: ""

    fun remove(key: String) = sp.edit().remove(key).apply()

    companion object {
        @get:JvmName("instance")
        val instance = SPUtils()

        fun getInstance(): SPUtils = instance
    }
}
