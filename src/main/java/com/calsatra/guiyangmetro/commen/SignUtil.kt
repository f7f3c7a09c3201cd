/*
 * Builds a request signature from key and value pairs concatenated in the TreeMap's sorted key
 * order, then applies encode twice and upper-cases the result.
 */
package com.calsatra.guiyangmetro.commen

import com.calsatra.guiyangmetro.utils.encode
import java.util.TreeMap

class SignUtil {
    companion object {
        fun sign(data:TreeMap<String,Any>):String{
            var content = ""
            for (me in data){
                // For example, {"b":2,"a":1} concatenates to "a1b2".
                content+= "${me.key}${me.value}"
            }
            return (content.encode().encode()).toUpperCase()
        }
    }
}
