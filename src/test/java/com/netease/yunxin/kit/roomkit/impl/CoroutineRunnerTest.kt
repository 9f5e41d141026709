/*
 * Checks how CoroutineRunner.executeCatching turns a thrown exception into an NEResult. A result
 * exception keeps its code and message, an HTTP exception gives its status code, and an unknown
 * host gives -1 with the SDK's network error string. Cancellation is rethrown rather than wrapped.
 */
package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.R
import com.netease.yunxin.kit.roomkit.api.NERoomKitOptions
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import com.netease.yunxin.kit.roomkit.impl.model.NEResultException
import com.netease.yunxin.kit.roomkit.impl.utils.CoroutineRunner
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class CoroutineRunnerTest {

    /**
     * The runner is built through an empty anonymous subclass.
     */
    private val runner = object : CoroutineRunner() {}

    /**
     * Runs the block on a blocking coroutine so each case can be checked synchronously.
     */
    private fun failWith(e: Throwable): NEResult<Unit?> = runBlocking { runner.executeCatching<Unit> { throw e } }

    @Test
    fun executeCatchingMapsErrorsAndRethrowsCancellation() {
        val context = RuntimeEnvironment.getApplication()
        // Installs an SDK context on the Robolectric application before the checks below run.
        SDKContext.current = SDKContext(context, NERoomKitOptions("key", "http://127.0.0.1:1/"))

        val refused = failWith(NEResultException(1021, "not a member"))
        assertEquals(1021, refused.code)
        assertEquals("not a member", refused.msg)

        val body = ResponseBody.create(MediaType.get("text/plain"), "")
        // A 503 response wrapped in an HttpException comes back with code 503.
        val http = failWith(HttpException(Response.error<Unit>(503, body)))
        assertEquals(503, http.code)

        val offline = failWith(UnknownHostException("no host"))
        assertEquals(-1, offline.code)
        // The message comes from the roomkit_net_error string resource of the installed context.
        assertEquals(context.getString(R.string.roomkit_net_error), offline.msg)

        try {
            // Reaching fail means the cancellation was swallowed; the empty catch marks the
            // expected path.
            failWith(CancellationException("stop"))
            fail("cancellation must not be turned into a result")
        } catch (expected: CancellationException) {
        }
    }
}
