/*
 * Re-onboards the already registered person from an identity card kept on the device from older
 * app builds, then deletes the stored cards. initialize must be called with a
 * PersonSecureStorageService before either public method runs. reonboardUserAndRemoveCards checks
 * that the plugin is initialized, that the app bundle id is in a fixed list and that a cards entry
 * exists. It then passes the first stored card to reonboardUser. reonboardUser sends the card to
 * the onboarding connector, replaces the person's documents with the one returned, stores the
 * person and deletes the cards.
 */
package io.brarotix.packages.plugin.services.user.reonboard

import io.brarotix.packages.plugin.connectors.onboarding.OnboardingConnector
import io.brarotix.packages.plugin.exceptions.NotRegisteredException
import io.brarotix.packages.plugin.exceptions.SiipPluginNotInitialized
import io.brarotix.packages.plugin.models.person.Person
import io.brarotix.packages.plugin.mrtd.cards.MrtdCard
import io.brarotix.packages.plugin.services.InitializationService
import io.brarotix.packages.plugin.services.logging.LoggingService
import io.brarotix.packages.plugin.services.user.appBundleId.AppBundleIdService
import io.brarotix.packages.plugin.services.user.person.PersonService
import io.brarotix.packages.plugin.services.user.secureStorage.PersonSecureStorageService

internal object ReonboardService {
    // Apps that may still have cards stored locally from before re-onboarding existed
    private val appBundleIdsOfOldApps = listOf(
        "io.brarotix.custom.siip",
        "io.brarotix.custom.toonleeftijd",
        "io.brarotix.saas.pec",
        "io.brarotix.saas.fcgroningen",
        "io.brarotix.saas.fceindhoven",
        "io.brarotix.saas.fndib",
        "io.brarotix.saas.joy",
        "io.brarotix.saas.matchday",
        "io.brarotix.saas.psv",
        "io.brarotix.custom.siip.shell",
        "io.brarotix.saas.fcunited",
    )

    /**
     * Set only by initialize; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var personSecureStorageService: PersonSecureStorageService

    internal fun initialize(personSecureStorageService: PersonSecureStorageService) {
        ReonboardService.personSecureStorageService = personSecureStorageService
    }

    private fun couldAppHaveCardsStored(appBundleId: String): Boolean {
        return appBundleIdsOfOldApps.contains(appBundleId)
    }

    /**
     * Returns null when the bundle id is not listed, when no cards key exists or when the stored
     * list is empty; if several cards are stored, only the first is used.
     */
    suspend fun reonboardUserAndRemoveCards(): Person? {
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }

        if (!couldAppHaveCardsStored(AppBundleIdService.appBundleId)) {
            LoggingService.log("The app can't use the re-onboarded functionality, because it doesn't have cards stored")
            return null
        }

        if (!personSecureStorageService.hasCardsStored()) {
            LoggingService.log("There aren't any cards stored on the device")
            return null
        }

        val card = personSecureStorageService.getCards().firstOrNull() ?: return null
        return reonboardUser(card)
    }

    suspend fun reonboardUser(card: MrtdCard): Person {
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }

        // The current person object is changed in place and then stored, so a caller holding
        // PersonService.personState sees the new values.
        val person = PersonService.personState ?: throw NotRegisteredException()

        LoggingService.log("User will be re-onboarded")
        val onboardResponse = OnboardingConnector.sendReonboardRequest(card)
        person.organisationUserId = onboardResponse.organizationUserId
        val document = onboardResponse.scopedPersonData.toEdocument()
        // Clearing before adding leaves exactly one document, the one built from the server's
        // scoped person data.
        person.documents.clear()
        person.documents.add(document)
        PersonService.storeNewPerson(person)

        // Cards are deleted only after the person has been stored; if the request or the store
        // throws, the cards stay on the device.
        personSecureStorageService.deleteCards()
        LoggingService.log("User successfully re-onboarded")
        return person
    }
}
