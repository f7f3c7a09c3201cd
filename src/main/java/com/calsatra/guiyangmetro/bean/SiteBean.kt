/*
 * Holds one station site record whose properties start empty and have private setters, so outside
 * code cannot assign them and only reflection-based deserialization such as Gson fills them.
 */
package com.calsatra.guiyangmetro.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class SiteBean : Serializable {
    var id: Int = 0
        private set
    var site_name: String? = null
        private set
    var longitude: String? = null
        private set
    var latitude: String? = null
        private set
    var pinying: String? = null
        private set
    var metro_name: String? = null
        private set
    var line_status: String? = null
        private set
    /**
     * Gson reads the JSON key first_letter into this property.
     */
    @SerializedName("first_letter")
    var letter: String? = null
        private set

}
