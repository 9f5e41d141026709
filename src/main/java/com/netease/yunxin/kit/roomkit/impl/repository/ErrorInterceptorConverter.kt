/*
 * Decodes a response body through the wrapped converter, then passes the code, message and request
 * id of any NEResult to the reporter before returning the result unchanged.
 */
package com.netease.yunxin.kit.roomkit.impl.repository

import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import java.io.IOException
import okhttp3.ResponseBody
import retrofit2.Converter

class ErrorInterceptorConverter(
    private val httpErrorReporter: HttpErrorReporter,
    private val proxy: Converter<ResponseBody, Any>
) :
    Converter<ResponseBody, Any> {
    @Throws(IOException::class)
    override fun convert(value: ResponseBody): Any? {
        val result = proxy.convert(value)
        // Every NEResult is reported whatever its code, while other result types pass through
        // without a report.
        if (result is NEResult<*>) {
            httpErrorReporter.reportHttpErrorEvent(
                HttpErrorReporter.ErrorEvent(
                    result.code,
                    result.msg,
                    result.requestId
                )
            )
        }
        return result
    }
}
