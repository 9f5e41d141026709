// Stand-in for the outside common-utilities SDK: replaces its listener registry.
package com.netease.yunxin.kit.common.utils

import java.util.concurrent.CopyOnWriteArrayList

/** Listeners of one kind. Notifying walks a snapshot, so a listener may add or remove listeners. */
class ListenerRegistry<T> {
    private val listeners = CopyOnWriteArrayList<T>()

    /** Adds [listener] once; adding it again does nothing. */
    fun addListener(listener: T) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: T) {
        listeners.remove(listener)
    }

    fun clear() {
        listeners.clear()
    }

    /** Runs [action] on each listener, in the order they were added. */
    fun notifyListeners(action: T.() -> Unit) {
        listeners.forEach { it.action() }
    }
}
