/*
 * Renders the Subway map and turns taps into station selections. setSubway and setMatrix store
 * state and invalidate. onDraw concatenates mapMatrix, so station coordinates stay in map pixels.
 * dispatchTouchEvent records the down point, and an up close to it counts as a tap; stationAt then
 * maps each station through the same matrix into screen pixels. The view never changes mapMatrix
 * itself.
 */
package com.calsatra.guiyangmetro.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.calsatra.guiyangmetro.bean.Subway
import com.calsatra.guiyangmetro.bean.SubwayStation

/**
 * Draws a Subway's lines and stations through the map matrix (drag and zoom), and reports a tap
 * near a station.
 */
class SubwayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface StationSelectListener {
        fun selectChanged(station: SubwayStation)
    }

    private var subway: Subway? = null
    private var listener: StationSelectListener? = null
    private val mapMatrix = Matrix()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 24f
        strokeWidth = 10f
    }
    private var downX = 0f
    private var downY = 0f

    fun setSubway(subway: Subway) {
        this.subway = subway
        invalidate()
    }

    fun setStationSelectListener(listener: StationSelectListener) {
        this.listener = listener
    }

    /**
     * Returns the live map matrix rather than a copy; changes made through it show only after an
     * invalidate.
     */
    override fun getMatrix(): Matrix = mapMatrix

    fun setMatrix(matrix: Matrix) {
        // Copies the values, so the caller may keep reusing its own matrix.
        mapMatrix.set(matrix)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.concat(mapMatrix)
        for (line in subway?.lines ?: emptyList()) {
            val color = Color.parseColor(line.color)
            paint.color = color
            // One segment for each consecutive pair, so a line of n stations draws n-1 segments;
            // they are drawn before the dots, so the dots cover the joints.
            line.stations.zipWithNext { a, b -> canvas.drawLine(a.x, a.y, b.x, b.y, paint) }
            for (station in line.stations) {
                paint.color = color
                canvas.drawCircle(station.x, station.y, 12f, paint)
                paint.color = Color.WHITE
                canvas.drawCircle(station.x, station.y, 7f, paint)
                paint.color = Color.DKGRAY
                canvas.drawText(station.name, station.x + 14f, station.y - 14f, paint)
            }
        }
        canvas.restore()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = event.x
            downY = event.y
        } else if (event.actionMasked == MotionEvent.ACTION_UP && Math.hypot((event.x - downX).toDouble(), (event.y - downY).toDouble()) < TAP_SLOP) {
            stationAt(event.x, event.y)?.let { listener?.selectChanged(it) }
        }
        // The event still goes through normal dispatch, so a tap never consumes it.
        return super.dispatchTouchEvent(event)
    }

    /**
     * The station drawn within TAP_SLOP screen pixels of (x, y), the nearest if several.
     */
    fun stationAt(x: Float, y: Float): SubwayStation? {
        val point = FloatArray(2)
        return subway?.lines.orEmpty().flatMap { it.stations }.map { station ->
            point[0] = station.x
            point[1] = station.y
            mapMatrix.mapPoints(point)
            station to Math.hypot((point[0] - x).toDouble(), (point[1] - y).toDouble())
        }.filter { it.second <= TAP_SLOP }.minByOrNull { it.second }?.first
    }

    companion object {
        /**
         * Measured in screen pixels; it is both the tap movement limit and the station hit radius.
         */
        private const val TAP_SLOP = 30.0
    }
}
