/*
 * Wraps one shared Jackson mapper with Kotlin support to turn objects into JSON text and back.
 */
package io.brarotix.packages.plugin.utils.jsonUtil

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

object JsonUtil {

    /**
     * Public so the inline reified decoder can use it at call sites.
     */
    val JSON = jacksonObjectMapper()


    fun encodeToString(data: Any): String {
        return JSON.writeValueAsString(data)
    }


    @Throws(JsonProcessingException::class)
    inline fun <reified T> decodeFromString(data: String): T {
        return JSON.readValue<T>(data)
    }

}
