package io.brarotix.packages.plugin.services.user.person

import io.brarotix.packages.plugin.connectors.onboarding.OnboardingConnector
import io.brarotix.packages.plugin.exceptions.AddressNotValidException
import io.brarotix.packages.plugin.exceptions.ChosenNameNotValidException
import io.brarotix.packages.plugin.exceptions.EmailNotValidException
import io.brarotix.packages.plugin.exceptions.NotRegisteredException
import io.brarotix.packages.plugin.exceptions.SiipPluginNotInitialized
import io.brarotix.packages.plugin.models.person.Address
import io.brarotix.packages.plugin.models.person.Person
import io.brarotix.packages.plugin.mrtd.cards.MrtdCard
import io.brarotix.packages.plugin.services.InitializationService
import io.brarotix.packages.plugin.services.logging.LoggingService
import io.brarotix.packages.plugin.services.user.delete.DeleteAccountService
import io.brarotix.packages.plugin.services.user.passwordless.PasswordlessService
import io.brarotix.packages.plugin.services.user.secureStorage.PersonSecureStorageService
import io.brarotix.packages.plugin.utils.personUtil.PersonUtil

/**
 * Keeps an in-memory copy of the stored person. Every update method reads personState and never
 * reloads it, so initialize must run before any of them, or the lateinit storage throws.
 */
internal object PersonService {
    private lateinit var personSecureStorageService: PersonSecureStorageService
    internal var personState: Person? = null
        private set

    /**
     * Initializes the service
     * @param personSecureStorageService this manages the secure storage
    **/
    internal fun initialize(personSecureStorageService: PersonSecureStorageService): Person? {
        this.personSecureStorageService = personSecureStorageService
        personState = personSecureStorageService.getPerson()
        return personState
    }

    /**
     * Get user document from the storage
     * @throws SiipPluginNotInitialized if initialized method was not called
     * */
    fun getPersonFromStorage(): Person? {
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }
        personState = personSecureStorageService.getPerson()
        return personState
    }

    /**
     * Stores a new @param person in the storage
     * */
    internal fun storeNewPerson(person: Person) {
        // The person is stored first and cached second, so a failed write never leaves personState
        // ahead of storage.
        personSecureStorageService.storePerson(person)
        personState = person
    }

    /**
     * Updates the organisation user id of the user
     * @param organisationUserId the new organisation user id
     * @return the saved person with the updated organisation user id
     * @throws NotRegisteredException thrown if no person is found in the storage
     * */
    internal fun updateOrganisationUserId(organisationUserId: String): Person {
        // This mutates the cached personState object in place before persisting. If storePerson
        // throws, memory already holds the new id while storage does not.
        return personState?.apply {
            this.organisationUserId = organisationUserId
            personSecureStorageService.storePerson(this)
        } ?: throw NotRegisteredException()
    }

    /**
     * Updates the chosen name of the user
     * @param chosenName the new chosen name, must be valid
     * @return the saved person with the updated chosen name
     * @throws NotRegisteredException thrown if no person is found in the storage
     * @throws ChosenNameNotValidException thrown if the chosen name is not valid
     * */
    fun updateChosenName(chosenName: String): Person {
        return personState?.apply {
            // Validation runs inside apply, after the null check, so an unregistered user gets
            // NotRegisteredException even when the name is also invalid. Nothing is mutated or
            // stored when validation fails.
            if (!PersonUtil.isChosenNameValid(chosenName)) {
                throw ChosenNameNotValidException()
            }
            this.chosenName = chosenName
            personSecureStorageService.storePerson(this)
        } ?: throw NotRegisteredException()
    }

    /**
     * Updates the address of the user
     * @param address the new address, must be valid
     * @return the saved person with the updated address
     * @throws NotRegisteredException thrown if no person is found in the storage
     * @throws AddressNotValidException thrown if the address is not valid
     * */
    fun updateAddress(address: Address): Person {
        return personState?.apply {
            // Same order as for the chosen name: the registration check comes first, and an
            // invalid address leaves the person untouched.
            if (!PersonUtil.isAddressValid(address)) {
                throw AddressNotValidException()
            }
            this.address = address
            personSecureStorageService.storePerson(this)
        } ?: throw NotRegisteredException()
    }

    /**
     * Adds the email to user.emails
     * @param email the email to be added, must be valid
     * @return the saved person with the added email
     * @throws NotRegisteredException thrown if no person is found in the storage
     * @throws EmailNotValidException thrown if the input email is not valid
     * */
    internal fun addEmail(email: String): Person {
        return personState?.apply {
            if (!PersonUtil.isEmailValid(email)) {
                throw EmailNotValidException()
            }
            // A duplicate email returns the person unchanged and skips the storage write, so
            // adding the same address twice is a no-op rather than an error.
            if (emails.contains(email)) return@apply
            emails.add(email)
            personSecureStorageService.storePerson(this)
        } ?: throw NotRegisteredException()
    }

    /**
     * Adds the document to user
     * @param card the mrtd card (passport, id card) object
     * @return the saved person with the added document data in the scoped person data
     * @throws NotRegisteredException thrown if no person is found in the storage
     * */
    suspend fun addDocument(card: MrtdCard): Person {
        if (personState == null) {
            throw NotRegisteredException()
        }
        // The server call comes before any local change, so if it throws, the stored person and
        // personState stay as they were.
        val addDocumentResult = OnboardingConnector.sendAddDocumentRequest(card)

        // Safe only because personState was checked non-null before the network call; if
        // personState can be cleared while the suspend call is pending (for example by logout),
        // this throws a NullPointerException instead of NotRegisteredException.
        val person = personState!!
        person.organisationUserId = addDocumentResult.organizationUserId
        val document = addDocumentResult.scopedPersonData.toEdocument()
        // A document with the same type and expiry date replaces the stored one, so re-adding the
        // same card never duplicates it. A card with the same type but another expiry date is kept
        // next to the old one.
        person.documents.removeIf {
            it.documentType == document.documentType && it.expiryDate == document.expiryDate
        }
        person.documents.add(document)
        personSecureStorageService.storePerson(person)

        return person
    }

    /**
     * Logs out the user and deletes the key pair used for passwordless login
     * */
    fun logout() {
        LoggingService.log("Logout")
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }
        // The key pair is removed before the person data, and the cached state is cleared last.
        PasswordlessService.deleteKeyPair()
        personSecureStorageService.deletePerson()
        personState = null
    }

    /**
     * Delete the user account and cleans up
     * @throws SiipPluginNotInitialized if initialized method was not called
     * */
    @Throws(SiipPluginNotInitialized::class)
    suspend fun deleteAccount() {
        LoggingService.log("Delete Account")

        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }
        // The remote account is deleted before the local logout. If deletion throws, the key pair
        // and the stored person are kept.
        DeleteAccountService.delete()
        logout()
    }
}
