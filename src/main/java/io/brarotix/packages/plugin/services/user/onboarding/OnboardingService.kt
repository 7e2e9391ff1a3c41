package io.brarotix.packages.plugin.services.user.onboarding

import io.brarotix.packages.plugin.connectors.onboarding.OnboardingConnector
import io.brarotix.packages.plugin.exceptions.DocumentInvalidException
import io.brarotix.packages.plugin.exceptions.SiipPluginNotInitialized
import io.brarotix.packages.plugin.models.person.EDocument
import io.brarotix.packages.plugin.models.person.Person
import io.brarotix.packages.plugin.mrtd.cards.MrtdCard
import io.brarotix.packages.plugin.services.InitializationService
import io.brarotix.packages.plugin.services.user.auth.AuthService
import io.brarotix.packages.plugin.services.user.person.PersonService

object OnboardingService {

    /**
     * Onboards a user, stores the resulting person and initializes authentication. Requires a scanned card.
     * On any failure after the initialization check, the person is logged out and the error is rethrown.
     *
     * @param card [MrtdCard] to send to Siip.
     * @throws SiipPluginNotInitialized if the plugin was not initialized before this.
     */
    suspend fun onboard(card: MrtdCard): Person {
        if (!InitializationService.initialized) throw SiipPluginNotInitialized()
        try {
            val onboardRequestResponse = OnboardingConnector.sendOnboardRequest(card)

            val eDocument = onboardRequestResponse
                .scopedPersonData
                .toEdocument()

            // Only the first space-separated given name is kept, so "Anna Maria" gives "Anna";
            // null given names give a null first name.
            val firstName = eDocument.givenNames?.split(' ')?.first()

            val person = createPerson(firstName, eDocument, onboardRequestResponse.organizationUserId)
            // The person is stored before auth starts, so AuthService.initialize sees the new
            // person.
            PersonService.storeNewPerson(person)

            AuthService.initialize()

            return person
        } catch (e: Exception) {
            // Undoes any partly stored person so a failed onboarding leaves no logged-in state,
            // then rethrows unchanged.
            PersonService.logout()
            throw e
        }
    }

    /**
     * Checks whether the card is valid or not.
     *
     * @param card [MrtdCard] to send to Siip.
     * @throws SiipPluginNotInitialized if the plugin was not initialized before this.
     * @throws DocumentInvalidException if the card is not valid.
     * @returns [EDocument] document data that was extracted from the card.
     */
    suspend fun checkValidityCard(card: MrtdCard): EDocument {
        if (!InitializationService.initialized) throw SiipPluginNotInitialized()
        val validityRequestResponse = OnboardingConnector.sendValidityRequest(card)
         // Any invalid check fails the whole card; no partial document is returned.
         if (!validityRequestResponse.allValid) throw DocumentInvalidException(null)
         return validityRequestResponse.scopedPersonData.toEdocument()
    }

    /**
     * The organization user id from the onboarding response becomes the siipId; other lists start
     * empty.
     */
    private fun createPerson(firstName: String?, eDocument: EDocument, siipId: String) = Person(
        organisationUserId = siipId,
        mutableListOf(eDocument),
        firstName,
        mutableListOf(),
        mutableListOf(),
        null
    )
}
