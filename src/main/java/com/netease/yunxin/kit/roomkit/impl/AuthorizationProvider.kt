package com.netease.yunxin.kit.roomkit.impl

/** Gives the app key sent with every request. */
interface AppKeyProvider {
    val appKey: String
}

/** Gives the headers that identify the logged-in user to the server. */
interface UserTokenHeadersProvider {
    val authorization: Map<String, String>
}

/**
 * What the repositories send with each request: the app key, and the user headers
 * (Retrofit `@HeaderMap`).
 */
interface AuthorizationProvider : AppKeyProvider, UserTokenHeadersProvider

/** The user headers for an account and its token, as the server reads them. */
internal fun userTokenHeaders(user: String, token: String): Map<String, String> =
    mapOf("user" to user, "token" to token)
