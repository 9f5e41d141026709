// Stand-in for the outside common-utilities SDK: replaces its byte and string helpers.
package com.netease.yunxin.kit.common.utils

import java.util.zip.GZIPInputStream
import kotlin.text.toLongOrNull as parseLongOrNull

/** The UTF-8 text of these gzip-compressed bytes. */
fun ByteArray.gzipDecompress(): String =
    GZIPInputStream(inputStream()).bufferedReader(Charsets.UTF_8).use { it.readText() }

/** The decimal Long in this string, or null when the string is null or no Long. */
fun String?.toLongOrNull(): Long? = this?.parseLongOrNull()
