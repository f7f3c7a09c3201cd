/*
 * Hosts five tab fragments under one bottom bar and fetches a single location fix. The bars and
 * fragments lists share indices, and onClick sends each tap to showAndHide, which hides the
 * current fragment and adds or shows the chosen one. Each fragment is tagged with its index so a
 * recreated activity can find it again. choosePosition is the state these methods share, and it
 * must name the fragment on screen. Location starts only once fine location permission is held,
 * and the listener posts the first usable fix through EventBus.
 */
package com.calsatra.guiyangmetro

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.calsatra.guiyangmetro.commen.BaseActivity
import kotlinx.android.synthetic.main.activity_main_page.*
import org.greenrobot.eventbus.EventBus

class MainPageActivity : BaseActivity() , View.OnClickListener{

    lateinit var decorView:View
    val fm = supportFragmentManager
    var myListener = MyLocationListener()

    /**
     * autoObtainLocationPermission sends this code and onRequestPermissionsResult matches on it,
     * so both must use the same value.
     */
    private val LOCATION_PERMISSIONS_REQUEST_CODE = 6


    /**
     * These fields belong to the process rather than to one activity, so onDestroy has to stop and
     * clear the client itself.
     */
    companion object {
        var location : BDLocation? = null
        var mLocationClient: LocationClient? = null
    }

    /**
     * The same index in bars and fragments is the same tab: 0 station, 1 notice, 2 route line, 3
     * culture, 4 my.
     */
    lateinit var bars:ArrayList<ViewGroup>
    lateinit var fragments:ArrayList<Fragment>
    /**
     * showAndHide reads this as the fragment to hide, so it must change only after that call.
     */
    var choosePosition = 0
    lateinit var activity:MainPageActivity


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_page)

        decorView = window.decorView
        activity = this

        bars = ArrayList()
        fragments = ArrayList()

        layout_station.setOnClickListener(this)
        layout_notice.setOnClickListener(this)
        layout_culture.setOnClickListener(this)
        layout_my.setOnClickListener(this)
        layout_route_line.setOnClickListener(this)

        bars.add(layout_station)
        bars.add(layout_notice)
        bars.add(layout_route_line)
        bars.add(layout_culture)
        bars.add(layout_my)

        // The first fragment has to be in the list before this commit, since it is read through
        // fragments[choosePosition] with choosePosition still 0. A recreated activity takes back
        // the tab fragments that fm restored, tagged with their positions, and their shown tab.
        fragments.add(fm.findFragmentByTag("0") ?: StationFragment())
        if (savedInstanceState == null) fm.beginTransaction().add(R.id.layout_above,fragments[choosePosition],"0").commit()
        fragments.add(fm.findFragmentByTag("1") ?: NoticerFragment())
        fragments.add(fm.findFragmentByTag("2") ?: RouteFragment())
        fragments.add(fm.findFragmentByTag("3") ?: CultureFragment())
        fragments.add(fm.findFragmentByTag("4") ?: MyFragment())
        // indexOfFirst returns -1 when no fragment is added and visible. On a fresh start the
        // commit above has not run yet, and maxOf turns -1 into 0. After recreation with tab 3
        // visible, this gives 3.
        choosePosition = maxOf(0, fragments.indexOfFirst { it.isAdded && !it.isHidden })
        // Matches choosePosition, so the first tap on another tab clears this bar.
        bars[choosePosition].isSelected = true


        autoObtainLocationPermission()
    }

    /**
     * Starts from the framework's config_showNavigationBar resource, or false if that id is
     * missing. The qemu.hw.mainkeys property, read through reflection on SystemProperties, then
     * overrides it: "1" gives false and "0" gives true. Any other value, or any exception, keeps
     * the resource result.
     */
    fun checkDeviceHasNavigationBar(): Boolean {
        val resources = this.getResources()
        val id = resources.getIdentifier("config_showNavigationBar", "bool", "android")
        var hasNavigationBar = if (id > 0) {
            resources.getBoolean(id)
        } else {
            false
        }
        try {
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val m = systemPropertiesClass.getMethod("get", String::class.java)
            val navBarOverride = m.invoke(systemPropertiesClass, "qemu.hw.mainkeys") as String
            if ("1" == navBarOverride) {
                hasNavigationBar = false
            } else if ("0" == navBarOverride) {
                hasNavigationBar = true
            }
        } catch (e: Exception) {

        }

        return hasNavigationBar

    }

    override fun onStart() {
        super.onStart()
    }

    private fun init(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && checkDeviceHasNavigationBar()) {

            decorView.setSystemUiVisibility(5890)
        }

    }

    /**
     * Asks for a fix every 1000 ms with GPS on and bd09ll coordinates. The repeats end when
     * MyLocationListener stops the client.
     */
    private fun initLocation(){
        mLocationClient = LocationClient(this)     //声明LocationClient类
        mLocationClient!!.registerLocationListener(myListener)    //注册监听函数
        val option = LocationClientOption()
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)//可选，设置定位模式，默认高精度
        //LocationMode.Hight_Accuracy：高精度；
        //LocationMode. Battery_Saving：低功耗；
        //LocationMode. Device_Sensors：仅使用设备；

        option.setCoorType("bd09ll")
        //可选，设置返回经纬度坐标类型，默认gcj02
        //gcj02：国测局坐标；
        //bd09ll：百度经纬度坐标；
        //bd09：百度墨卡托坐标；
        //海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标

        option.setScanSpan(1000)
        //可选，设置发起定位请求的间隔，int类型，单位ms
        //如果设置为0，则代表单次定位，即仅定位一次，默认为0
        //如果设置非0，需设置1000ms以上才有效

        option.setOpenGps(true)
        //可选，设置是否使用gps，默认false
        //使用高精度和仅用设备两种定位模式的，参数必须设置为true

        option.setLocationNotify(true)
        //可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果，默认false

        option.setIgnoreKillProcess(false)
        //可选，定位SDK内部是一个service，并放到了独立进程。
        //设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)

        option.SetIgnoreCacheException(false)
        //可选，设置是否收集Crash信息，默认收集，即参数为false

        option.setWifiCacheTimeOut(5*60*1000)
        //可选
        //如果设置了该接口，首次启动定位时，会先判断当前WiFi是否超出有效期，若超出有效期，会先重新扫描WiFi，然后定位

        option.setEnableSimulateGps(false)
        //可选，设置是否需要过滤GPS仿真结果，默认需要，即参数为false

        mLocationClient!!.setLocOption(option)
        mLocationClient!!.start();
    }

    /**
     * Example: with tab 0 shown, tapping culture clears bars[0], selects bars[3], hides
     * fragments[0], and only then sets choosePosition to 3. Tapping a bar that is already selected
     * does nothing.
     */
    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.layout_station ->{
                if(bars[0].isSelected) return
                bars[choosePosition].isSelected = false
                bars[0].isSelected = true
                showAndHide(0)
                choosePosition = 0
            }
            R.id.layout_notice ->{
                if(bars[1].isSelected) return
                bars[choosePosition].isSelected = false
                bars[1].isSelected = true
                showAndHide(1)
                choosePosition = 1
            }
            R.id.layout_route_line ->{
                if(bars[2].isSelected) return
                bars[choosePosition].isSelected = false
                bars[2].isSelected = true
                showAndHide(2)
                choosePosition = 2
            }
            R.id.layout_culture ->{
                if(bars[3].isSelected) return
                bars[choosePosition].isSelected = false
                bars[3].isSelected = true
                showAndHide(3)
                choosePosition = 3
            }
            R.id.layout_my ->{
                if(bars[4].isSelected) return
                bars[choosePosition].isSelected = false
                bars[4].isSelected = true
                showAndHide(4)
                choosePosition = 4
            }
        }
    }

    /**
     * On Android 6.0 and later, a missing permission is requested, and onRequestPermissionsResult
     * starts location if it is granted. Older versions get the permission at install, so location
     * starts at once.
     */
    private fun autoObtainLocationPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSIONS_REQUEST_CODE)
            } else {
                initLocation()
            }
        }else{
            this.initLocation()
        }

    }

    /**
     * The first visit to a tab adds it with the tag i.toString(), the same tag onCreate looks up;
     * later visits only show it. Hidden fragments stay in the manager.
     */
    fun showAndHide(i:Int){
        if(choosePosition == i) return

        val transaction = fm.beginTransaction()
        transaction.hide(fragments[choosePosition])
        if(!fragments[i].isAdded){
            transaction.add(R.id.layout_above,fragments[i],i.toString())
        }else
            transaction.show(fragments[i])
        transaction.commit()
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            LOCATION_PERMISSIONS_REQUEST_CODE ->{
                // An empty grantResults array is treated as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    this.initLocation()
                }else{
                    val toast = Toast.makeText(this, "定位权限没有开启", Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        }

    }

    /**
     * A fix with latitude or longitude equal to Double.MIN_VALUE is skipped and the client keeps
     * polling. The first fix that passes stops the client and is posted on the default EventBus,
     * so subscribers get one location per start.
     */
    class MyLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation?) {
            if (location != null) {

                //Receive Location
                val latitude = location.latitude
                val longitude = location.longitude
                val radius = location.radius
                val coorType = location.coorType
                val locType = location.locType

                if(latitude == Double.MIN_VALUE || longitude == Double.MIN_VALUE) return

                mLocationClient!!.stop()
                EventBus.getDefault().post(location)

            }
        }
    }

    /**
     * Clearing the shared reference means the next activity's initLocation builds a new client.
     */
    override fun onDestroy() {
        super.onDestroy()
        mLocationClient?.stop()//退出时停止定位
        mLocationClient = null

    }


}
