/*
 * Keeps a Person and a list of MrtdCard objects as JSON strings under two fixed keys of an
 * ISecureStorageService. A person is written from toJson and read back through Person.fromJson.
 * Cards are only read here: the stored text is decoded as a list of maps, and each map becomes a
 * DriversLicenseCard or an IcaoCard according to its document_type field.
 */
package io.brarotix.packages.plugin.services.user.secureStorage

import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.models.DocumentTypeExtension.toDocumentType
import io.brarotix.packages.plugin.models.person.Person
import io.brarotix.packages.plugin.mrtd.cards.MrtdCard
import io.brarotix.packages.plugin.mrtd.cards.driversLicenseCard.DriversLicenseCard
import io.brarotix.packages.plugin.mrtd.cards.icaoCard.IcaoCard
import io.brarotix.packages.plugin.utils.cardsWithoutTagUtil.CardsWithoutTagUtil
import io.brarotix.packages.plugin.utils.jsonUtil.JsonUtil

internal class PersonSecureStorageService(private val secureStorageService: ISecureStorageService) {
    companion object {
        private const val KEY_PERSON = "person"
        private const val KEY_CARDS = "cards"
    }

    fun storePerson(person: Person) {
        val json = JsonUtil.encodeToString(person.toJson())
        return secureStorageService.write(KEY_PERSON, json)
    }

    /**
     * Returns null only when the person key is absent.
     */
    fun getPerson(): Person? {
        if (!secureStorageService.containsKey(KEY_PERSON)) return null

        val mapAsString = secureStorageService.read(KEY_PERSON)
        val map: Map<String, Any?> = JsonUtil.decodeFromString(mapAsString)
        return Person.fromJson(map)
    }

    private fun getCardFromJson(cardMap: Map<String, Any?>): MrtdCard {
        // document_type must be present and a String, or the cast throws. Passports and ID cards
        // both become IcaoCard. The CardsWithoutTagUtil helpers add a type entry to the map before
        // fromJson sees it. The when has no else branch, so it must cover every DocumentType
        // value.
        return when ((cardMap["document_type"] as String).toDocumentType()) {
            DocumentType.DriversLicense -> DriversLicenseCard.fromJson(
                CardsWithoutTagUtil.addTypeToDriversLicenseCardJson(
                    cardMap
                )
            )

            DocumentType.Passport -> IcaoCard.fromJson(CardsWithoutTagUtil.addTypeToIcaoCardJson(cardMap))
            DocumentType.IdCard -> IcaoCard.fromJson(CardsWithoutTagUtil.addTypeToIcaoCardJson(cardMap))
        }
    }

    fun getCards(): List<MrtdCard> {
        // Unlike getPerson, this does not check the key first, so callers check hasCardsStored
        // beforehand; SecureStorageService throws when the key is missing.
        val cardsAsString = secureStorageService.read(KEY_CARDS)
        val cards: List<Map<String, Any?>> = JsonUtil.decodeFromString(cardsAsString)

        val result = mutableListOf<MrtdCard>()

        cards.forEach {
            val card = getCardFromJson(it)
            result.add(card)
        }

        return result
    }

    fun deleteCards() {
        secureStorageService.delete(KEY_CARDS)
    }

    fun hasCardsStored(): Boolean {
        return secureStorageService.containsKey(KEY_CARDS)
    }

    /**
     * Removes the stored cards as well as the person.
     */
    fun deletePerson() {
        secureStorageService.delete(KEY_CARDS)
        secureStorageService.delete(KEY_PERSON)
    }
}
