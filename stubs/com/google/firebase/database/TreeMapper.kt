// Stand-in for Firebase Realtime Database: turns the app's objects into tree values (maps by
// their getters and public fields) and tree values back into objects (no-argument constructor,
// then setters or fields by name; unknown children are ignored).
package com.google.firebase.database

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.TreeMap

internal object TreeMapper {

    /** Tree values are String, Long, Double, Boolean or a key-ordered map; null means absent. */
    fun toTree(value: Any?): Any? = when (value) {
        null -> null
        is String, is Boolean -> value
        is Double, is Float -> value.toDouble().let { if (it % 1.0 == 0.0 && it in LONG_RANGE) it.toLong() else it }
        is Number -> value.toLong()
        is Char -> value.toString()
        is Enum<*> -> value.name
        is Map<*, *> -> treeOf(value.entries.map { it.key.toString() to it.value })
        is Iterable<*> -> treeOf(value.mapIndexed { i, v -> i.toString() to v })
        is Array<*> -> treeOf(value.mapIndexed { i, v -> i.toString() to v })
        else -> treeOf(propertiesOf(value))
    }

    private val LONG_RANGE = Long.MIN_VALUE.toDouble()..Long.MAX_VALUE.toDouble()

    private fun treeOf(pairs: List<Pair<String, Any?>>): Any? {
        val map = TreeMap<String, Any>(KeyOrder)
        for ((k, v) in pairs) toTree(v)?.let { map[k] = it }
        return map.ifEmpty { null }
    }

    /** Bean properties: public getters (getX / isX) and public fields. */
    private fun propertiesOf(obj: Any): List<Pair<String, Any?>> {
        // @Exclude and @PropertyName annotations are not read here, though Firebase honours them
        // when it maps objects.
        val props = LinkedHashMap<String, Any?>()
        for (f in obj.javaClass.fields) {
            if (!Modifier.isStatic(f.modifiers)) props[f.name] = f.get(obj)
        }
        for (m in obj.javaClass.methods) {
            if (Modifier.isStatic(m.modifiers) || m.parameterCount != 0 || m.name == "getClass") continue
            val name = when {
                m.name.length > 3 && m.name.startsWith("get") -> m.name.substring(3)
                m.name.length > 2 && m.name.startsWith("is") && m.returnType == Boolean::class.javaPrimitiveType -> m.name.substring(2)
                else -> continue
            }
            props[name.replaceFirstChar { it.lowercaseChar() }] = m.invoke(obj)
        }
        return props.toList()
    }

    /** A tree value as plain Java values: maps become new HashMaps. */
    fun plain(value: Any?): Any? =
        if (value is Map<*, *>) value.entries.associateTo(HashMap()) { it.key to plain(it.value) } else value

    @Suppress("UNCHECKED_CAST")
    fun <T> fromTree(value: Any?, type: Class<T>): T? {
        if (value == null) return null
        val boxed = (if (type.isPrimitive) (type as Class<Any>).kotlin.javaObjectType else type) as Class<T>
        return boxed.cast(convert(value, boxed))
    }

    private fun convert(value: Any, type: Class<*>): Any? = when {
        // Numbers and booleans become text here, while Firebase fails when a non-string value is
        // read as String.
        type == String::class.java -> if (value is Map<*, *>) fail(value, type) else value.toString()
        type == Long::class.javaObjectType -> number(value, type).toLong()
        // Values beyond the Int range wrap silently here, where Firebase throws.
        type == Int::class.javaObjectType -> number(value, type).toInt()
        type == Double::class.javaObjectType -> number(value, type).toDouble()
        type == Float::class.javaObjectType -> number(value, type).toFloat()
        // Firebase refuses to read values into short or byte, while this stub narrows the number
        // instead.
        type == Short::class.javaObjectType -> number(value, type).toShort()
        type == Byte::class.javaObjectType -> number(value, type).toByte()
        type == Boolean::class.javaObjectType -> value as? Boolean ?: fail(value, type)
        type == Any::class.java || Map::class.java.isAssignableFrom(type) -> plain(value)
        type.isEnum -> type.enumConstants.firstOrNull { (it as Enum<*>).name == value } ?: fail(value, type)
        value is Map<*, *> -> bean(value, type)
        else -> fail(value, type)
    }

    private fun number(value: Any, type: Class<*>): Number = value as? Number ?: fail(value, type)

    private fun fail(value: Any, type: Class<*>): Nothing =
        throw IllegalStateException("Failed to convert value of type ${value.javaClass.name} to ${type.name}")

    private fun bean(map: Map<*, *>, type: Class<*>): Any {
        val constructor = try {
            type.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw IllegalStateException("Class ${type.name} does not define a no-argument constructor.")
        }
        val obj = constructor.apply { isAccessible = true }.newInstance()
        for ((k, v) in map) {
            val name = k as String
            val setter = type.methods.firstOrNull {
                it.parameterCount == 1 && it.name == "set" + name.replaceFirstChar { c -> c.uppercaseChar() }
            }
            if (setter != null) {
                setter.invoke(obj, fromTree(v, setter.parameterTypes[0]) ?: continue)
            } else {
                val field = fieldOf(type, name) ?: continue
                field.isAccessible = true
                field.set(obj, fromTree(v, field.type) ?: continue)
            }
        }
        return obj
    }

    private fun fieldOf(type: Class<*>, name: String): Field? {
        var c: Class<*>? = type
        while (c != null && c != Any::class.java) {
            c.declaredFields.firstOrNull { it.name == name && !Modifier.isStatic(it.modifiers) }?.let { return it }
            c = c.superclass
        }
        return null
    }
}
