/*
 * An immutable direction and next string pair, with data-class equality and copy.
 */
package com.calsatra.guiyangmetro.bean

data class Direction1(val direction: String, val next: String)
