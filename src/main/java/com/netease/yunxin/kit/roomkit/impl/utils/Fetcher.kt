package com.netease.yunxin.kit.roomkit.impl.utils

/** Gives a value, e.g. one built on first use ([CachedFetcher]). */
interface Fetcher<T> {
    fun fetch(): T
}
