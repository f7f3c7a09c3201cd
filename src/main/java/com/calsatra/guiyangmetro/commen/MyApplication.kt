/*
 * Installs MultiDex when the base context attaches, then in onCreate initialises Utils and stores
 * itself as a global instance.
 */
package com.calsatra.guiyangmetro.commen

import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex
import com.calsatra.guiyangmetro.utils.Utils

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        MyApplication.instance=this
    }
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this);
    }
    companion object {
        /**
         * It is set only in onCreate, so reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: MyApplication
    }
}
