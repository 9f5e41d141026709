package com.netease.yunxin.kit.roomkit.impl.model

/** A property value and the server time it was set at. */
data class NERoomPropertyValue(val value: String, val time: Long)

/** Receives the change events of a RoomData or a RoomMemberImpl. */
fun interface PropertyChangeListener<E> {
    fun onPropertyChange(event: E)
}

/**
 * The custom properties of a room or a member. Each edit reports the entries it added or changed
 * and the entries it removed, only when there are some.
 */
class PropertyHolder(
    initial: Map<String, NERoomPropertyValue>?,
    private val onChange: (
        updated: Map<String, NERoomPropertyValue>,
        deleted: Map<String, NERoomPropertyValue>
    ) -> Unit,
) {
    private val properties = LinkedHashMap(initial ?: emptyMap())

    val value: Map<String, NERoomPropertyValue>
        get() = properties.toMap()

    fun putAll(values: Map<String, NERoomPropertyValue>) = edit(values, emptySet())

    fun remove(key: String) = edit(emptyMap(), setOf(key))

    /** Replaces every property: keys missing from [values] are removed. */
    fun reset(values: Map<String, NERoomPropertyValue>?) {
        val newValues = values ?: emptyMap()
        edit(newValues, properties.keys - newValues.keys)
    }

    private fun edit(put: Map<String, NERoomPropertyValue>, removeKeys: Set<String>) {
        val updated = put.filter { (key, value) -> properties[key] != value }
        val deleted = removeKeys.mapNotNull { key -> properties[key]?.let { key to it } }.toMap()
        properties.putAll(updated)
        properties.keys.removeAll(deleted.keys)
        if (updated.isNotEmpty() || deleted.isNotEmpty()) {
            onChange(updated, deleted)
        }
    }
}
