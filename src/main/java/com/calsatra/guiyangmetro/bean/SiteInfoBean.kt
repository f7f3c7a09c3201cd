/*
 * Holds the detail record of one site; fields are mutable, nullable and default to null, while id
 * defaults to zero.
 */
package com.calsatra.guiyangmetro.bean

class SiteInfoBean {
    var add_user: String? = null
    var address: String? = null
    var create_at: String? = null
    var desc: String? = null
    var facilities_name: String? = null
    /**
     * The private setter blocks outside assignment, so only reflective deserialization fills icon.
     */
    var icon: String? = null
        private set
    var id: Int = 0
    var image: String? = null
    var latitude: String? = null
    var longitude: String? = null
    var name: String? = null
    var site_id: String? = null
    var transit: String? = null
    var update_at: String? = null
    var update_user: String? = null


}
