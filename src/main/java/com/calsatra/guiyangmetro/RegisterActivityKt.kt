/*
 * Adds a lambda-based text-change helper for AutoCompleteTextView, and the annotation names the
 * JVM class holding this top-level function RegisterActivityKt.
 */
@file:JvmName("RegisterActivityKt")

package com.calsatra.guiyangmetro

import android.text.Editable
import android.text.TextWatcher
import android.widget.AutoCompleteTextView

// Calls body with the current text on every text change.
fun AutoCompleteTextView.addTextChangedListener(body:(str:String)->Unit) {
    this.addTextChangedListener(object :TextWatcher{
        override fun afterTextChanged(s: Editable?) {
        }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Any?.toString() turns a null s into the string "null"; the other two callbacks are
            // left empty.
            body(s.toString())
        }
    })
}
