/*
 * A mutable holder of an integer icon and a title string, both settable after construction.
 */
package com.calsatra.guiyangmetro.bean

class InfoBean(var icon: Int, var title:String) {

}
