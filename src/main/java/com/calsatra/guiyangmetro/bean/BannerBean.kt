/*
 * A serializable banner entry whose fields Gson fills from the big_img and detail_url JSON keys.
 */
package com.calsatra.guiyangmetro.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class BannerBean : Serializable {
    @SerializedName("big_img")
    var bigImg: String? = null
    @SerializedName("detail_url")
    var detailUrl: String? = null
}
