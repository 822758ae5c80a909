package io.ellarix.sdk.compose.internal

/** Where a screen stands in its lifecycle; the reducer's state. */
internal sealed interface ScreenPhase {
    /** No visit has opened yet. */
    data object Uninitialized : ScreenPhase

    data class Active(val visit: ScreenVisit, val stage: ActiveStage) : ScreenPhase

    /** Paused or stopped; a later start or resume reopens [lastVisit]. */
    data class Closed(val lastVisit: ScreenVisit, val stage: ClosedStage) : ScreenPhase

    /** Destroyed; every later input is ignored. */
    data class Terminated(val lastVisit: ScreenVisit) : ScreenPhase
}

internal enum class ActiveStage {
    CREATED,
    STARTED,
    RESUMED,
}

internal enum class ClosedStage {
    PAUSED,
    STOPPED,
}
