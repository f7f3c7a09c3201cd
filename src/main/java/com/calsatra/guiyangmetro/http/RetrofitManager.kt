/*
 * Builds one Retrofit client for the whole process and hands out Api services that return RxJava
 * observables. The retrofit instance is created lazily on first use, so Utils.init must already
 * have run. Its OkHttp interceptor reads the token from SPUtils on every request, so a login or
 * logout takes effect on the next call without rebuilding anything. toSubscribe runs the work on
 * the io scheduler and delivers results on the main thread.
 */
package com.calsatra.guiyangmetro.http

import com.calsatra.guiyangmetro.R
import com.calsatra.guiyangmetro.commen.Api
import com.calsatra.guiyangmetro.utils.SPUtils
import com.calsatra.guiyangmetro.utils.Utils
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable
import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Reaches the backend at the base_url setting. Every request carries the stored login token in
 * the "token" header, so the server knows whose profile it touches.
 */
class RetrofitManager private constructor() {
    /**
     * The renamed getter avoids a JVM signature clash with getService(). Each RetrofitManager
     * creates a new Api proxy over the shared retrofit.
     */
    @get:JvmName("service")
    val service: Api = retrofit.create(Api::class.java)

    fun getService(): Api = service

    companion object {
        private val retrofit: Retrofit by lazy {
            val client = OkHttpClient.Builder().addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("token", SPUtils.instance.getString("token")).build())
            }.build()
            Retrofit.Builder()
                .baseUrl(Utils.getApp().getString(R.string.base_url))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
        }

        fun builder(): RetrofitManager = RetrofitManager()

        /**
         * Requests run on the io scheduler; the observer is called on the main thread until the
         * returned subscription is cancelled.
         */
        fun <T> toSubscribe(observable: Observable<T>, observer: Observer<T>): Subscription =
            observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer)
    }
}

fun <T> toSubscribe(observable: Observable<T>, observer: Observer<T>) = RetrofitManager.toSubscribe(observable, observer)

@JvmName("subscribeWith")
fun <T> Observable<T>.toSubscribe(observer: Observer<T>) = RetrofitManager.toSubscribe(this, observer)
