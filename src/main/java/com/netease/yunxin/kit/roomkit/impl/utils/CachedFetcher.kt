/*
 * Lazily builds one value with create() on the first fetch() and returns that same instance on
 * every later call.
 */
package com.netease.yunxin.kit.roomkit.impl.utils

abstract class CachedFetcher<T> : Fetcher<T> {

  @Volatile private var instance: T? = null
  abstract fun create(): T

  override fun fetch(): T {
    if (instance == null) {
      synchronized(this) {
        if (instance == null) {
          instance = create()
        }
      }
    }
    return instance!!
  }
}
