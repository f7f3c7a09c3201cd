/*
 * Lists local culture entries under an image banner, with pull-to-refresh and an item click that
 * opens a web detail page. onCreateView builds the list and banner, registers the fragment as the
 * refresh listener, and fires a first request. A refresh sends the same request again. Both
 * requests pass through RetrofitManager.toSubscribe, and their results replace the adapter's
 * contents. sf_culture and adapter are lateinit and set in onCreateView, which also registers the
 * listener, so the callbacks can run only after that.
 */
package com.calsatra.guiyangmetro

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.calsatra.guiyangmetro.bean.CultureBean
import com.calsatra.guiyangmetro.commen.GlideBanner
import com.calsatra.guiyangmetro.commen.OnItemClickListener
import com.calsatra.guiyangmetro.http.BaseHttps
import com.calsatra.guiyangmetro.http.RetrofitManager
import com.calsatra.guiyangmetro.utils.sign
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener
import com.youth.banner.Banner
import rx.Observer
import java.util.ArrayList
import java.util.TreeMap

class CultureFragment : Fragment(), OnRefreshLoadmoreListener {

    lateinit var sf_culture: SmartRefreshLayout
    lateinit var adapter: CultureAdapter
    /**
     * The banner gets this list once, in onCreateView.
     */
    var imgs: ArrayList<Any> = arrayListOf()

    /**
     * Load-more fetches nothing; it only closes the loading footer after a 2000 ms delay.
     */
    override fun onLoadmore(refreshlayout: RefreshLayout?) {
        sf_culture.finishLoadmore(2000)
    }

    override fun onRefresh(refreshlayout: RefreshLayout?) {

        // Parameters go into a TreeMap, which keeps its keys in sorted order, before sign(map)
        // runs over them.
        var map = TreeMap<String, String>()
        map.put("type_id", "1")

        // The same "1" is sent as the first argument and as type_id in the signed map, so a change
        // of category has to touch both.
        var culture_Http = RetrofitManager.builder().service.getCultureList("1", sign(map))

        RetrofitManager.toSubscribe(culture_Http, object : Observer<BaseHttps<List<CultureBean>>> {
            override fun onError(e: Throwable?) {
                // Both onError and onCompleted end the refresh, so the spinner stops whether the
                // request fails or succeeds.
                sf_culture.finishRefresh(true)
            }

            override fun onNext(t: BaseHttps<List<CultureBean>>?) {
                // Clearing before adding replaces the list rather than appending to it. t!!.data!!
                // throws if the response or its data is null.
                adapter.clearData()
                adapter.addData(t!!.data!!)
            }

            override fun onCompleted() {
                sf_culture.finishRefresh(true)
            }

        })
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_culture, container, false)
        val rv_culture = view.findViewById<RecyclerView>(R.id.rv_culture)
        rv_culture.layoutManager = LinearLayoutManager(activity)

        // The adapter is created before the first request below, so that request's onNext can use
        // it.
        adapter = CultureAdapter(context = activity)

        sf_culture = view.findViewById(R.id.sf_culture)
        val banner=view.findViewById<Banner>(R.id.banner_culture_home)
        banner.setImages(imgs)
        banner.setImageLoader(GlideBanner())
        banner.start()
        sf_culture.setOnRefreshLoadmoreListener(this)

        rv_culture.adapter = adapter

        rv_culture.setHasFixedSize(false)
        // With nested scrolling and focus turned off, the list does not take nested scroll events
        // or focus itself.
        rv_culture.isNestedScrollingEnabled = false
        rv_culture.isFocusable = false

        // position indexes adapter.data directly to pick the detail_url passed to
        // WebViewDetailActivity.
        adapter.setOnClickItemListener(object : OnItemClickListener {
            override fun onItemClickListener(itemView: View, position: Int) {

                var intent = Intent()
                intent.setClass(activity, WebViewDetailActivity::class.java)
                        .putExtra("title", "地方文化")
                        .putExtra("url", adapter.data.get(position).detail_url)
                startActivity(intent)
            }
        })

        // The first load runs without a refresh gesture. Its observer therefore leaves the refresh
        // layout alone and ignores errors.
        var map = TreeMap<String, String>()
        map.put("type_id", "1")

        var culture_Http = RetrofitManager.builder().service.getCultureList("1", sign(map))

        RetrofitManager.toSubscribe(culture_Http, object : Observer<BaseHttps<List<CultureBean>>> {
            override fun onError(e: Throwable?) {
            }

            override fun onNext(t: BaseHttps<List<CultureBean>>?) {
                adapter.clearData()
                adapter.addData(t!!.data!!)
            }

            override fun onCompleted() {
            }

        })
        return view

    }
}
