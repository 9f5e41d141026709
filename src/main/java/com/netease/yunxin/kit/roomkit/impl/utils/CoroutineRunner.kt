/*
 * Runs SDK work as coroutines in one shared main-thread scope and turns failures into NEResult
 * values. launch with a callback runs beforeLaunchAction and then the action inside
 * executeCatching, and passes the result's code, msg and data to the callback. post and postLaunch
 * run an action after an optional delay on a dispatcher backed by a main-looper Handler. post
 * suspends the caller until the action ends, while postLaunch returns at once.
 */
package com.netease.yunxin.kit.roomkit.impl.utils

import android.os.Handler
import android.os.Looper
import com.netease.yunxin.kit.roomkit.R
import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.impl.SDKContext
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import com.netease.yunxin.kit.roomkit.impl.model.NEResultException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher
import retrofit2.HttpException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

abstract class CoroutineRunner {
  companion object {

    private const val TAG = "CoroutineRunner"
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and the handler logs
     * exceptions that escape a launch without a callback.
     */
    val globalScope: CoroutineScope by lazy {
      CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + CoroutineExceptionHandler { _, e ->
          RoomLog.e("", "coroutine exception", e)
        }
      )
    }

    private val postActionHandler: HandlerDispatcher by lazy {
      Handler(Looper.getMainLooper()).asCoroutineDispatcher()
    }
  }

  open fun beforeLaunchAction() {
    // override me
  }

  suspend fun <T> executeCatching(block: suspend () -> NEResult<T?>): NEResult<T?> {
    return try {
      block()
    } catch (e: Throwable) {
      RoomLog.e(TAG, "execute exception", e)

      with(e) {
        // These defaults apply to any other Throwable: code -1 with the exception's own message.
        var code: Int = -1
        var msg: String? = e.message
        when (e) {
          is NEResultException -> {
            code = e.code
            msg = e.message
          }
          is HttpException -> {
            code = e.code()
            msg = e.message()
          }
          is UnknownHostException -> {
            code = -1
            msg = SDKContext.current.localizationContext.getString(R.string.roomkit_net_error)
          }
          is CancellationException -> {
            RoomLog.e(TAG, "cancelled", e)
            // Rethrown so that cancellation propagates instead of being reported as a failed
            // result.
            throw e
          }
        }
        NEResult(code, "", msg, 0, null)
      }
    }
  }

  fun launch(action: suspend CoroutineScope.() -> Unit): Job {
    return globalScope.launch {
      action()
    }
  }

  fun <T> launch(callback: NECallback<T>?, action: suspend CoroutineScope.() -> NEResult<T?>): Job {
    return globalScope.launch {
      val result = executeCatching {
        // This runs inside executeCatching, so an exception from the hook is also turned into a
        // result.
        beforeLaunchAction()
        action()
      }
      callback?.onResult(result.code, result.msg, result.data)
    }
  }

  suspend fun post(delayMillis: Long = 0, action: suspend () -> Unit) {
    return withContext(postActionHandler) {
      if (delayMillis > 0) {
        delay(delayMillis)
      }
      action()
    }
  }

  fun postLaunch(delayMillis: Long = 0, action: suspend CoroutineScope.() -> Unit) {
    globalScope.launch(
      context = postActionHandler,
    ) {
      if (delayMillis > 0) {
        delay(delayMillis)
      }
      action()
    }
  }
}
