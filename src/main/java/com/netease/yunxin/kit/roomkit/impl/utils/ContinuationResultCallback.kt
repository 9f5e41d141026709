/*
 * Bridges a callback API to a coroutine: onResult resumes the suspended continuation with an
 * NEResult holding code, msg and data.
 */
package com.netease.yunxin.kit.roomkit.impl.utils

import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import kotlin.coroutines.Continuation

class ContinuationResultCallback<T>(private val continuation: Continuation<NEResult<T?>>) :
  NECallback<T> {
  override fun onResult(code: Int, msg: String?, data: T?) {
    continuation.resumeWith(Result.success(NEResult(code = code, msg = msg, data = data)))
  }
}
