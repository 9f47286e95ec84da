package tech.solnovia.sdk

import kotlinx.coroutines.flow.MutableStateFlow

/** The connection state: the end of each attempt to reach the back-end is reported to [connected]. */
internal class State(private val connected: MutableStateFlow<Boolean?>) {
    fun tryConnecting() {
        // Nothing is reported until the attempt ends.
    }

    fun finishConnecting() {
        connected.value = true
    }

    fun failConnecting() {
        connected.value = false
    }
}
