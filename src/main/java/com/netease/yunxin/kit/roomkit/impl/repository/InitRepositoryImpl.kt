/*
 * Fetches the server configuration for the app key, with AuthorizationProvider members delegated
 * to the injected provider.
 */
package com.netease.yunxin.kit.roomkit.impl.repository

import com.netease.yunxin.kit.roomkit.api.model.NEServerConfig
import com.netease.yunxin.kit.roomkit.impl.AuthorizationProvider
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InitRepositoryImpl(override val authorizationProvider: AuthorizationProvider) : InitRepository,
    AuthorizationProvider by authorizationProvider {

    override suspend fun fetchSkuEnv(): NEResult<NEServerConfig> =
        withContext(Dispatchers.IO){
            remote.fetchSkuEnv(appKey)
        }

}
