/*
 * An empty open base class that other beans can extend; it holds no data.
 */
package com.calsatra.guiyangmetro.bean

open class BaseBean
