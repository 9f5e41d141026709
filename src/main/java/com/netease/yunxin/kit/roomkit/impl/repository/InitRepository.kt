package com.netease.yunxin.kit.roomkit.impl.repository

import com.netease.yunxin.kit.roomkit.api.model.NEServerConfig
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import retrofit2.http.GET
import retrofit2.http.Header

/** What the SDK fetches from the server when it is initialised. */
interface InitRepository : RetrofitRepository<InitApi> {
    override val remote: InitApi
        get() = RepositoryCenter.remote(authorizationProvider, InitApi::class.java)

    /** The app's server config (RTC and whiteboard servers). */
    suspend fun fetchSkuEnv(): NEResult<NEServerConfig>
}

/** The server's app API. */
interface InitApi {
    @GET("apps/config")
    suspend fun fetchSkuEnv(@Header("AppKey") appKey: String): NEResult<NEServerConfig>
}
