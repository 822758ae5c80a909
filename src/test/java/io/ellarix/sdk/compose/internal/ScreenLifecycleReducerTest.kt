/*
 * Calls the step reducer directly, using a TestTimeSource so time marks can be compared by
 * identity and advanced by exact amounts, and checks which visit stamps each input sets, keeps or
 * clears. fresh advances the clock by 1 ms and yields a new id and mark, and then passes one by
 * default, so each step receives a distinct mark.
 */
package io.ellarix.sdk.compose.internal

import io.ellarix.data.timeline.ScreenLifecycleState
import io.ellarix.data.timeline.VisitId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TestTimeSource

/** The stamps a visit carries, which the state machine's records do not show. */
class ScreenLifecycleReducerTest {

    private val clock = TestTimeSource()
    private var ids = 0

    /**
     * The clock advances before marking, so consecutive NewVisits never share a time.
     */
    private fun fresh(): NewVisit {
        clock += 1.milliseconds
        return NewVisit(VisitId("v${++ids}"), clock.markNow())
    }

    /**
     * Returns the whole ReducerStep; callers pick its phase or emissions.
     */
    private fun ScreenPhase.then(input: LifecycleInput, fresh: NewVisit = fresh()) = step(this, input, fresh)

    /**
     * Throws ClassCastException when the phase is not Active.
     */
    private val ScreenPhase.visit get() = (this as ScreenPhase.Active).visit

    @Test
    fun `resume stamps the visit it keeps and a reopen clears the created and visible stamps`() {
        // A visit opened by a resume uses the same mark object for startedAt and resumedAt, and
        // has no createdAt.
        val openedAtResume = ScreenPhase.Uninitialized.then(LifecycleInput.OnResume).phase.visit
        assertSame(openedAtResume.startedAt, openedAtResume.resumedAt)
        assertNull(openedAtResume.createdAt)

        val created = ScreenPhase.Uninitialized.then(LifecycleInput.OnCreate).phase
        val later = fresh()
        val resumed = created.then(LifecycleInput.OnResume, later).phase
        // Resuming a created visit only sets resumedAt; the id, startedAt and createdAt are kept.
        assertEquals(ScreenPhase.Active(created.visit.copy(resumedAt = later.startedAt), ActiveStage.RESUMED), resumed)

        val paused = resumed.then(LifecycleInput.Visibility(true, clock.markNow())).phase.then(LifecycleInput.OnPause).phase
        val again = fresh()
        val reopened = paused.then(LifecycleInput.OnResume, again).phase.visit
        // A resume reopen drops createdAt, takes the new resumedAt, and has no visibleAt because
        // the pause hid the screen.
        assertEquals(created.visit.copy(createdAt = null, resumedAt = again.startedAt), reopened)
        // A start reopen also drops createdAt and leaves no resumedAt.
        assertEquals(created.visit.copy(createdAt = null), paused.then(LifecycleInput.OnStart).phase.visit)
    }

    @Test
    fun `visibility keeps the first stamp and HIDDEN carries the stamp that ends`() {
        val active = ScreenPhase.Uninitialized.then(LifecycleInput.OnCreate).phase
        val firstShown = clock.markNow()
        val shown = active.then(LifecycleInput.Visibility(true, firstShown)).phase
        clock += 5.milliseconds
        // A later visible input changes nothing, so the first visibleAt stamp survives.
        assertEquals(shown, shown.then(LifecycleInput.Visibility(true, clock.markNow())).phase)

        val hidden = shown.then(LifecycleInput.Visibility(false, clock.markNow()))
        // The HIDDEN emission still carries the shown stamp, while the visit kept in the phase has
        // it cleared.
        assertSame(firstShown, hidden.emissions.single().visit.visibleAt)
        assertNull(hidden.phase.visit.visibleAt)

        val stopped = shown.then(LifecycleInput.OnStop)
        // A stop while visible emits HIDDEN before STOPPED; only the HIDDEN emission keeps the
        // visibleAt stamp.
        assertEquals(listOf(ScreenLifecycleState.HIDDEN, ScreenLifecycleState.STOPPED), stopped.emissions.map { it.state })
        assertSame(firstShown, stopped.emissions[0].visit.visibleAt)
        assertNull(stopped.emissions[1].visit.visibleAt)
    }
}
