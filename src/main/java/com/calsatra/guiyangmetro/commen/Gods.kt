/*
 * Declares one no-argument hello method for implementers to define.
 */
package com.calsatra.guiyangmetro.commen

/**
 * 接口的一些基本语法
 * 抽象方法规定一下标准而已
 */
interface Gods {
    fun hello()
}
