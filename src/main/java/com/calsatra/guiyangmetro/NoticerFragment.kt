/*
 * Shows a notice screen: an auto-scrolling image banner with a row of dot indicators above a list
 * of notices, each filled by its own network request. onCreateView finds the views, wires the
 * banner's page listener and the pull-to-refresh listener, then calls loadData, which
 * pull-to-refresh calls again. Both request subscriptions go into one CompositeSubscription that
 * is cleared in onDestroyView. The banner response rebuilds the dots and resets prePosition, which
 * the page listener then uses to move the highlight. Tapping a notice opens WebViewDetailActivity
 * with that notice's detail_url.
 */
package com.calsatra.guiyangmetro

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.calsatra.guiyangmetro.bean.BannerBean
import com.calsatra.guiyangmetro.bean.NoticeBean
import com.calsatra.guiyangmetro.commen.GlideBanner
import com.calsatra.guiyangmetro.commen.OnItemClickListener
import com.calsatra.guiyangmetro.http.BaseHttps
import com.calsatra.guiyangmetro.http.RetrofitManager
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener
import com.youth.banner.Banner

import rx.Observable
import rx.Observer
import rx.subscriptions.CompositeSubscription

/**
 * 通知fragment
 */

class NoticerFragment : Fragment(),OnRefreshLoadmoreListener {

    lateinit var adapter : NoticeAdapter
    lateinit var banner : Banner
    lateinit var layout_indicator : LinearLayout
    lateinit var sf_notice : SmartRefreshLayout
    /**
     * Banner image addresses, emptied and refilled from bigImg on each banner response, then
     * handed to banner.setImages.
     */
    var imgs : ArrayList<String> = ArrayList()
    /**
     * Index of the dot currently drawn gray (selected); set back to 0 whenever the dots are
     * rebuilt.
     */
    var prePosition : Int = 0
    // The requests of the current view, cancelled when it is destroyed.
    val subscriptions = CompositeSubscription()

    /**
     * Load-more fetches nothing; it only ends the load-more animation after 2000 ms.
     */
    override fun onLoadmore(refreshlayout: RefreshLayout?) {
        sf_notice.finishLoadmore(2000)
    }

    /**
     * Pull-to-refresh reruns both requests.
     */
    override fun onRefresh(refreshlayout: RefreshLayout?) {
        loadData()
    }

    /**
     * 加载顶部banner和公告列表
     */
    private fun loadData(){
        //获取顶部banner
        var observableBanner: Observable<BaseHttps<List<BannerBean>>> = RetrofitManager.builder().service.getNoticeBanner()
        subscriptions.add(RetrofitManager.toSubscribe(observableBanner, object : Observer<BaseHttps<List<BannerBean>>>{
            override fun onCompleted() {

            }

            // A failure only shows a toast; imgs, the dots and the banner keep their previous
            // content.
            override fun onError(e: Throwable?) {
                Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show()
            }

            override fun onNext(t: BaseHttps<List<BannerBean>>?) {

                // Cleared first so repeated refreshes replace the images instead of appending
                // duplicates.
                imgs.clear()

                // Both the response and its data are asserted non-null, so a null here throws
                // inside onNext.
                val data = t!!.data!!
                for (bean in data){
                    val img = bean.bigImg!!
                    imgs.add(img)
                }

                //设置 indicator
                val density = context.resources.displayMetrics
                // Dot side is one sixtieth of the screen width with integer division, e.g. 1080 px
                // gives 18 px and 1000 px gives 16 px.
                val  params = LinearLayout.LayoutParams(density.widthPixels / 60, density.widthPixels / 60)

                params.leftMargin = 5
                params.rightMargin = 5
                // Old dots are removed and prePosition reset so there is one dot per image and dot
                // 0 starts gray while the others are white.
                layout_indicator.removeAllViews()
                prePosition = 0
                for (i in imgs.indices) {
                    val tab = ImageView(activity)
                    if (i == 0) {
                        tab.setImageResource(R.drawable.gray_radius)
                    } else {
                        tab.setImageResource(R.drawable.white_radius)
                    }
                    layout_indicator.addView(tab, params)
                }

                //给 banner 设置图片地址
                banner.setImages(imgs)
                //给 banner 设置图片加载方式
                banner.setImageLoader(GlideBanner())
                //开始轮播
                banner.start()

            }
        }))

        //获取列表
        var observableList : Observable<BaseHttps<List<NoticeBean>>> = RetrofitManager.builder().service.getNoticeList()
        // onCompleted and onError both finish the refresh, so the spinner stops whether the list
        // request succeeds or fails.
        subscriptions.add(RetrofitManager.toSubscribe(observableList,object : Observer<BaseHttps<List<NoticeBean>>>{
            override fun onCompleted() {
                sf_notice.finishRefresh(true)
            }

            override fun onError(e: Throwable?) {
                sf_notice.finishRefresh(true)
            }

            override fun onNext(t: BaseHttps<List<NoticeBean>>?) {
                // A null response leaves the list as it was; otherwise its contents are replaced,
                // not appended.
                if (t != null){
                    adapter.clearData()
                    val data = t.data!!
                    adapter.addData(data)
                }
            }

        }))


    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The banner, indicator, adapter and sf_notice fields are assigned before loadData runs,
        // since its callbacks use all of them.
        val view = inflater!!.inflate(R.layout.fragment_notice,container,false)
        val rv_culture = view.findViewById<RecyclerView>(R.id.rv_culture)
        banner = view.findViewById<Banner>(R.id.banner_culture_home)
        layout_indicator = view.findViewById<LinearLayout>(R.id.layout_indicator)

        //创建默认的线性LayoutManager
        rv_culture.layoutManager = LinearLayoutManager(activity)
        //创建并设置Adapter
        adapter = NoticeAdapter(activity)
        rv_culture.adapter = adapter
        //不固定大小
        rv_culture.setHasFixedSize(false)
        rv_culture.isNestedScrollingEnabled = false
        rv_culture.isFocusable = false

        //设置顶部图片轮播的 indicator 及变化
        banner.setOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // The page position is used directly as a child index of layout_indicator; e.g. going
            // from page 0 to 2 turns dot 2 gray, dot 0 white and sets prePosition to 2.
            override fun onPageSelected(position: Int) {
                val currentPoint = layout_indicator.getChildAt(position) as ImageView
                val prePoint = layout_indicator.getChildAt(prePosition) as ImageView

                if (prePosition == position) return
                currentPoint.setImageResource(R.drawable.gray_radius)
                prePoint.setImageResource(R.drawable.white_radius)
                prePosition = position

            }

        })

        //设置智能刷新
        sf_notice = view.findViewById<View>(R.id.sf_notice)as SmartRefreshLayout
        // This fragment receives both the refresh and the load-more callbacks.
        sf_notice.setOnRefreshLoadmoreListener(this)

        //加载数据
        loadData()

        //RecyclerView每个item的点击监听
        adapter.setOnClickItemListener(object : OnItemClickListener{
            override fun onItemClickListener(itemView: View, position: Int) {
                //界面跳转
                val intent = Intent()
                intent.setClass(activity, WebViewDetailActivity::class.java)
                val list = adapter.data
                // The tapped position indexes adapter.data, and each entry is cast to NoticeBean;
                // the title extra is always the same fixed text.
                intent.putExtra("url",(list[position] as NoticeBean).detail_url)
                intent.putExtra("title","公告")
                startActivity(intent)
            }
        })

        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // clear unsubscribes pending requests so late responses do not touch views of the
        // destroyed layout, and leaves the composite usable for the next view.
        subscriptions.clear()
    }

    override fun onStop() {
        super.onStop()
        // Autoplay runs only between onStart and onStop, so the banner does not scroll while the
        // fragment is hidden.
        banner.stopAutoPlay()
    }

    override fun onStart() {
        super.onStart()
        banner.startAutoPlay()
    }
}
