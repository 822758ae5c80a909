package io.ellarix.sdk.compose.internal

import androidx.lifecycle.Lifecycle
import io.ellarix.data.timeline.ScreenLifecycle
import io.ellarix.data.timeline.ScreenLifecycleSource
import io.ellarix.data.timeline.ScreenLifecycleState
import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.VisitId
import io.ellarix.sdk.core.throwIfFatal
import kotlin.math.round
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * State holder that feeds lifecycle inputs to [step] and emits one [ScreenLifecycle] per
 * [ReducerEmission]. Owns the current [phase], the cached route arguments and the
 * first-VISIBLE latch.
 *
 * Collaborators (visit id generation, lifecycle emission, debug logging) are injected as
 * functions.
 */
internal class EllarixScreenLifecycleStateMachine(
    private val name: String,
    private val screenType: ScreenType,
    private val lifecycleSource: ScreenLifecycleSource,
    private val newVisitId: () -> VisitId,
    private val emitLifecycle: (ScreenLifecycle) -> Unit,
    private val simpleName: String? = null,
    private val routeArgsProvider: (() -> Map<String, String>?)? = null,
    private val deepLinkPattern: String? = null,
    private val debugLog: (String) -> Unit = {},
) {

    private var phase: ScreenPhase = ScreenPhase.Uninitialized

    // Resolved on the first emission and then fixed for the life of this machine. Later route
    // changes are not seen, and a null result is kept too.
    private val cachedArguments: Map<String, String>? by lazy {
        try {
            routeArgsProvider?.invoke()
        } catch (t: Throwable) {
            // Only throwables that throwIfFatal lets through are swallowed. The arguments then
            // stay null for every later emission, because lazy keeps the result.
            t.throwIfFatal()
            null
        }
    }

    // Holds a single visit id, so each visit reports its first paint once. A new visit id re-arms
    // the latch.
    private var firstVisibleReportedFor: VisitId? = null

    /** The visit held by the phase (active, closed or terminated), or null before the first visit. */
    private val ScreenPhase.currentVisit: ScreenVisit?
        get() = when (this) {
            ScreenPhase.Uninitialized -> null
            is ScreenPhase.Active -> visit
            is ScreenPhase.Closed -> lastVisit
            is ScreenPhase.Terminated -> lastVisit
        }

    // Only the visit id comes from the visit. Name and type are the same for every visit of this
    // machine.
    private fun ScreenVisit.toContext(): VisitContext = VisitContext(name, screenType, visitId)

    /** Context of the active visit, or null when no visit is active. */
    val activeVisitContext: VisitContext?
        get() = when (val current = phase) {
            is ScreenPhase.Active -> current.visit.toContext()
            else -> null
        }

    /**
     * Context of the most recent visit (active, closed or terminated), or null before the
     * first visit.
     */
    val currentVisitContext: VisitContext?
        get() = phase.currentVisit?.toContext()

    val isActive: Boolean
        get() = phase is ScreenPhase.Active

    val isTerminated: Boolean
        get() = phase is ScreenPhase.Terminated

    fun onLifecycleEvent(event: Lifecycle.Event) {
        val input = when (event) {
            Lifecycle.Event.ON_CREATE -> LifecycleInput.OnCreate
            Lifecycle.Event.ON_START -> LifecycleInput.OnStart
            Lifecycle.Event.ON_RESUME -> LifecycleInput.OnResume
            Lifecycle.Event.ON_PAUSE -> LifecycleInput.OnPause
            Lifecycle.Event.ON_STOP -> LifecycleInput.OnStop
            Lifecycle.Event.ON_DESTROY -> LifecycleInput.OnDestroy
            // ON_ANY has no matching input; ignore it.
            else -> return
        }
        apply(input)
    }

    /** Visibility change; the resulting `HIDDEN`/`VISIBLE` emissions depend on the current phase. */
    fun onVisibilityChanged(visible: Boolean) {
        apply(LifecycleInput.Visibility(visible, TimeSource.Monotonic.markNow()))
    }

    private fun apply(input: LifecycleInput) {
        // newVisitId() and the time mark run on every input, before step is known, so the id
        // generator is consumed even by inputs that keep the current visit.
        val result = step(
            phase,
            input,
            NewVisit(newVisitId(), TimeSource.Monotonic.markNow()),
        )
        // The phase is set before emitting, so emitLifecycle callbacks that read isActive or the
        // visit contexts see the new state.
        phase = result.phase
        // Offsets are rounded to a tenth of a millisecond. For example, 16.27 ms becomes
        // round(162.7) / 10 = 16.3.
        result.emissions.forEach { emission ->
            // Milliseconds since this visit was created, rounded to one decimal.
            val sinceCreateMs = emission.visit.createdAt.toDurationMs().roundedToTenthMs()
            // Only the first VISIBLE of a visit counts as the first painted frame.
            val isFirstPaint = emission.state == ScreenLifecycleState.VISIBLE &&
                sinceCreateMs != null && firstVisibleReportedFor != emission.visit.visitId
            // The latch is only set when creation time is known. A VISIBLE with no createdAt
            // leaves it armed for a later VISIBLE.
            if (isFirstPaint) firstVisibleReportedFor = emission.visit.visitId
            val timeMs = when (emission.state) {
                // Load stages carry the offset since the visit was created.
                ScreenLifecycleState.CREATED,
                ScreenLifecycleState.STARTED,
                ScreenLifecycleState.RESUMED -> sinceCreateMs

                // The first paint also carries the offset since creation; every other
                // emission carries its own inter-state time.
                else -> if (isFirstPaint) sinceCreateMs else emission.timeInMs()
            }
            emitLifecycle(
                ScreenLifecycle(
                    name,
                    emission.state,
                    screenType,
                    emission.visit.visitId,
                    lifecycleSource,
                    timeMs,
                    simpleName,
                    cachedArguments,
                    deepLinkPattern,
                ),
            )
            // Debug-log the load funnel stages that have an offset since creation.
            if (sinceCreateMs != null) logLoadFunnel(emission.state, sinceCreateMs, isFirstPaint)
        }
    }

    private fun logLoadFunnel(state: ScreenLifecycleState, sinceCreateMs: Double, isFirstPaint: Boolean) {
        val stage = when (state) {
            ScreenLifecycleState.CREATED -> "CREATED"
            ScreenLifecycleState.STARTED -> "STARTED"
            // A repeat VISIBLE in the same visit is not logged, only the first paint.
            ScreenLifecycleState.VISIBLE ->
                if (isFirstPaint) "VISIBLE (first frame painted)" else return
            ScreenLifecycleState.RESUMED -> "RESUMED (time to resume, incl. transition)"
            else -> return
        }
        debugLog("[Ellarix] Screen '$name' load funnel — $stage at +${sinceCreateMs}ms")
    }

    /** Inter-state elapsed time; no state currently carries one, so this is always null. */
    private fun ReducerEmission.timeInMs(): Double? = when (state) {
        // There is no else branch, so adding a ScreenLifecycleState value fails to compile until
        // it is handled here.
        ScreenLifecycleState.CREATED,
        ScreenLifecycleState.STARTED,
        ScreenLifecycleState.VISIBLE,
        ScreenLifecycleState.RESUMED,
        ScreenLifecycleState.ATTACHED,
        ScreenLifecycleState.VIEW_CREATED,
        ScreenLifecycleState.HIDDEN,
        ScreenLifecycleState.PAUSED,
        ScreenLifecycleState.STOPPED,
        ScreenLifecycleState.SAVE_INSTANCE,
        ScreenLifecycleState.DESTROYED,
        ScreenLifecycleState.DETACHED -> null
    }

    /** Rounds to one decimal (tenth of a millisecond), or null when absent. */
    private fun Double?.roundedToTenthMs(): Double? = this?.let { round(it * 10.0) / 10.0 }

    /** [TimeMark] as fractional milliseconds since its creation, or null when absent. */
    private fun TimeMark?.toDurationMs(): Double? =
        this?.elapsedNow()?.toDouble(DurationUnit.MILLISECONDS)
}
