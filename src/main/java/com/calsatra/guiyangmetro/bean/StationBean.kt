/*
 * Holds one station content item, Serializable so it can be passed whole.
 */
package com.calsatra.guiyangmetro.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class StationBean : Serializable {
    var id: Int = 0
    /**
     * JSON key create_at maps to createAt.
     */
    @SerializedName("create_at")
    var createAt: String? = null
    var title: String? = null
    var desc: String? = null
    var url: String? = null
    var img: String? = null
}
