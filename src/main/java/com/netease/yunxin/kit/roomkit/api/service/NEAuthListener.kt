/*
 * Single-method listener for NEAuthEvent changes of the login state.
 */
package com.netease.yunxin.kit.roomkit.api.service

fun interface NEAuthListener {
    fun onAuthEvent(evt: NEAuthEvent)
}
