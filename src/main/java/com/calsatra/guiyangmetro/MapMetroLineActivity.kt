/*
 * Shows a metro line map in a SubwayView that the user can pan with one finger and pinch-zoom with
 * two. onCreate loads a Subway model, hands it to the view, and registers this activity as both
 * touch and station-select listener. Each touch event rebuilds a Matrix from a saved base copy and
 * pushes it to the view with setMatrix.
 */
package com.calsatra.guiyangmetro

import android.graphics.Matrix
import android.graphics.Point
import android.os.Bundle
import android.view.MotionEvent
import android.view.View

import com.calsatra.guiyangmetro.bean.Subway
import com.calsatra.guiyangmetro.bean.SubwayStation
import com.calsatra.guiyangmetro.commen.BaseActivity
import com.calsatra.guiyangmetro.utils.CsqBackgroundTask
import com.calsatra.guiyangmetro.widget.SubwayView

import kotlinx.android.synthetic.main.activity_map_metro_line.*

class MapMetroLineActivity : BaseActivity(), View.OnTouchListener, SubwayView.StationSelectListener {


    // Filled by loadData in onCreate and handed to line_metro; the background task checks its
    // lines list to decide whether the screen stays open.
    private val subway = Subway()

    private var NONE: Int = 0
    private val DRAG: Int = 1
    private val ZOOM: Int = 2

    // DRAG starts on the first finger down, ZOOM once a second finger lands far enough away, and
    // NONE after a secondary finger lifts.
    private var mode: Int = NONE
    private var isFirstResume: Boolean = true
    /**
     * 用于对地图进行缩放平移操作
     */
    var matrix : Matrix = Matrix()
    // Snapshot taken when a gesture starts; each move rebuilds matrix from it, so offsets and
    // scales count from the gesture start instead of piling up per event.
    var savedMatrix : Matrix = Matrix()
    /**
     * 两个触摸点
     */
    var startPoint : Point = Point()
    var midPoint : Point = Point()
    /**
     * 初始触碰两点间距
     */
    var oriDis : Float = 1f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_metro_line)
        line_metro.setStationSelectListener(this)
        line_metro.setOnTouchListener(this)
        subway.loadData("shenzhen.json")
        line_metro.setSubway(subway)

    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event != null) {
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> { // 主点按下
                    // Starts from the view's current matrix so a new drag continues from where the
                    // last gesture left the map.
                    matrix.set(line_metro.matrix)
                    savedMatrix.set(matrix)
                    startPoint.set(event.x.toInt(),event.y.toInt())
                    mode = DRAG
                }
                MotionEvent.ACTION_POINTER_DOWN -> { // 副点按下
                    oriDis = distance(event)
                    // Under 10 px apart the pinch is ignored and mode stays DRAG, which also keeps
                    // tiny divisors out of the scale ratio.
                    if (oriDis > 10f){
                        savedMatrix.set(matrix)
                        midPoint = middle(event)
                        mode = ZOOM
                    }
                }
                MotionEvent.ACTION_UP -> { // 主点松开
                }
                MotionEvent.ACTION_POINTER_UP -> { // 副点松开
                    mode = NONE
                }
                MotionEvent.ACTION_MOVE -> {
                    if(mode == DRAG){ // 拖动
                        matrix.set(savedMatrix)
                        // Example: down at (100,100) and finger now at (130,90) shifts the map by
                        // (30,-10) from the saved state.
                        matrix.postTranslate(event.x-startPoint.x,event.y-startPoint.y)
                    }else if(mode==ZOOM){ // 缩放
                        val newDis = distance(event)
                        if(newDis > 10f){
                            matrix.set(savedMatrix)
                            // Example: fingers 200 px apart at start and 300 px now give a scale
                            // of 1.5 about the midpoint.
                            val scale = newDis / oriDis
                            matrix.postScale(scale, scale, midPoint.x.toFloat(), midPoint.y.toFloat())
                        }
                    }
                }
            }
            line_metro.setMatrix(matrix)
        }
        // Returning true consumes every event, so the view's own onTouchEvent does not receive
        // them.
        return true
    }

    override fun onResume() {
        super.onResume()
        if (isFirstResume) {
            isFirstResume = false
        }
    }

    // Reads pointers 0 and 1, so it is only valid while at least two pointers are down.
    private fun distance(event:MotionEvent):Float{
            val x = event.getX(0) - event.getX(1)
            val y = event.getY(0) - event.getY(1)
            return Math.sqrt((x*x + y*y).toDouble()).toFloat()
    }

    private fun middle(event:MotionEvent):Point{
            val x = event.getX(0) + event.getX(1)
            val y = event.getY(0) + event.getY(1)
            return Point((x/2).toInt(),(y/2).toInt())
    }

    private fun loadData() {
        object : CsqBackgroundTask<Void>(application) {
            override fun onPreExecute() {
                super.onPreExecute()
            }

            override fun onResult(result: Void) {
                // With no lines loaded the activity closes itself; otherwise the model goes to the
                // map view.
                if (subway.lines.isEmpty()) {
                    finish()
                } else {
                    dataLoaded()
                }
            }

            override fun onPostExecute(result: Void?) {
                super.onPostExecute(result)
            }

            override fun onRun(): Void? {
                return null
            }
        }.execute()
    }

    private fun dataLoaded() {
        line_metro.setSubway(subway)
    }


    override fun selectChanged(station: SubwayStation) {

    }
}
