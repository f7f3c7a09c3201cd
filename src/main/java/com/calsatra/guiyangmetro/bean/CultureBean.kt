/*
 * Culture item data: only icon comes from the constructor, and every other field is a read-only
 * val with a fixed default.
 */
package com.calsatra.guiyangmetro.bean

class CultureBean(val icon: String) {

    val title: String = ""

    val detail_url: String? = null

    val id: Int = 0

    val culture_type: String? = null

    val create_at: String? = null

    val content: String? = null

}
