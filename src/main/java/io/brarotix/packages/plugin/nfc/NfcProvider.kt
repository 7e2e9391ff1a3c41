/*
 * Manages one NFC reader session with an ISO-DEP tag, from polling for the tag through APDU
 * exchange to closing it, as a process-wide singleton. init must run first so that the adapter and
 * context are available. connect then marks the session as started and blocks in pollTag until a
 * tag arrives, the timeout fires or disconnect stops the session. transceive wraps each command
 * and response in secure messaging whenever secureMessage is set. The shared state field links
 * disconnect to a poll that is still waiting: setting it to stopped makes the poll end with a
 * cancellation.
 */
package io.brarotix.packages.plugin.nfc

import android.app.Activity
import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.util.Log
import io.brarotix.packages.plugin.exceptions.NfcException
import io.brarotix.packages.plugin.exceptions.SessionTimeOutNfcException
import io.brarotix.packages.plugin.exceptions.UserCancelledNfcException
import io.brarotix.packages.plugin.nfc.iso7816.ICException
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ApduCommand
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ApduResponse
import io.brarotix.packages.plugin.nfc.iso7816.securemessage.SecureMessage
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Provides methods to transceive APDU commands of a specific lifecycle
 * (connect, disconnect) to nfc devices.
 */
object NfcProvider {
    private const val SESSION_STOPPED_STATE = 0
    private const val SESSION_STARTED_STATE = 1
    /**
     * Converted to milliseconds for the poll timer, so a tag must appear within 30 × 1000 = 30000
     * ms.
     */
    private const val WAITING_FOR_TAG_TIMEOUT_IN_SECONDS = 30
    /**
     * Set as the IsoDep timeout, so each exchange with the tag may take up to 2.5 s.
     */
    private const val WAITING_FOR_TAG_RESPONSE_IN_MILLISECONDS = 2500

    /**
     * The pollTag loop reads this value, so setting it to stopped from disconnect cancels a poll
     * that is in progress.
     */
    private var state = SESSION_STOPPED_STATE // 0 = stopped, 1 = running
    internal var initialized = false

    internal var secureMessage: SecureMessage? = null
    internal var nfcAdapter: NfcAdapter? = null
    private var nfc: IsoDep? = null

    internal var contextRef: WeakReference<Context>? = null

    /**
     * This is true from the moment connect starts polling, before any tag exists, so a second
     * connect during polling throws.
     */
    private val isConnected
        get() = state == SESSION_STARTED_STATE || nfc?.isConnected == true
    internal val isExtendedAPDULengthSupported
        get() = nfc?.isExtendedLengthApduSupported ?: throw NfcException("No tag connected")
    internal val maxTransceiveLength
        get() = nfc?.maxTransceiveLength ?: throw NfcException("No tag connected")

    private var pollingTimeoutTask: TimerTask? = null

    /**
     * Initalize the providers
     */
    fun init(context: Context) {
        initialized = false
        contextRef = WeakReference(context)
        nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        initialized = true
    }

    fun reset() {
        nfcAdapter = null
        contextRef = null
        nfc = null

        state = SESSION_STOPPED_STATE
        secureMessage = null
        initialized = false
    }

    /**
     * Connects to the provided device tag
     *
     */
    suspend fun connect() {
        if (isConnected) {
            throw NfcException("Already started a NFC session")
        }
        // This must be set before polling, because the poll loop treats the stopped state as a
        // user cancel and would end at once.
        state = SESSION_STARTED_STATE

        val tag = pollTag()

        nfc = IsoDep.get(tag)
        nfc?.connect()

        nfc?.timeout = WAITING_FOR_TAG_RESPONSE_IN_MILLISECONDS

        // On a failed connect the state is reset so that a later connect is not rejected as
        // already started.
        if (nfc?.isConnected == false) {
            state = SESSION_STOPPED_STATE

            throw NfcException("failed to connect")
        }

        Log.d("SiipPlugin", "Connected to tag")
    }

    /**
     * Transceives a given command
     *
     * @param command APDU command to transceive to the tag
     * @return The APDU response of the tag
     */
    suspend fun transceive(command: ApduCommand, description: String, ignoreNotFound: Boolean = false): ApduResponse? {
        if (!isConnected) {
            // check if we have an active connection before trying to transceive
            throw NfcException("No tag connected")
        }

        // With secure messaging active the command is protected before sending and the response is
        // unprotected before its status is checked; ICException still receives the unprotected
        // command.
        val commandToTransceive =
            secureMessage?.protect(command)
                ?: command

        var response = ApduResponse.fromBytes(
            nfc!!.transceive(commandToTransceive.toBytes())
        )
        response =
            secureMessage?.unprotect(response)
                ?: response
        // A not-found status returns null only when the caller opts in; any other non-success
        // status throws, and a success returns the response.
        if (ignoreNotFound && response.statusWord.isNotFound) {
            return null
        } else if (!response.statusWord.isSuccess) {
            throw ICException(description, command, response, secureMessage != null)
        }

        return response
    }

    /**
     * Disconnect tag
     */
    suspend fun disconnect() {
        // The state is cleared first so that a pollTag loop still waiting sees it on its next 100
        // ms check and resumes with UserCancelledNfcException.
        state = SESSION_STOPPED_STATE
        pollingTimeoutTask?.cancel()

        nfc?.close()
        nfc = null
        // When the context is gone or is not an Activity, the method returns here and reader mode
        // is not disabled.
        val activity = contextRef?.get() as Activity? ?: return

        nfcAdapter?.disableReaderMode(activity)

        Log.d("SiipPlugin", "Disconnected the NFC session")
    }

    /*
     * Try to discover a NFC tag and returns it when found
     *
     * @returns A found NFC tag
     */
    private suspend fun pollTag(): Tag? = runBlocking {
        val activity = contextRef
            ?.get() as Activity?
            ?: throw NfcException("Cannot call method when not attached to activity")

        suspendCoroutine<Tag?> { continuation ->
            val continuationIsResumed = AtomicBoolean()
            var foundTag = false

            val timer = Timer()
            val timeoutTask =
                object : TimerTask() {
                    override fun run() {
                        // Once the activity is destroyed the timeout does nothing, so only a tag
                        // or a stopped session ends the poll.
                        if (activity.isDestroyed) {
                            return
                        }
                        if (continuationIsResumed.compareAndSet(false, true)) {
                            continuation.resumeWithException(SessionTimeOutNfcException())
                        }
                    }
                }
            timer.schedule(timeoutTask, WAITING_FOR_TAG_TIMEOUT_IN_SECONDS.toLong() * 1000)

            val readerCallback = object : NfcAdapter.ReaderCallback {
                override fun onTagDiscovered(tag: android.nfc.Tag?) {
                    // Any discovered tag stops the timeout, even one that arrives after the poll
                    // has already ended.
                    timeoutTask.cancel()
                    Log.d("SiipPlugin", "Connected to ${tag.toString()}")

                    // A tag seen after the poll has ended (found, timed out or stopped) is ignored.
                    if (!continuationIsResumed.compareAndSet(false, true)) return
                    foundTag = true
                    continuation.resume(tag)
                }
            }

            Log.d("SiipPlugin", "Trying to connect")
            // Reader mode listens for NFC-A and NFC-B tags and delivers them to the callback on a
            // separate thread.
            nfcAdapter!!.enableReaderMode(
                activity,
                readerCallback,
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B,
                null
            )

            // block until a tag is found, the session times out or is stopped
            while (!foundTag && !continuationIsResumed.get()) {
                if (state == SESSION_STOPPED_STATE && continuationIsResumed.compareAndSet(false, true)) {
                    continuation.resumeWithException(UserCancelledNfcException())
                }

                runBlocking {
                    delay(100)
                }
            }
            // The poll has ended either way, so the timer's thread is ended too.
            timer.cancel()
        }
    }
}
