/*
 * Wraps the next response-body converter in the chain, so a response whose reported content length
 * is zero converts to null and is not parsed.
 */
package com.taldelor.assistant2.utils.retrofit

import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

class NullOnEmptyConverterFactory : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>?,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> {

        val delegate = retrofit.nextResponseBodyConverter<Any>(this, type, annotations!!)
        return Converter(fun(body: ResponseBody): Any? {
            // An unknown length is reported as -1, not zero, so such a body still goes to the
            // delegate.
            if (body.contentLength() == 0L) return null
            return delegate.convert(body)
        })
    }
}
