/*
 * Small helpers for request signing, HTML stripping, and picking or shooting an image. sign copies
 * the parameters into a TreeMap<String, Any>, so SignUtil sees them in key order, the same map the
 * request carries. The picture helpers start activities for a result from a Fragment, and getPath
 * turns the Uri that comes back into a file Uri string.
 */
package com.calsatra.guiyangmetro.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.Fragment
import com.calsatra.guiyangmetro.commen.SignUtil
import java.io.File
import java.security.MessageDigest
import java.util.TreeMap

/**
 * MD5 of the string, as lowercase hex.
 */
fun String.encode(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * The sign field of a request, over the same parameters the request sends.
 */
fun <T : Any> sign(map: TreeMap<String, T>): String = SignUtil.sign(TreeMap<String, Any>(map))

@JvmName("signMap")
fun <T : Any> TreeMap<String, T>.sign(): String = sign(this)

/**
 * Drops script and style blocks together with their content first, ignoring case and across
 * newlines, then every remaining tag; e.g. "<p>a<script>x</script></p> " gives "a".
 */
fun delHTMLTag(htmlStr: String): String =
    htmlStr.replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), "").replace(Regex("<[^>]+>"), "").trim()

/**
 * The picked image as a file Uri string: a content Uri is resolved to its file through MediaStore.
 */
fun getPath(context: Context, uri: Uri): String {
    var path = uri.path
    if ("content" == uri.scheme) {
        context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
            if (it.moveToFirst()) path = it.getString(0)
        }
    }
    return Uri.fromFile(File(path)).toString()
}

fun openPic(fragment: Fragment, requestCode: Int) {
    val intent = Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
    fragment.startActivityForResult(intent, requestCode)
}

fun takePicture(fragment: Fragment, uri: Uri, requestCode: Int) {
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    fragment.startActivityForResult(intent, requestCode)
}
