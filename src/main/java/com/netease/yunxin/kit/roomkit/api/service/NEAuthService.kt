package com.netease.yunxin.kit.roomkit.api.service

import com.netease.yunxin.kit.roomkit.api.NECallback

/**
 * Login of the SDK's user; rooms need a logged-in user.
 */
interface NEAuthService {
    fun login(account: String, token: String, callback: NECallback<Unit>?)

    fun logout(callback: NECallback<Unit>?)

    fun addAuthListener(listener: NEAuthListener)

    fun removeAuthListener(listener: NEAuthListener)
}
