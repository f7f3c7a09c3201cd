package com.calsatra.guiyangmetro.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson fills detailUrl from the JSON key "create_at", not "detail_url".
 */
class BannerBean : Serializable {
    @SerializedName("big_img")
    var bigImg: String? = null
    @SerializedName("create_at")
    var detailUrl: String? = null
}
