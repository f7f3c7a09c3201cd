// Stand-in for the view helpers of a Kotlin Android library that no registry serves: plain
// extensions over the platform setters.
package org.jetbrains.anko

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

/**
 * Here the getter returns the current color; in the library the property has no getter, and
 * reading it throws.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

var View.topPadding: Int
    get() = paddingTop
    set(value) = setPadding(paddingLeft, value, paddingRight, paddingBottom)

fun View.setBackgroundColorResource(colorId: Int) = setBackgroundColor(ContextCompat.getColor(context, colorId))
