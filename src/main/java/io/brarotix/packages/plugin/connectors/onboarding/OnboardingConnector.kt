/*
 * Sends identity-document data read from a card to the onboarding backend over Retrofit and turns
 * the JSON replies into typed responses. Each of the four suspend calls picks a drivers-licence or
 * ICAO request class by the card's runtime type, builds multipart data from it, runs the blocking
 * call on the IO dispatcher and parses the body. Onboarding and validity checks go through a
 * client with only the user-agent interceptor, while adding a document and reonboarding also pass
 * through AuthInterceptor. The first three share one helper that maps HTTP status and error codes
 * to exceptions; the validity call checks its own status.
 */
package io.brarotix.packages.plugin.connectors.onboarding

import com.fasterxml.jackson.core.type.TypeReference
import io.brarotix.packages.plugin.connectors.onboarding.http.addDocument.AddDocumentDriversLicenseRequest
import io.brarotix.packages.plugin.connectors.onboarding.http.addDocument.AddDocumentIcaoRequest
import io.brarotix.packages.plugin.connectors.onboarding.http.addDocument.AddDocumentResponse
import io.brarotix.packages.plugin.connectors.onboarding.http.onboarding.OnboardingDriversLicenseRequest
import io.brarotix.packages.plugin.connectors.onboarding.http.onboarding.OnboardingIcaoRequest
import io.brarotix.packages.plugin.connectors.onboarding.http.onboarding.OnboardingResponse
import io.brarotix.packages.plugin.connectors.onboarding.http.reonboard.ReonboardDriversLicenseRequest
import io.brarotix.packages.plugin.connectors.onboarding.http.reonboard.ReonboardIcaoRequest
import io.brarotix.packages.plugin.connectors.onboarding.http.reonboard.ReonboardResponse
import io.brarotix.packages.plugin.connectors.onboarding.http.validity.ValidityDriversLicenseRequest
import io.brarotix.packages.plugin.connectors.onboarding.http.validity.ValidityIcaoRequest
import io.brarotix.packages.plugin.connectors.onboarding.http.validity.ValidityResponse
import io.brarotix.packages.plugin.exceptions.AddDocumentException
import io.brarotix.packages.plugin.exceptions.DocumentExpiredException
import io.brarotix.packages.plugin.exceptions.DocumentInvalidException
import io.brarotix.packages.plugin.exceptions.OnboardUserException
import io.brarotix.packages.plugin.exceptions.ReonboardException
import io.brarotix.packages.plugin.exceptions.ValidityDocumentException
import io.brarotix.packages.plugin.interceptors.AddUserAgentInterceptor
import io.brarotix.packages.plugin.interceptors.AuthInterceptor
import io.brarotix.packages.plugin.mrtd.cards.MrtdCard
import io.brarotix.packages.plugin.mrtd.cards.driversLicenseCard.DriversLicenseCard
import io.brarotix.packages.plugin.mrtd.cards.icaoCard.IcaoCard
import io.brarotix.packages.plugin.services.InitializationService
import io.brarotix.packages.plugin.services.logging.LoggingService
import io.brarotix.packages.plugin.services.user.appBundleId.AppBundleIdService
import io.brarotix.packages.plugin.services.user.passwordless.PasswordlessService
import io.brarotix.packages.plugin.utils.jsonUtil.JsonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Both Retrofit clients are built once, when this object is first used, so the base URL (system
 * property, else the debug or production host) is read at that moment; changing the property or
 * debug mode later does not affect them.
 */
internal object OnboardingConnector {
  // Staging backend in debug mode, production otherwise
  private val ONBOARDING_BASE_URL: String
    get() = System.getProperty("siip.server.url")?.let { "$it/onboarding/api/" } ?: if (InitializationService.isDebugMode) "https://onboarding.staging.vendor.example/api/" else "https://onboarding.vendor.example/api/"

  //region Interface for onboarding calls
  private val onboardingConnectorInterface: IOnboardingConnector = OkHttpClient()
    .newBuilder()
    .addInterceptor(AddUserAgentInterceptor())
    .build()
    .let { okHttpClient ->
      Retrofit.Builder()
      .baseUrl(ONBOARDING_BASE_URL)
      .client(okHttpClient)
      .build()
      .create(IOnboardingConnector::class.java)
    }

  //endregion

  //region Interface for onboarding calls (with auth)
  private val onboardingConnectorInterfaceWithAuth: IOnboardingConnector = OkHttpClient()
    .newBuilder()
    .addInterceptor(AddUserAgentInterceptor())
    .addInterceptor(AuthInterceptor())
    .build()
    .let { okHttpClient ->
      Retrofit.Builder()
      .baseUrl(ONBOARDING_BASE_URL)
      .client(okHttpClient)
      .build()
      .create(IOnboardingConnector::class.java)
    }

  //endregion

  //region Send Onboard Request
  internal suspend fun sendOnboardRequest(card: MrtdCard): OnboardingResponse = withContext(Dispatchers.IO) {
    LoggingService.log("Send Onboard Request")

    val deviceUniqueId = AppBundleIdService.deviceId
    // Reuses the stored key pair and generates one only when none exists, so repeated onboarding
    // sends the same key.
    val keyPair = PasswordlessService.getKeyPair() ?: PasswordlessService.generateKeyPair()

    val appBundleId = AppBundleIdService.appBundleId

    // Any card that is not a DriversLicenseCard is cast to IcaoCard, so callers must pass one of
    // these two types or the cast throws ClassCastException.
    val response = if (card is DriversLicenseCard){
      val requestPairs = OnboardingDriversLicenseRequest(card, appBundleId, deviceUniqueId, keyPair).toMultipartData()
      // Onboarding goes through the client without AuthInterceptor; the document type is passed as
      // the first argument of the interface call.
      onboardingConnectorInterface.onboard("driversLicense", requestPairs)
    } else {
      val requestPairs = OnboardingIcaoRequest(card as IcaoCard, appBundleId, deviceUniqueId, keyPair).toMultipartData()
      onboardingConnectorInterface.onboard("icao", requestPairs)
    }.execute()

    // Status and error-code checks happen in the helper before any parsing, so fromJson only ever
    // sees a body from a 200 reply.
    OnboardingResponse.fromJson(handleOnboardingServiceResponse(response))
  }
  //endregion

  //region Send Add Document Request
  internal suspend fun sendAddDocumentRequest(card: MrtdCard): AddDocumentResponse = withContext(Dispatchers.IO) {
    LoggingService.log("Send Add Document Request")

    val response = if (card is DriversLicenseCard) {
      val requestPairs = AddDocumentDriversLicenseRequest(card).toMultipartData()
      // Adding a document uses the authenticated client, unlike onboarding.
      onboardingConnectorInterfaceWithAuth.addDocument("driversLicense", requestPairs)
    } else {
      val requestPairs = AddDocumentIcaoRequest(card as IcaoCard).toMultipartData()
      onboardingConnectorInterfaceWithAuth.addDocument("icao", requestPairs)
    }.execute()

    // Only OnboardUserException is rewrapped here; its message, or an empty string if it has none,
    // is carried into AddDocumentException.
    try {
      AddDocumentResponse.fromJson(handleOnboardingServiceResponse(response))
    } catch (e: OnboardUserException) {
      throw AddDocumentException(e.message ?: "")
    }
  }
  //endregion

  //region Send Reonboard Request
  internal suspend fun sendReonboardRequest(card: MrtdCard): ReonboardResponse = withContext(Dispatchers.IO) {
    LoggingService.log("Send Validity Request")

    // Unlike onboarding, reonboarding sends only the app bundle id with the card, with no device
    // id or key pair.
    val appBundleId = AppBundleIdService.appBundleId

    val response = if (card is DriversLicenseCard){
      val requestPairs = ReonboardDriversLicenseRequest(card, appBundleId).toMultipartData()
      onboardingConnectorInterfaceWithAuth.reonboard("driversLicense", requestPairs)
    } else {
      val requestPairs = ReonboardIcaoRequest(card as IcaoCard, appBundleId).toMultipartData()
      onboardingConnectorInterfaceWithAuth.reonboard("icao", requestPairs)
    }.execute()

    // Same rewrapping as for adding a document, with ReonboardException as the target type.
    try {
      ReonboardResponse.fromJson(handleOnboardingServiceResponse(response))
    } catch (e: OnboardUserException) {
      throw ReonboardException(e.message ?: "")
    }
  }
  //endregion

  //region Helper
  private fun handleOnboardingServiceResponse(response: Response<ResponseBody>): Map<String, Any?>{
    val responseCode = response.code()
    // Retrofit fills body() only for successful replies, so for error codes this is null and the
    // error text must come from errorBody().
    var responseString = response.body()?.string()

    // A 403 always ends in one of two exceptions when it has any body text; it falls through to
    // the generic check only when both bodies are null.
    if (responseCode == 403) { // 403: Forbidden -> Document invalid or expired
      responseString = response.errorBody()?.string() ?: responseString
      responseString?.let {
        // check if response is "Document Expire Exception"
        val error = JsonUtil.JSON.readValue<Map<String, Any?>>(it, object : TypeReference<Map<String, Any?>>() {})

        // For {"errorCodes":["EXPIRATIONDATE_INVALID","X"]} the expiry exception is thrown; a
        // missing errorCodes list, or one without that code, gives DocumentInvalidException
        // carrying the list, possibly null.
        @Suppress("UNCHECKED_CAST")
        if(((error["errorCodes"] as List<*>?)?.contains("EXPIRATIONDATE_INVALID") != true)){
          throw DocumentInvalidException(error["errorCodes"] as List<String>?)
        }else{
          throw DocumentExpiredException()
        }
      }
    }

    // Any code other than 200, or a 200 with no body, becomes OnboardUserException, which the
    // add-document and reonboard calls rewrap.
    if (responseCode != 200 || responseString == null){
      val errorString = response.errorBody()?.string()
      // The error body is preferred as the message; without it the message shows the code and
      // body, for example "responseCode: 500, responseBody: null".
      throw OnboardUserException(errorString ?: "responseCode: $responseCode, responseBody: $responseString")
    }

    // Parses the body as a generic JSON object; a body that is not valid JSON makes Jackson throw
    // here.
    return JsonUtil.JSON.readValue(responseString, object : TypeReference<Map<String, Any?>>() {})
  }
  //endregion

  //region Send Validity Request
  internal suspend fun sendValidityRequest(card: MrtdCard): ValidityResponse = withContext(Dispatchers.IO) {
    val response = if (card is DriversLicenseCard) {
      val requestPairs = ValidityDriversLicenseRequest(card).toMultipartData()
      // Validity checks use the unauthenticated client.
      onboardingConnectorInterface.verifyDocument("driversLicense", requestPairs)
    } else {
      val requestPairs = ValidityIcaoRequest(card as IcaoCard).toMultipartData()
      onboardingConnectorInterface.verifyDocument("icao", requestPairs)
    }.execute()

    val responseCode = response.code()
    val responseString = response.body()?.string()

    // No 403 mapping here: every non-200 status, 403 included, becomes ValidityDocumentException
    // with the error body as its message when there is one.
    if (responseCode != 200 || responseString == null) {
      throw ValidityDocumentException(response.errorBody()?.string() ?: "responseCode: $responseCode, responseBody: $responseString")
    }

    val map = JsonUtil.JSON.readValue<Map<String, Any?>>(responseString, object : TypeReference<Map<String, Any?>>() {})
    ValidityResponse.fromJson(map)
  }
  //endregion
}
