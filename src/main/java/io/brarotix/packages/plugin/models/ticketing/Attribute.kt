/*
 * Holds a value with its translations keyed by language code, plus the one translation chosen for
 * the default locale when the attribute is parsed. toJson leaves out that chosen translation, so a
 * round trip picks it again under whatever locale is current then.
 */
package io.brarotix.packages.plugin.models.ticketing

import java.util.Locale

class Attribute(
    val value: String,
    val localizedTranslation: String,
    val translations: Map<String, String>,
) {
    fun toJson(): Map<String, Any?> = mapOf(
        "value" to value,
        "translations" to translations,
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Attribute) return false

        if (value != other.value) return false
        if (localizedTranslation != other.localizedTranslation) return false
        if (translations != other.translations) return false

        return true
    }

    override fun hashCode(): Int {
        var result = value.hashCode()
        result = 31 * result + localizedTranslation.hashCode()
        result = 31 * result + translations.hashCode()
        return result
    }

    companion object {
        fun fromJson(json: Map<String, Any?>): Attribute {
            // Keeps only the part before any underscore, so a tag such as en_GB still matches the
            // plain "en" key.
            val language = Locale.getDefault().language.split("_").first()
            val jsonTranslations = json["translations"] as Map<String, String>
            // Falls back to English when there is no entry for the locale's language. If neither
            // key exists, the cast of null to String throws.
            return Attribute(
                value = json["value"] as String,
                localizedTranslation = (jsonTranslations[language]
                    ?: jsonTranslations["en"]) as String,
                translations = jsonTranslations,
            )
        }
    }
}
