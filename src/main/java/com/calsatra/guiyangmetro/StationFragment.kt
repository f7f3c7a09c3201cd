/*
 * Builds the metro app's home screen: an image banner, the nearest station with its line and next
 * stops in both directions, and a list of nearby culture items that open a web detail page.
 * onCreateView sets up the views and registers for EventBus location events, then starts the
 * banner and culture requests. Each BDLocation event starts the nearby-station request. Pull to
 * refresh repeats all three requests, reusing the last location kept in a field, and Rx observers
 * write each result straight into the views and adapter.
 */
package com.calsatra.guiyangmetro

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.baidu.location.BDLocation
import com.google.gson.Gson
import com.calsatra.guiyangmetro.bean.CultureBean
import com.calsatra.guiyangmetro.bean.NearbyStationBean
import com.calsatra.guiyangmetro.bean.StationBean
import com.calsatra.guiyangmetro.commen.GlideBanner
import com.calsatra.guiyangmetro.commen.OnItemClickListener
import com.calsatra.guiyangmetro.http.BaseHttps
import com.calsatra.guiyangmetro.http.RetrofitManager
import com.calsatra.guiyangmetro.http.toSubscribe
import com.calsatra.guiyangmetro.utils.sign
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener
import com.youth.banner.Banner

import java.util.TreeMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.Observer

class StationFragment : Fragment(), OnRefreshLoadmoreListener {

    /**
     * Banner image URLs, cleared on every banner response so a refresh replaces rather than
     * appends them.
     */
    var imgs: ArrayList<String> = arrayListOf()
    lateinit var banner_home: Banner
    lateinit var tv_state_name: TextView
    lateinit var tv_line_name1: TextView
    lateinit var tv_line_name2: TextView
    lateinit var tv_next_1: TextView
    lateinit var tv_next_2: TextView
    lateinit var tv_name1: TextView
    lateinit var tv_name2: TextView
    /**
     * Last location received; initView fills it with a new BDLocation, so onRefresh has a value
     * before any event arrives and then sends that object's own coordinates.
     */
    lateinit var location: BDLocation
    lateinit var sf_home: SmartRefreshLayout

    lateinit var adapter: MyAdapter

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // inflater is nullable in this Fragment signature; the !! throws if the framework passes
        // null.
        val view = inflater!!.inflate(R.layout.fragment_station, container, false)
        // Registered here and unregistered in onDestroyView, so location events arrive while the
        // view exists and a rebuilt view registers once again.
        EventBus.getDefault().register(this)
        // The adapter is created before any request starts, so the culture callbacks and the click
        // listener find it initialised.
        adapter = MyAdapter(activity)
        banner_home = view.findViewById<Banner>(R.id.banner_home)

        initView(view)
        val rv_near_culture = view.findViewById<RecyclerView>(R.id.rv_near_culture)
        rv_near_culture.layoutManager = LinearLayoutManager(activity)
        rv_near_culture.adapter = adapter
        // The item count changes after each culture response, so the list is not declared
        // fixed-size.
        rv_near_culture.setHasFixedSize(false)
        rv_near_culture.isNestedScrollingEnabled = false
        rv_near_culture.isFocusable = false

        // 加载轮播
        loadBanner()

        // Query parameters go into a TreeMap, which keeps keys sorted, and sign() turns that map
        // into the signature argument; type_id "2" matches the "2" passed directly.
        val treeMap: TreeMap<String, String> = TreeMap()
        treeMap["type_id"] = "2"
        RetrofitManager.toSubscribe(RetrofitManager.builder().service.getCultureList("2", treeMap.sign()),
            object : Observer<BaseHttps<List<CultureBean>>> {
                override fun onCompleted() {
                }

                override fun onError(e: Throwable?) {

                }

                override fun onNext(t: BaseHttps<List<CultureBean>>?) {
                    Log.e("hxl", Gson().toJson(t))
                    // The first load only appends, while onRefresh clears first; t and data are
                    // asserted non-null, so an empty body throws here.
                    adapter.addData(t!!.data!!)
                }
            })
        adapter.setOnClickItemListener(object : OnItemClickListener {
            override fun onItemClickListener(itemView: View, position: Int) {
                val intent = Intent()
                intent.setClass(activity, WebViewDetailActivity::class.java)
                // position indexes adapter.data, which is filled only from culture responses, so
                // the cast expects a CultureBean there.
                intent.putExtra("url", (adapter.data[position] as CultureBean).detail_url)
                intent.putExtra("title", "附近文化")
                startActivity(intent)
            }
        })


        return view
    }

    private fun initView(view: View) {
        location = BDLocation()
        tv_state_name = view.findViewById(R.id.tv_state_name)
        tv_line_name1 = view.findViewById(R.id.tv_line_name1)
        tv_line_name2 = view.findViewById(R.id.tv_line_name2)
        tv_next_1 = view.findViewById(R.id.tv_next_1)
        tv_next_2 = view.findViewById(R.id.tv_next_2)
        tv_name1 = view.findViewById(R.id.tv_name1)
        tv_name2 = view.findViewById(R.id.tv_name2)
        sf_home = view.findViewById(R.id.sf_home)
        sf_home.setOnRefreshLoadmoreListener(this)
    }

    /**
     * Both onCompleted and onError end the pull-to-refresh animation, so a failed banner request
     * still releases the spinner.
     */
    private fun loadBanner() {
        RetrofitManager.toSubscribe(RetrofitManager.builder().service.getHomeBanner(), object :
            Observer<BaseHttps<List<StationBean>>> {
            override fun onCompleted() {
                sf_home.finishRefresh(true)
            }

            override fun onError(e: Throwable?) {
                sf_home.finishRefresh(true)
            }

            override fun onNext(t: BaseHttps<List<StationBean>>?) {
                imgs.clear()
                for (bean in t!!.data!!) {
                    imgs.add(bean.img!!)
                }
                // The loader and start() follow setImages on every response, so the banner is
                // rebuilt from the new list each time.
                banner_home.setImages(imgs)
                banner_home.setImageLoader(GlideBanner())
                banner_home.start()
            }

        })
    }


    /**
     * EventBus calls this on the main thread for each posted BDLocation, and onRefresh calls it
     * directly with the stored location; the !! requires a non-null argument.
     */
    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getNearByInfo(location: BDLocation?) {
        // Stored so a later pull to refresh repeats the lookup at the same place.
        this.location = location!!

        val treeMap = TreeMap<String, String>()
        treeMap["longitude"] = this.location.longitude.toString()
        treeMap["latitude"] = this.location.latitude.toString()
        // Longitude and latitude are sent both as plain arguments and inside the signed map, so
        // both must come from the same stored location.
        RetrofitManager.builder().service.getNearByStation(
            this.location.longitude,
            this.location.latitude,
            treeMap.sign()
        )
            .toSubscribe(object : Observer<BaseHttps<NearbyStationBean>> {

                override fun onCompleted() {
                    sf_home.finishRefresh(true)
                }

                override fun onNext(t: BaseHttps<NearbyStationBean>?) {
                    // Unlike the banner and culture observers, this one ignores a null response or
                    // null data, and the previous station text stays on screen.
                    if (t != null && t.data != null) {
                        tv_state_name.text = t.data!!.site_name
                        tv_next_1.text = "下一站:" + t.data!!.direction1.next
                        tv_name1.text = t.data!!.direction1.direction
                        tv_next_2.text = "下一站:" + t.data!!.direction2.next
                        tv_name2.text = t.data!!.direction2.direction
                        // Both direction rows show the same line name, metro_name.
                        tv_line_name1.text = t.data!!.metro_name
                        tv_line_name2.text = t.data!!.metro_name
                    }
                }

                override fun onError(e: Throwable?) {
                    sf_home.finishRefresh(true)
                }

            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }


    /**
     * Banner auto-play runs only while the fragment is started, and onStart resumes it.
     */
    override fun onStop() {
        super.onStop()
        banner_home.stopAutoPlay()
    }

    override fun onStart() {
        super.onStart()
        banner_home.startAutoPlay()
    }

    /**
     * Load more fetches nothing; it only closes the footer indicator after a 2000 ms delay.
     */
    override fun onLoadmore(refreshlayout: RefreshLayout?) {
        sf_home.finishLoadmore(2000)
    }

    /**
     * Starts the banner, nearby-station and culture requests without waiting for one another.
     * Whichever of the banner or nearby observers terminates first ends the refresh, and the
     * culture observer never does.
     */
    override fun onRefresh(refreshlayout: RefreshLayout?) {
        loadBanner()
        getNearByInfo(location)

        val treeMap: TreeMap<String, String> = TreeMap()
        treeMap["type_id"] = "2"
        RetrofitManager.toSubscribe(RetrofitManager.builder().service.getCultureList("2", treeMap.sign()),
            object : Observer<BaseHttps<List<CultureBean>>> {
                override fun onCompleted() {
                }

                override fun onError(e: Throwable?) {

                }

                override fun onNext(t: BaseHttps<List<CultureBean>>?) {
                    Log.e("hxl", Gson().toJson(t))
                    // Clearing happens only on a successful response, so a refresh replaces the
                    // list while a failed request leaves the old items in place.
                    adapter.clearData()
                    adapter.addData(t!!.data!!)
                }
            })
    }
}
