/*
 * Holds one nearby-station record as an immutable data class, so equality, hashing and copy use
 * all fifteen constructor values.
 */
package com.calsatra.guiyangmetro.bean

data class NearbyStationBean(
        val id: Int,
        val site_name: String,
        val longitude: String,
        val last_stop: String,
        val next_stop: String,
        val latitude: String,
        val pinying: String,
        val first_letter: String,
        val metro_name: String,
        val line_status: String,
        val start_site: String,
        val end_site: String,
        val direction1: Direction1,
        val direction2: Direction2,
        val limt: Int
)
