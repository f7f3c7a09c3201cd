/*
 * Fragment for the route search screen: it inflates a layout with a station list, two position
 * fields and swap buttons, pads it below the status bar and picks a background color by Android
 * version. Each call to onCreateView requests the station list through RetrofitManager and appends
 * the result to the SiteAdapter. Tapping a row opens RoutDetaileActivity with that row's SiteBean.
 * The lateinit views are assigned in onCreateView, so onClick depends on the view having been
 * created first.
 */
package com.calsatra.guiyangmetro

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.calsatra.guiyangmetro.bean.SiteBean
import com.calsatra.guiyangmetro.commen.OnItemClickListener
import com.calsatra.guiyangmetro.http.BaseHttps
import com.calsatra.guiyangmetro.http.RetrofitManager
import com.calsatra.guiyangmetro.utils.BarUtils
import org.jetbrains.anko.topPadding
import rx.Observer

class RouteFragment : Fragment(),View.OnClickListener {
    /**
     * Created in onCreateView and read later inside the item click and network callbacks.
     */
    lateinit var siteAdapter :SiteAdapter
    lateinit var img_start : ImageView
    lateinit var img_end : ImageView
    lateinit var et_my_position : EditText
    lateinit var et_end_position : EditText
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater!!.inflate(R.layout.fragment_route,container,false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Status bar height as top padding keeps the layout from sitting under the status bar
            // on KitKat and later.
            view.topPadding = BarUtils.getStatusBarHeight(activity)
        }
        // Below API 23 the item_main color is used, otherwise white.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ){
            view.setBackgroundColor(ContextCompat.getColor(context,R.color.item_main))
        }else{
            view.setBackgroundColor(ContextCompat.getColor(context,R.color.white))
        }
        val rvSearchSite : RecyclerView = view.findViewById(R.id.rv_search_site)
        rvSearchSite.layoutManager = LinearLayoutManager(activity)
        siteAdapter = SiteAdapter(activity)
        rvSearchSite.adapter = siteAdapter
        val search = view.findViewById<ImageView>(R.id.img_search)
        img_end = view.findViewById(R.id.img_end)
        img_start = view.findViewById(R.id.img_start)
        et_end_position = view.findViewById(R.id.et_end_position)
        et_my_position = view.findViewById(R.id.et_my_position)
        // img_search uses the same listener as the two swap images.
        search.setOnClickListener (this)
        img_start.setOnClickListener (this)
        img_end.setOnClickListener (this)


        siteAdapter.setOnClickItemListener(object :OnItemClickListener{
            override fun onItemClickListener(itemView: View, position: Int) {
                val intent  = Intent ()
                // The click position indexes straight into the adapter's data list, so rows and
                // list entries must stay in the same order.
                intent.setClass(activity,RoutDetaileActivity::class.java)
                // RoutDetaileActivity reads this back with getSerializableExtra("data"), so the
                // item goes as a Serializable SiteBean.
                intent.putExtra("data",siteAdapter.data[position])
                startActivity(intent)
            }

        })

        // Results arrive later through the Observer, not as a return value here.
        RetrofitManager.toSubscribe(RetrofitManager.builder().service.getSiteList(), object : Observer<BaseHttps<List<SiteBean>>>{
            override fun onError(e: Throwable?) {
                // activity is null once the fragment is detached, so the toast is skipped in that
                // case.
                activity?.let { Toast.makeText(it, "网络异常", Toast.LENGTH_SHORT).show() }
            }

            override fun onNext(t: BaseHttps<List<SiteBean>>?) {
               // Both t and its data field are forced with !!, so a null response or a null data
               // field throws here.
               siteAdapter.addData(t!!.data!!)
            }

            override fun onCompleted() {

            }

        })
        return view
    }

    // Swaps the two position fields and toggles which swap button is shown
    override fun onClick(v: View?) {
        // The names are crossed: end holds the my-position text and start holds the end-position
        // text, so writing each into the other field swaps the two values.
        val end = et_my_position.text.toString().trim()
        val start = et_end_position.text.toString().trim()
        when(v!!.id){
            // Both branches do the same swap and differ only in which image they hide; each tap
            // hides the tapped image and shows the other one.
            R.id.img_start ->{
                et_end_position.setText(end);
                et_my_position.setText(start)
                img_start.visibility = View.GONE
                img_end.visibility = View.VISIBLE

            }
            R.id.img_end ->{

                et_end_position.setText(end);
                et_my_position.setText(start)
                img_end.visibility = View.GONE
                img_start.visibility = View.VISIBLE
            }
        }

    }

}
