package com.netease.yunxin.kit.roomkit.impl.model

import com.google.gson.annotations.SerializedName

/**
 * A server or local result: [code] 0 is success. Gson builds it from the server's body, where
 * "cost" is the server's time in milliseconds.
 */
open class NEResult<out T>(
    val code: Int,
    val requestId: String? = null,
    val msg: String? = null,
    val ts: Long? = null,
    val data: T? = null,
    @SerializedName("cost") val costMillis: Long = 0L,
) {
    val isSuccess: Boolean
        get() = code == 0

    fun toShortString(): String = "code=$code, msg=$msg, requestId=$requestId"
}

/** A failure carrying a result code, turned back into an NEResult by CoroutineRunner. */
class NEResultException(val code: Int, msg: String?) : RuntimeException(msg)

/** On success with data the data is transformed; otherwise the result keeps its code and has no data. */
inline fun <T, R> NEResult<T>.map(transform: (T & Any) -> R): NEResult<R> {
    val value = data
    return NEResult(
        code, requestId, msg, ts,
        if (isSuccess && value != null) transform(value) else null,
        costMillis
    )
}

inline fun <T> NEResult<T>.onSuccess(action: (T?) -> Unit): NEResult<T> {
    if (isSuccess) action(data)
    return this
}

/** Runs only when the result succeeded and carries data. */
inline fun <T> NEResult<T>.onSuccessWithData(action: (T & Any) -> Unit): NEResult<T> {
    val value = data
    if (isSuccess && value != null) action(value)
    return this
}

inline fun <T> NEResult<T>.onFailure(action: (NEResult<T>) -> Unit): NEResult<T> {
    if (!isSuccess) action(this)
    return this
}
