package com.th.thyi.api

/**
 * getField sees only public fields named "value". Otherwise, or on any failure, the constant's
 * name is used.
 */
class EnumValueConvert : ValueConverter<Enum<*>> {
    override fun convert(from: Enum<*>): String {
        val fromClass = from::class.java
        try {
            val field = fromClass.getField("value")
            field.isAccessible = true
            // use the enum's value field
            return field.get(from)?.toString() ?: ""
        } catch (e: Exception) {
            // if no value field in enum
            return from.name
        }
    }
}
