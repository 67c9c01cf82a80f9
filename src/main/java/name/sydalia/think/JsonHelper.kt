/*
 * Converts objects to JSON and back with one Gson per helper; fromJson returns whatever type T the
 * caller expects from the given Type.
 */
package name.sydalia.think

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Type

class JsonHelper {

    private val gson = Gson()

    fun toJson(value: Any): String = gson.toJson(value)

    fun <T> fromJson(json: String, type: Type): T = gson.fromJson(json, type)

    /** A JSON writer that indents its output; set it up further, then create it. */
    fun setPrettyPrinting(): GsonBuilder = GsonBuilder().setPrettyPrinting()
}
