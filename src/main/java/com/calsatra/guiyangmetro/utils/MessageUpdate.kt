/*
 * Counts down on a TextView, such as a send-code button. start disables the view, and each tick
 * shows the whole seconds left (2500 ms left reads "2s"). Finishing or cancel restores the label
 * captured when the object was built, so build it before changing the text.
 */
package com.calsatra.guiyangmetro.utils

import android.os.CountDownTimer
import android.widget.TextView

/**
 * Counts down from millisInFuture on view, one step per countDownInterval; the view is disabled
 * while it runs and gets its text back when the countdown ends or is cancelled.
 */
class MessageUpdate(millisInFuture: Int, countDownInterval: Int, val view: TextView) {
    private val label = view.text
    private val timer = object : CountDownTimer(millisInFuture.toLong(), countDownInterval.toLong()) {
        override fun onTick(millisUntilFinished: Long) {
            view.text = "${millisUntilFinished / 1000}s"
        }

        override fun onFinish() = reset()
    }

    fun start() {
        view.isEnabled = false
        timer.start()
    }

    fun cancel() {
        timer.cancel()
        reset()
    }

    private fun reset() {
        view.text = label
        view.isEnabled = true
    }
}
