package io.ellarix.sdk.compose.internal

import io.ellarix.data.timeline.ScreenLifecycleState
import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.VisitId
import kotlin.time.TimeMark

/** An input to the reducer: a lifecycle event or a visibility change. */
internal sealed interface LifecycleInput {
    data object OnCreate : LifecycleInput
    data object OnStart : LifecycleInput
    data object OnResume : LifecycleInput
    data object OnPause : LifecycleInput
    data object OnStop : LifecycleInput
    data object OnDestroy : LifecycleInput
    data class Visibility(val isVisible: Boolean, val at: TimeMark) : LifecycleInput
}

/** Id and time the reducer uses when the input opens a visit or needs a time stamp. */
internal data class NewVisit(val id: VisitId, val startedAt: TimeMark)

/** One lifecycle record to emit, with the visit it is about. */
internal data class ReducerEmission(val state: ScreenLifecycleState, val visit: ScreenVisit)

/** The next phase and the emissions, in order. */
internal data class ReducerStep(val phase: ScreenPhase, val emissions: List<ReducerEmission>)

/** Identifies a screen's visit for other collectors. */
internal data class VisitContext(val name: String, val screenType: ScreenType, val visitId: VisitId)
