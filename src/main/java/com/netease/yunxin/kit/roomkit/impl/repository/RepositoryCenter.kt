package com.netease.yunxin.kit.roomkit.impl.repository

import com.netease.yunxin.kit.roomkit.impl.AuthorizationProvider
import com.netease.yunxin.kit.roomkit.impl.SDKContext
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Where the repositories come from: the server repositories are built for an authorization
 * provider, the IM-side ones are the singletons registered by the IM client's owner.
 */
internal object RepositoryCenter {
    private val singletons = ConcurrentHashMap<Class<*>, Any>()

    /** One set of APIs per provider, dropped with the provider or when the server URL changes. */
    private val remotes = WeakHashMap<AuthorizationProvider, Remotes>()

    /** Every request names this process's device, so the server can tell the user's devices apart. */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("DeviceId", DeviceId.value).build())
            }
            .build()
    }

    private class Remotes(val serverUrl: String) {
        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(if (serverUrl.endsWith("/")) serverUrl else "$serverUrl/")
            .client(httpClient)
            .addConverterFactory(ErrorInterceptorConvertFactory(LogHttpErrorReporter))
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder.gson))
            .build()
        val apis = ConcurrentHashMap<Class<*>, Any>()
    }

    fun <T : Any> register(clazz: Class<T>, repository: T) {
        singletons[clazz] = repository
    }

    /** A registered singleton: IMRepository or RoomEventsRepository. */
    fun <T> ofRepo(clazz: Class<T>): T =
        clazz.cast(singletons[clazz] ?: throw IllegalStateException("${clazz.simpleName} not registered"))

    /** A new server repository of [clazz] that sends requests as [authorizationProvider]. */
    fun <T : RetrofitRepository<*>> ofRepo(clazz: Class<T>, authorizationProvider: AuthorizationProvider): T {
        val repository: RetrofitRepository<*> = when (clazz) {
            RoomRepository::class.java -> RoomRepositoryImpl(authorizationProvider)
            SeatRepository::class.java -> SeatRepositoryImpl(authorizationProvider)
            LiveRepository::class.java -> LiveRepositoryImpl(authorizationProvider)
            InitRepository::class.java -> InitRepositoryImpl(authorizationProvider)
            RtcRepository::class.java -> RtcRepositoryImpl(authorizationProvider)
            else -> throw IllegalArgumentException("no repository for ${clazz.name}")
        }
        return clazz.cast(repository)
    }

    /** The Retrofit API [api] for [authorizationProvider], on the server of the SDK's options. */
    fun <S> remote(authorizationProvider: AuthorizationProvider, api: Class<S>): S {
        val serverUrl = SDKContext.current.options.serverUrl
        val providerRemotes = synchronized(remotes) {
            remotes[authorizationProvider]?.takeIf { it.serverUrl == serverUrl }
                ?: Remotes(serverUrl).also { remotes[authorizationProvider] = it }
        }
        return api.cast(providerRemotes.apis.getOrPut(api) { providerRemotes.retrofit.create(api) })
    }
}
