// Stand-in for the Toolbar helpers of a Kotlin Android library that no registry serves.
package org.jetbrains.anko.appcompat.v7

import android.support.v7.widget.Toolbar

fun Toolbar.setNavigationIconResource(resId: Int) = setNavigationIcon(resId)

/**
 * Write-only: a Toolbar keeps its icon as a Drawable, not as a resource id.
 */
@set:JvmName("putNavigationIconResource")
var Toolbar.navigationIconResource: Int
    get() = throw UnsupportedOperationException("navigationIconResource has no getter")
    set(value) = setNavigationIcon(value)
