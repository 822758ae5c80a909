package io.ellarix.sdk.compose.internal

import io.ellarix.data.timeline.ScreenLifecycleState
import kotlin.time.TimeMark

/**
 * The reducer is pure: no logger, no time source, no side effects. It returns the
 * next phase and a list of emissions.
 */
internal fun step(
    phase: ScreenPhase,
    input: LifecycleInput,
    fresh: NewVisit,
): ReducerStep = when (phase) {
    is ScreenPhase.Uninitialized -> stepFromUninitialized(input, fresh)
    is ScreenPhase.Active -> stepFromActive(phase, input, fresh)
    is ScreenPhase.Closed -> stepFromClosed(phase, input, fresh)
    is ScreenPhase.Terminated -> ReducerStep(phase, emptyList())
}

/**
 * No visit exists yet, so visibility, pause, stop and destroy inputs are dropped. Only a create,
 * start or resume input opens a visit.
 */
private fun stepFromUninitialized(input: LifecycleInput, fresh: NewVisit): ReducerStep = when (input) {
    is LifecycleInput.Visibility -> ReducerStep(ScreenPhase.Uninitialized, emptyList())
    is LifecycleInput.OnPause,
    is LifecycleInput.OnStop,
    is LifecycleInput.OnDestroy,
    -> ReducerStep(ScreenPhase.Uninitialized, emptyList())
    is LifecycleInput.OnCreate -> openNewVisit(fresh, ActiveStage.CREATED, ScreenLifecycleState.CREATED)
    is LifecycleInput.OnStart -> openNewVisit(fresh, ActiveStage.STARTED, ScreenLifecycleState.STARTED)
    is LifecycleInput.OnResume -> openNewVisit(fresh, ActiveStage.RESUMED, ScreenLifecycleState.RESUMED)
}

private fun stepFromActive(phase: ScreenPhase.Active, input: LifecycleInput, fresh: NewVisit): ReducerStep = when (input) {
    is LifecycleInput.OnCreate -> noEmission(phase)
    is LifecycleInput.OnStart -> when (phase.stage) {
        // Only the forward move from CREATED emits anything. The visit, including createdAt,
        // carries over unchanged.
        ActiveStage.CREATED -> phase.copy(stage = ActiveStage.STARTED).transition(
            ReducerEmission(ScreenLifecycleState.STARTED, phase.visit),
        )
        // A repeated or backward start keeps the stage and emits nothing.
        ActiveStage.STARTED, ActiveStage.RESUMED -> noEmission(phase)
    }
    is LifecycleInput.OnResume -> when (phase.stage) {
        ActiveStage.CREATED, ActiveStage.STARTED -> {
            // Only the start time of fresh is read here. Its id is ignored, so the active visit
            // keeps its identity.
            val resumedVisit = phase.visit.copy(resumedAt = fresh.startedAt)
            phase.copy(visit = resumedVisit, stage = ActiveStage.RESUMED).transition(
                ReducerEmission(ScreenLifecycleState.RESUMED, resumedVisit),
            )
        }
        ActiveStage.RESUMED -> noEmission(phase)
    }
    is LifecycleInput.OnPause -> closeActiveVisit(phase.visit, ClosedStage.PAUSED, ScreenLifecycleState.PAUSED)
    is LifecycleInput.OnStop -> closeActiveVisit(phase.visit, ClosedStage.STOPPED, ScreenLifecycleState.STOPPED)
    is LifecycleInput.OnDestroy -> terminateVisit(phase.visit, ScreenLifecycleState.DESTROYED)
    is LifecycleInput.Visibility -> handleVisibility(phase, input)
}

private fun stepFromClosed(phase: ScreenPhase.Closed, input: LifecycleInput, fresh: NewVisit): ReducerStep = when (input) {
    is LifecycleInput.OnCreate -> noEmission(phase)
    is LifecycleInput.OnStart -> when (phase.stage) {
        // Both closed stages restart under the same visit id and startedAt, and resumedAt is left
        // null.
        ClosedStage.STOPPED, ClosedStage.PAUSED -> reopenVisit(
            visit = phase.lastVisit,
            stage = ActiveStage.STARTED,
            state = ScreenLifecycleState.STARTED,
        )
    }
    is LifecycleInput.OnResume -> reopenVisit(
        visit = phase.lastVisit,
        stage = ActiveStage.RESUMED,
        state = ScreenLifecycleState.RESUMED,
        resumedAt = fresh.startedAt,
    )
    // Already closed: a further pause changes nothing.
    is LifecycleInput.OnPause -> noEmission(phase)
    is LifecycleInput.OnStop -> when (phase.stage) {
        ClosedStage.STOPPED -> noEmission(phase)
        // A stop after a pause stays closed and emits STOPPED against the last visit.
        ClosedStage.PAUSED -> phase.copy(stage = ClosedStage.STOPPED).transition(
            ReducerEmission(ScreenLifecycleState.STOPPED, phase.lastVisit),
        )
    }
    is LifecycleInput.OnDestroy -> ScreenPhase.Terminated(phase.lastVisit).transition(
        ReducerEmission(ScreenLifecycleState.DESTROYED, phase.lastVisit),
    )
    // Visibility changes are ignored while closed.
    is LifecycleInput.Visibility -> noEmission(phase)
}

/**
 * Open a fresh visit from a [ScreenPhase.Uninitialized]
 * phase. The visit might open at CREATED, STARTED, or RESUMED. We emit only the
 * state matching the incoming stage so a CREATED-first open yields exactly one
 * CREATED event.
 */
private fun openNewVisit(
    fresh: NewVisit,
    stage: ActiveStage,
    state: ScreenLifecycleState,
): ReducerStep {
    // visibleAt starts null until a visibility input sets it. Only the stamp matching the opening
    // stage is set, so opening at STARTED leaves both resumedAt and createdAt null.
    val visit = ScreenVisit(
        visitId = fresh.id,
        startedAt = fresh.startedAt,
        visibleAt = null,
        resumedAt = if (stage == ActiveStage.RESUMED) fresh.startedAt else null,
        createdAt = if (stage == ActiveStage.CREATED) fresh.startedAt else null,
    )
    return ScreenPhase.Active(visit, stage).transition(ReducerEmission(state, visit))
}

/**
 * Reopen an existing visit from a [ScreenPhase.Closed]
 * phase. Mirrors [openNewVisit] but for the reopen-after-Closed case (re-entry path);
 * the visible and created stamps are cleared.
 */
private fun reopenVisit(
    visit: ScreenVisit,
    stage: ActiveStage,
    state: ScreenLifecycleState,
    resumedAt: TimeMark? = null,
): ReducerStep {
    // visitId and startedAt are kept. resumedAt is set only when the caller passes one, and only
    // the resume input does.
    val reopenedVisit = visit.copy(visibleAt = null, resumedAt = resumedAt, createdAt = null)
    return ScreenPhase.Active(reopenedVisit, stage).transition(ReducerEmission(state, reopenedVisit))
}

/**
 * Transition into a [ScreenPhase.Closed] phase.
 * A HIDDEN emission precedes a still-visible visit's final lifecycle emission.
 */
private fun closeActiveVisit(
    visit: ScreenVisit,
    stage: ClosedStage,
    finalState: ScreenLifecycleState,
): ReducerStep {
    val closedVisit = visit.copy(visibleAt = null)
    val emissions = buildList {
        // HIDDEN carries the visit before clearing, so its visibleAt still shows when the screen
        // became visible. The final emission carries the cleared copy.
        if (visit.visibleAt != null) add(ReducerEmission(ScreenLifecycleState.HIDDEN, visit))
        add(ReducerEmission(finalState, closedVisit))
    }
    return ReducerStep(ScreenPhase.Closed(closedVisit, stage), emissions)
}

/**
 * Transition into a [ScreenPhase.Terminated] phase.
 * Emits HIDDEN first when the visit is still visible, then the final state.
 */
private fun terminateVisit(
    visit: ScreenVisit,
    finalState: ScreenLifecycleState,
): ReducerStep {
    val terminatedVisit = visit.copy(visibleAt = null)
    val emissions = buildList {
        // Same order as closeActiveVisit: HIDDEN with the still-visible visit, then the final
        // state with visibleAt cleared.
        if (visit.visibleAt != null) add(ReducerEmission(ScreenLifecycleState.HIDDEN, visit))
        add(ReducerEmission(finalState, terminatedVisit))
    }
    return ReducerStep(ScreenPhase.Terminated(terminatedVisit), emissions)
}

/**
 * Handle a visibility change on an active visit. VISIBLE or HIDDEN is emitted
 * only when the visibility actually changes; the stage is not considered.
 */
private fun handleVisibility(
    phase: ScreenPhase.Active,
    input: LifecycleInput.Visibility,
): ReducerStep {
    return if (input.isVisible) {
        // A repeated visible input keeps the first visibleAt stamp instead of moving it to
        // input.at.
        if (phase.visit.visibleAt != null) {
            noEmission(phase)
        } else {
            val visibleVisit = phase.visit.copy(visibleAt = input.at)
            phase.copy(visit = visibleVisit).transition(
                ReducerEmission(ScreenLifecycleState.VISIBLE, visibleVisit),
            )
        }
    } else {
        if (phase.visit.visibleAt == null) {
            noEmission(phase)
        } else {
            val hiddenVisit = phase.visit.copy(visibleAt = null)
            // The emission carries the visit before clearing, so visibleAt still holds the stamp
            // that is ending.
            phase.copy(visit = hiddenVisit).transition(
                ReducerEmission(ScreenLifecycleState.HIDDEN, phase.visit),
            )
        }
    }
}

private fun noEmission(phase: ScreenPhase): ReducerStep = ReducerStep(phase, emptyList())

/**
 * Emissions keep the order in which they are passed.
 */
private fun ScreenPhase.transition(vararg emissions: ReducerEmission): ReducerStep =
    ReducerStep(this, emissions.toList())
