/*
 * Loads the metro map from a JSON asset through Gson into lines of ordered stations; call loadData
 * only after Utils.init, since it opens the asset through the stored application.
 */
package com.calsatra.guiyangmetro.bean

import com.calsatra.guiyangmetro.utils.Utils
import com.google.gson.Gson

/**
 * The metro map: lines, each with its colour and its stations in order.
 */
class Subway {
    class Line(val name: String, val color: String, val stations: List<SubwayStation>)

    var lines: List<Line> = emptyList()

    /**
     * Reads an asset of the form {"lines":[{"name","color","stations":[{"name","x","y"}]}]}.
     */
    fun loadData(assetName: String) {
        Utils.getApp().assets.open(assetName).reader().use {
            lines = Gson().fromJson(it, Subway::class.java).lines
        }
    }
}
