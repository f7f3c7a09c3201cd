/*
 * Clips the drawn picture to a rectangle with 8 dp corners, rebuilding the path from the current
 * size on every draw; on a screen of density 2.0 the radius is 16 pixels. The background is drawn
 * before onDraw, so it stays unclipped.
 */
package com.calsatra.guiyangmetro.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

/**
 * An ImageView whose picture is clipped to rounded corners.
 */
class RoundImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    private val path = Path()
    private val radius = 8 * resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        path.reset()
        path.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, Path.Direction.CW)
        canvas.clipPath(path)
        super.onDraw(canvas)
    }
}
