/*
 * Converts objects to and from JSON with Gson, building a new Gson on every call so both
 * directions share one configuration that skips volatile fields.
 */
package dm.beyond.beyondapp.utils

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Modifier

object GSONUtils {

    /**
     * Because deserialization uses the same configuration as toJSONString, a volatile field of
     * clazz is never filled from the JSON.
     */
    fun <T> fromJSON(clazz: Class<T>, jsonStr: String): T {
        val gson = buildGson()
        return gson.fromJson(jsonStr, clazz)
    }

    fun toJSONString(`object`: Any): String {
        val gson = buildGson()
        // Passing the runtime class makes Gson write the fields of the actual subclass, not just
        // those of a declared type.
        return gson.toJson(`object`, `object`.javaClass)
    }

    private fun buildGson() : Gson  {
        val builder = GsonBuilder()
        // This call replaces Gson's default modifier list, so only volatile fields are dropped
        // here and transient and static ones are no longer excluded by it.
        builder.excludeFieldsWithModifiers(Modifier.VOLATILE)
                .setExclusionStrategies(object : ExclusionStrategy {
                    override fun shouldSkipField(f: FieldAttributes): Boolean {
                        return f.hasModifier(Modifier.VOLATILE)
                    }

                    override fun shouldSkipClass(clazz: Class<*>): Boolean {
                        return false
                    }
                })
        return builder.create()
    }

}
