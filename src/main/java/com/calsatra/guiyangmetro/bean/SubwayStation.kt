package com.calsatra.guiyangmetro.bean

/**
 * A station and its position on the map, in map pixels.
 */
class SubwayStation(val name: String, val x: Float, val y: Float)
