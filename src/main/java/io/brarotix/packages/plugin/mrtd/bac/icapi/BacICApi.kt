package io.brarotix.packages.plugin.mrtd.bac.icapi

/**
 * This is the chip side of the BAC exchange, so that real and canned transports can be swapped.
 */
interface BacICApi {

    /**
     *  retrieve a random number, $RND.ICC$, from the eMRTD generated using a PRNG
     *
     *  @return the $RND.ICC$ random number.
     */
    suspend fun getChallenge(): ByteArray


    /**
     *  Sends $E_{IFD}$ and $M_{IFD}$ to the ICC using the APDU Command External Authenticate<br>
     *  and receives the response, $E_{IC}$ and $M_{IC}$ from the ICC as output data in the APDU response.
     *
     * @param data data for apdu
     * @return external authenticate response
     */
    suspend fun externalAuthenticate(data: ByteArray): ByteArray
}
