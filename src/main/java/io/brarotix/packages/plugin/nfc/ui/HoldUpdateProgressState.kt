package io.brarotix.packages.plugin.nfc.ui

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Holds the progress of the running NFC read, shared between NfcScanner, which updates it, and
 * NfcPopUp, which shows it.
 */
internal object HoldUpdateProgressState {
    val progressFlow = ProgressFlow()

    /**
     * Emits a new ProgressState for every update; nothing is replayed, so a pop-up that starts
     * collecting later sees only the updates that follow.
     */
    internal class ProgressFlow {
        // With no replay and no buffer, emit suspends until every current collector has taken the
        // value, and returns at once when there are none.
        private val mutableProgressState = MutableSharedFlow<ProgressState>()
        val progressState: SharedFlow<ProgressState> = mutableProgressState.asSharedFlow()

        /**
         * Progress is on a 0 to 10 scale and the read counts as done when it reaches 10. A retry
         * is only offered for a failure the user can fix, so it is reported as a user error.
         */
        suspend fun updateProgressValue(value: Int, hasError: Boolean = false, hasRetry: Boolean = false) {
            // Only exactly 10 marks the read as done; a value above 10 does not.
            mutableProgressState.emit(
                ProgressState(
                    progress = value,
                    failed = hasError,
                    userError = hasRetry,
                    done = value == MAX_PROGRESS
                )
            )
        }
    }

    private const val MAX_PROGRESS = 10
}
