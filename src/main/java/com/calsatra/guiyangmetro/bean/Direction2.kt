/*
 * The same shape as Direction1: a direction and a next string, as a data class.
 */
package com.calsatra.guiyangmetro.bean

data class Direction2(val direction: String, val next: String)
