/*
 * Checks ErrorInterceptorConvertFactory inside a Retrofit instance that also has Gson. Every
 * NEResult body it decodes is reported with its code, message and request id, whether the call
 * succeeded or not, and the decoded value is returned unchanged. A body of another type decodes
 * without a report.
 */
package com.netease.yunxin.kit.roomkit.impl

import com.google.gson.reflect.TypeToken
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import com.netease.yunxin.kit.roomkit.impl.repository.ErrorInterceptorConvertFactory
import com.netease.yunxin.kit.roomkit.impl.repository.GsonBuilder
import com.netease.yunxin.kit.roomkit.impl.repository.HttpErrorReporter
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ErrorInterceptorConverterTest {

    @Test
    fun everyDecodedResultIsReportedAndReturnedUnchanged() {
        val reported = mutableListOf<HttpErrorReporter.ErrorEvent>()
        // Collects each reported event so the exact sequence can be compared.
        val factory = ErrorInterceptorConvertFactory(object : HttpErrorReporter {
            override fun reportHttpErrorEvent(event: HttpErrorReporter.ErrorEvent) {
                reported += event
            }
        })
        // Retrofit consults converter factories in the order they were added, so the intercepting
        // factory comes first and Gson is registered after it in the same instance.
        val retrofit = Retrofit.Builder().baseUrl("http://127.0.0.1/")
            .addConverterFactory(factory)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder.gson))
            .build()
        val json = MediaType.get("application/json")
        val resultType = object : TypeToken<NEResult<String>>() {}.type
        // The converter is taken from the factory directly, so no HTTP call is made.
        val converter = factory.responseBodyConverter(resultType, emptyArray(), retrofit)!!

        val ok = converter.convert(ResponseBody.create(json, """{"code":0,"requestId":"a","data":"t"}""")) as NEResult<*>
        val failed = converter.convert(ResponseBody.create(json, """{"code":1004,"msg":"gone","requestId":"b"}""")) as NEResult<*>
        assertEquals("t", ok.data)
        assertEquals(1004, failed.code)
        // The successful result is reported too, with code 0, a null message and its request id.
        assertEquals(
            listOf(HttpErrorReporter.ErrorEvent(0, null, "a"), HttpErrorReporter.ErrorEvent(1004, "gone", "b")),
            reported
        )

        val plain = factory.responseBodyConverter(String::class.java, emptyArray(), retrofit)!!
        // A String body still decodes to "x".
        assertEquals("x", plain.convert(ResponseBody.create(json, "\"x\"")))
        // Still two reports: the String body added none.
        assertEquals(2, reported.size)
    }
}
