/*
 * Declares the app's HTTP endpoints as a Retrofit service whose calls all return RxJava 1
 * Observables, with paths relative to the Retrofit base URL. Most calls parse the reply into a
 * BaseHttps wrapper around the bean for that endpoint, while getData and getWebContent hand back
 * the raw ResponseBody. Ten of the POST calls send form fields together with a separate "sign"
 * field, which callers must compute beforehand (SignUtil.sign builds such a value). Banner, site
 * list, notice and upload calls send no sign.
 */
package com.calsatra.guiyangmetro.commen

import com.calsatra.guiyangmetro.bean.BannerBean
import com.calsatra.guiyangmetro.bean.CultureBean
import com.calsatra.guiyangmetro.bean.NearbyStationBean
import com.calsatra.guiyangmetro.bean.NoticeBean
import com.calsatra.guiyangmetro.bean.SiteBean
import com.calsatra.guiyangmetro.bean.SiteInfoBean
import com.calsatra.guiyangmetro.bean.StationBean
import com.calsatra.guiyangmetro.bean.UserInfoBean
import com.calsatra.guiyangmetro.http.BaseHttps
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url
import rx.Observable

interface Api {
    /**
     * The body is returned unparsed, so the subscriber has to read the stream and release it.
     */
    @GET("api")
    fun getData(): Observable<ResponseBody>

    //注册
    @FormUrlEncoded
    @POST("user/register")
    fun register(@FieldMap map: Map<String,String>,@Field("sign") sign: String): Observable<BaseHttps<Any>>

    //发送验证码
    @FormUrlEncoded
    @POST("user/sender")
    fun sendCode(@Field("phone") phone: String, @Field("sign") sign: String): Observable<BaseHttps<Any>>

    /**
     * Logs in with phone and password sent as form fields beside the sign, and parses the user
     * data into UserInfoBean.
     */
    @FormUrlEncoded
    @POST("user/login")
    fun login(@Field("phone") phone: String, @Field("password") password: String, @Field("sign") sign: String): Observable<BaseHttps<UserInfoBean>>

    // 获取H5 内容
    @GET
    fun getWebContent(@Url url: String): Observable<ResponseBody>

    // 轮播图
    @POST("index/get_banner")
    fun getHomeBanner(): Observable<BaseHttps<List<StationBean>>>
    //获取站点名称列表
    @POST("subway/get_site")
    fun getSiteList(): Observable<BaseHttps<List<SiteBean>>>
    //获取附近站点
    @FormUrlEncoded
    @POST("subway/get_site_location")
    fun getNearByStation(@Field("longitude") longitude: Double,
                       @Field("latitude") latitude: Double,
                       @Field("sign") sign: String): Observable<BaseHttps<NearbyStationBean>>

    //获取站点详情
    @FormUrlEncoded
    @POST("subway/get_around")
    fun getAroundInfo(@Field("site_id") site_id: String, @Field("type") type: String, @Field("sign") sign: String): Observable<BaseHttps<List<SiteInfoBean>>>
    //公告内容
    @POST("index/get_announcement_banner")
    fun getNoticeBanner():Observable<BaseHttps<List<BannerBean>>>
    /**
     * A POST with no body and no sign, like the other index list and banner calls.
     */
    @POST("index/get_announcement_list")
    fun getNoticeList():Observable<BaseHttps<List<NoticeBean>>>

    /**
     * Fetches culture and history entries filtered by type_id, plus the sign.
     */
    @FormUrlEncoded
    @POST("index/get_culture_history_list")
    fun getCultureList(@Field("type_id")type_id: String, @Field("sign") sign: String):Observable<BaseHttps<List<CultureBean>>>


    //获取用户信息
    @FormUrlEncoded
    @POST("user/getUser")
    fun getUserInfo(@Field("sign") sign: String): Observable<BaseHttps<UserInfoBean>>

    //修改用户简单信息
    @FormUrlEncoded
    @POST("user/updateUser")
    fun updateUserInfo(@FieldMap map: Map<String,String>, @Field("sign") sign: String): Observable<BaseHttps<Any>>

    /**
     *   快捷登录
     */
    @FormUrlEncoded
    @POST("user/Logging")
    fun quickLogin(@Field("phone") phone: String, @Field("code") code: String, @Field("sign") sign: String): Observable<BaseHttps<UserInfoBean>>

    /**
     *   修改密码
     */
    @FormUrlEncoded
    @POST("user/updatePassword")
    fun updatePassword(@FieldMap map: Map<String,String>, @Field("sign") sign: String): Observable<BaseHttps<Any>>

    @Multipart
    @POST("file/upload")
    fun upload(@Part file: MultipartBody.Part):Observable<BaseHttps<String>>

}
