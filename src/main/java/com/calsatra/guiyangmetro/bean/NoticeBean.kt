/*
 * Holds one notice record; every field is nullable and starts null.
 */
package com.calsatra.guiyangmetro.bean

import java.io.Serializable

class NoticeBean : Serializable {
    var id: Int? = null
    var title: String? = null
    var create_at: String? = null
    var icon: String? = null
    var detail_url: String? = null
}
