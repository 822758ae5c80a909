/*
 * Checks the screen lifecycle tracker only through its public calls: each test builds a tracker
 * whose callbacks append to the shared records and logs lists. It then feeds a mix of lifecycle
 * events and visibility flags, and asserts on the emitted states, time offsets, screen fields,
 * funnel lines and visit contexts. The tracker's reducer and visit stamps are checked on their own
 * in ScreenLifecycleReducerTest.
 */
package io.ellarix.sdk.compose.internal

import androidx.lifecycle.Lifecycle.Event
import io.ellarix.data.timeline.ScreenLifecycle
import io.ellarix.data.timeline.ScreenLifecycleSource
import io.ellarix.data.timeline.ScreenLifecycleState
import io.ellarix.data.timeline.ScreenLifecycleState.CREATED
import io.ellarix.data.timeline.ScreenLifecycleState.DESTROYED
import io.ellarix.data.timeline.ScreenLifecycleState.HIDDEN
import io.ellarix.data.timeline.ScreenLifecycleState.PAUSED
import io.ellarix.data.timeline.ScreenLifecycleState.RESUMED
import io.ellarix.data.timeline.ScreenLifecycleState.STARTED
import io.ellarix.data.timeline.ScreenLifecycleState.STOPPED
import io.ellarix.data.timeline.ScreenLifecycleState.VISIBLE
import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.VisitId
import kotlin.math.round
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EllarixScreenLifecycleStateMachineTest {

    /**
     * Every emission of every tracker built in a test lands here, unless the test passes its own
     * emit callback.
     */
    private val records = mutableListOf<ScreenLifecycle>()
    private val logs = mutableListOf<String>()
    /**
     * Incremented before use, so the first visit id a test sees is "visit-1", as the context test
     * expects.
     */
    private var ids = 0

    /** Built as an SDK caller builds it: counting ids, recording emissions and debug lines. */
    private fun machine(
        routeArgsProvider: (() -> Map<String, String>?)? = null,
        emit: (ScreenLifecycle) -> Unit = { records += it },
    ) = EllarixScreenLifecycleStateMachine(
        name = "Checkout",
        screenType = ScreenType.COMPOSE,
        lifecycleSource = ScreenLifecycleSource.AUTOMATIC,
        newVisitId = { VisitId("visit-${++ids}") },
        emitLifecycle = emit,
        simpleName = "CheckoutScreen",
        routeArgsProvider = routeArgsProvider,
        deepLinkPattern = "app://checkout/{id}",
        debugLog = { logs += it },
    )

    /**
     * Event values go to onLifecycleEvent and anything else is cast to Boolean for
     * onVisibilityChanged, so passing any other type throws ClassCastException.
     */
    private fun EllarixScreenLifecycleStateMachine.feed(vararg inputs: Any) = inputs.forEach {
        if (it is Event) onLifecycleEvent(it) else onVisibilityChanged(it as Boolean)
    }

    private fun states(): List<ScreenLifecycleState> = records.map { it.state }

    @Test
    fun `lifecycle events open, close, reopen and end one visit`() {
        val machine = machine()
        // Before a create, ON_ANY, ON_PAUSE, a visibility change and even ON_DESTROY emit nothing,
        // and the ON_DESTROY does not end the tracker, since the creation below still records.
        machine.feed(Event.ON_ANY, Event.ON_PAUSE, true, Event.ON_DESTROY)
        assertTrue(records.isEmpty())

        // The duplicate ON_CREATE, the ON_START after resume, ON_ANY, the repeated pause and stop
        // and the ON_CREATE while stopped all emit nothing. ON_STOP straight from RESUMED emits
        // STOPPED without PAUSED, and ON_RESUME from STOPPED emits RESUMED without STARTED, giving
        // ten records.
        machine.feed(
            Event.ON_CREATE, Event.ON_CREATE, Event.ON_START, Event.ON_RESUME, Event.ON_START, Event.ON_ANY,
            Event.ON_PAUSE, Event.ON_PAUSE, Event.ON_STOP, Event.ON_STOP, Event.ON_CREATE,
            Event.ON_START, Event.ON_RESUME, Event.ON_STOP, Event.ON_RESUME, Event.ON_DESTROY,
        )
        assertEquals(
            listOf(CREATED, STARTED, RESUMED, PAUSED, STOPPED, STARTED, RESUMED, STOPPED, RESUMED, DESTROYED),
            states(),
        )
        // Reopening after pause or stop keeps the visit, so all ten records share one id.
        assertEquals(1, records.map { it.visitId }.distinct().size)

        // After DESTROYED every input is ignored, so the count stays at ten.
        machine.feed(Event.ON_CREATE, Event.ON_START, Event.ON_RESUME, true, false)
        assertEquals(10, records.size)
    }

    @Test
    fun `visibility emits on change only, hides before a close and marks the first paint`() {
        // Repeated true or false inputs emit nothing, and visibility changes while paused emit
        // nothing. Pause, stop and destroy while visible each emit HIDDEN first, which gives
        // fourteen records.
        machine().feed(
            Event.ON_CREATE, true, true, false, false, true, Event.ON_PAUSE, true, false,
            Event.ON_RESUME, true, Event.ON_STOP, Event.ON_START, true, Event.ON_DESTROY,
        )
        assertEquals(
            listOf(CREATED, VISIBLE, HIDDEN, VISIBLE, HIDDEN, PAUSED, RESUMED, VISIBLE, HIDDEN, STOPPED, STARTED, VISIBLE, HIDDEN, DESTROYED),
            states(),
        )
        // Only the first VISIBLE of the visit carries an offset, and the three later ones carry
        // null.
        val visibleTimes = records.filter { it.state == VISIBLE }.map { it.timeMs }
        assertTrue(visibleTimes[0]!! >= 0.0)
        assertEquals(listOf(null, null, null), visibleTimes.drop(1))
        // CREATED is left out because it is a load stage with an offset.
        assertTrue(records.filter { it.state != VISIBLE && it.state != CREATED }.all { it.timeMs == null })
    }

    @Test
    fun `load stages carry rounded offsets since creation and log the funnel`() {
        val machine = machine()
        machine.feed(Event.ON_CREATE)
        // The sleep makes the STARTED offset at least 3.0 ms.
        Thread.sleep(3)
        // The second true is a duplicate, so four records follow: CREATED, STARTED, VISIBLE and
        // RESUMED.
        machine.feed(Event.ON_START, true, true, Event.ON_RESUME)
        // assertNotNull returns its argument, so this both proves every load-stage record has an
        // offset and collects them as non-null doubles.
        val times = records.map { assertNotNull(it.timeMs) }
        // Offsets are rounded to one decimal; 3.3 passes and 3.27 would fail.
        times.forEach { assertEquals(round(it * 10.0) / 10.0, it) }
        assertEquals(times, times.sorted())
        assertTrue(times[1] >= 3.0)
        // One funnel label per record, in emission order; VISIBLE and RESUMED carry suffixes.
        val stages = listOf("CREATED", "STARTED", "VISIBLE (first frame painted)", "RESUMED (time to resume, incl. transition)")
        assertEquals(stages.size, logs.size)
        // Each line embeds the offset as Kotlin prints the Double, e.g. "+3.3ms".
        stages.zip(times).zip(logs).forEach { (stageAndTime, line) ->
            assertEquals("[Ellarix] Screen 'Checkout' load funnel — ${stageAndTime.first} at +${stageAndTime.second}ms", line)
        }

        // A reopen clears createdAt: no offset and no funnel line.
        machine.feed(Event.ON_PAUSE, Event.ON_RESUME)
        // The pause emits HIDDEN first because the screen was still visible.
        assertEquals(listOf(HIDDEN, PAUSED, RESUMED), states().takeLast(3))
        assertNull(records.last().timeMs)
        // The log count is unchanged: the reopened visit writes no funnel line.
        assertEquals(stages.size, logs.size)
    }

    @Test
    fun `a visit opened after creation has no offsets and no funnel`() {
        // Starting without ON_CREATE opens a visit with no creation time, so nothing can be offset
        // or logged.
        machine().feed(Event.ON_START, true, Event.ON_RESUME)
        assertEquals(listOf(STARTED, VISIBLE, RESUMED), states())
        assertTrue(records.all { it.timeMs == null })
        assertTrue(logs.isEmpty())
    }

    @Test
    fun `every record carries the screen fields and the arguments resolved once`() {
        var calls = 0
        machine(routeArgsProvider = { calls++; mapOf("id" to "42") })
            .feed(Event.ON_CREATE, true, Event.ON_PAUSE, Event.ON_DESTROY)
        // One provider call for five records shows the arguments are resolved once and reused.
        assertEquals(1, calls)
        // The five records are CREATED, VISIBLE, HIDDEN, PAUSED and DESTROYED; no second HIDDEN
        // appears at destroy.
        assertEquals(5, records.size)
        records.forEach {
            assertEquals("Checkout", it.name)
            assertEquals(ScreenType.COMPOSE, it.screenType)
            assertEquals(ScreenLifecycleSource.AUTOMATIC, it.source)
            assertEquals("CheckoutScreen", it.simpleName)
            assertEquals("app://checkout/{id}", it.deepLinkPattern)
            assertEquals(mapOf("id" to "42"), it.arguments)
        }
    }

    @Test
    fun `an ordinary failure of the arguments provider is swallowed, a fatal one is not`() {
        var calls = 0
        // The provider fails with an IllegalStateException: both records get null arguments and it
        // is not called again.
        machine(routeArgsProvider = { calls++; error("no route") }).feed(Event.ON_CREATE, Event.ON_START)
        assertEquals(listOf(null, null), records.map { it.arguments })
        assertEquals(1, calls)

        // LinkageError is one of the kinds throwIfFatal rethrows, and here it escapes
        // onLifecycleEvent.
        val fatal = machine(routeArgsProvider = { throw LinkageError("missing class") })
        assertFailsWith<LinkageError> { fatal.onLifecycleEvent(Event.ON_CREATE) }
    }

    @Test
    fun `visit contexts follow the visit and are current while emitting`() {
        // lateinit lets the emit callback read the tracker it is handed to.
        lateinit var machine: EllarixScreenLifecycleStateMachine
        val activeWhileEmitting = mutableListOf<Boolean>()
        machine = machine(emit = { activeWhileEmitting += machine.isActive })
        assertNull(machine.currentVisitContext)
        assertNull(machine.activeVisitContext)
        assertFalse(machine.isActive)

        machine.onLifecycleEvent(Event.ON_CREATE)
        val context = VisitContext("Checkout", ScreenType.COMPOSE, VisitId("visit-1"))
        assertEquals(context, machine.activeVisitContext)
        assertEquals(context, machine.currentVisitContext)
        assertTrue(machine.isActive)

        machine.onLifecycleEvent(Event.ON_PAUSE)
        assertNull(machine.activeVisitContext)
        assertEquals(context, machine.currentVisitContext)
        assertFalse(machine.isActive)
        assertFalse(machine.isTerminated)

        machine.onLifecycleEvent(Event.ON_DESTROY)
        assertEquals(context, machine.currentVisitContext)
        assertTrue(machine.isTerminated)
        // Three emissions: CREATED while active, then PAUSED and DESTROYED already inactive, so
        // the tracker's phase changes before it emits.
        assertEquals(listOf(true, false, false), activeWhileEmitting)
    }
}
