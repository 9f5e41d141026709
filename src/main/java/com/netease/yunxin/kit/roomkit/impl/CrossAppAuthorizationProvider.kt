package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.api.service.NECrossAppAuthorization

/** Authorizes a join with another app's key and user, instead of the logged-in ones. */
class CrossAppAuthorizationProvider(crossAppAuthorization: NECrossAppAuthorization) :
    AuthorizationProvider {
    override val appKey: String = crossAppAuthorization.appKey
    override val authorization: Map<String, String> =
        userTokenHeaders(crossAppAuthorization.user, crossAppAuthorization.token)
}
