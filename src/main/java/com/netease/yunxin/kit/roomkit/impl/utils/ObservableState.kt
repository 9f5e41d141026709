package com.netease.yunxin.kit.roomkit.impl.utils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property that calls [onChange] when it is set to a different value. */
class ObservableState<T>(
    initial: T,
    private val onChange: (oldValue: T, newValue: T) -> Unit
) : ReadWriteProperty<Any?, T> {
    private var value = initial

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val oldValue = this.value
        this.value = value
        if (oldValue != value) {
            onChange(oldValue, value)
        }
    }
}
