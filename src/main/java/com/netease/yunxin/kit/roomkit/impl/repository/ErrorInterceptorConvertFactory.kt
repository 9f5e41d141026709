/*
 * Wraps the next matching response body converter in an ErrorInterceptorConverter, so decoded
 * results reach the error reporter.
 */
package com.netease.yunxin.kit.roomkit.impl.repository

import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

class ErrorInterceptorConvertFactory(private val httpErrorReporter: HttpErrorReporter) :
    Converter.Factory() {
    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? = runCatching {
        ErrorInterceptorConverter(
            httpErrorReporter,
            retrofit.nextResponseBodyConverter(this, type, annotations)
        )
    }.getOrNull()
}
