/*
 * Shows a list of site information for one site in a RecyclerView inside this fragment.
 * setArguments reads type, id and flag from the bundle, and onCreateView then builds the list,
 * signs the site_id and type parameters, and requests the around-info data, adding each result to
 * the adapter. setArguments must run before the view is created, because siteId is lateinit and is
 * read in onCreateView.
 */
package com.calsatra.guiyangmetro

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.calsatra.guiyangmetro.bean.SiteInfoBean
import com.calsatra.guiyangmetro.commen.Api
import com.calsatra.guiyangmetro.http.BaseHttps
import com.calsatra.guiyangmetro.http.RetrofitManager
import com.calsatra.guiyangmetro.utils.sign
import java.util.TreeMap
import rx.Observer

class SiteItemFragment : Fragment() {
    var type:Int = 0
    lateinit var siteId: String
    var siteAdapter:SiteInfoAdapter?=null

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view=inflater!!.inflate(R.layout.fragment_item_site, container, false)
        val rvSite=view.findViewById<RecyclerView>(R.id.rv_site_info)
        rvSite.layoutManager= LinearLayoutManager(activity)
        // The adapter gets flag from setArguments, so a fragment created without arguments passes
        // 0.
        siteAdapter= SiteInfoAdapter(activity,flag)
        rvSite.adapter=siteAdapter
        // Request parameters used to build the signature
        val map= TreeMap<String,String>().apply {
            put("site_id",siteId)
            put("type",type.toString())
        }
        val retrofitManager=RetrofitManager.builder()
        RetrofitManager.toSubscribe(retrofitManager.service.getAroundInfo(siteId,type.toString(), sign(map)),object :Observer<BaseHttps<List<SiteInfoBean>>>{
            override fun onNext(t: BaseHttps<List<SiteInfoBean>>?) {
                siteAdapter!!.addData(t!!.data!!)
            }

            override fun onCompleted() {

            }

            override fun onError(e: Throwable?) {
                // The toast is shown only while the fragment is attached, because activity is null
                // otherwise.
                activity?.let { Toast.makeText(it, "网络异常", Toast.LENGTH_SHORT).show() }
            }

        })
        return view
    }

    var flag:Int=0
    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        if (args!=null){
           type= args.getInt("type")
           siteId=args.getString("id")
            flag=args.getInt("flag")
        }
    }


}
