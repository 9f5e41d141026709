package com.netease.yunxin.kit.roomkit.impl.repository

import com.netease.yunxin.kit.roomkit.impl.AuthorizationProvider

/**
 * A repository over the Retrofit API [S], sending requests as [authorizationProvider]. Each
 * sub-interface gives [remote] a default getter, the API built by [RepositoryCenter] for the
 * provider.
 */
interface RetrofitRepository<S> {
    val authorizationProvider: AuthorizationProvider
    val remote: S
}
