package io.ellarix.example

import androidx.lifecycle.Lifecycle
import io.ellarix.data.timeline.ScreenLifecycleSource
import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.VisitId
import io.ellarix.sdk.compose.internal.EllarixScreenLifecycleStateMachine
import java.util.UUID
import kotlin.system.exitProcess

private const val USAGE = "arguments: <screen name> [ON_CREATE … ON_ANY | VISIBLE | HIDDEN | milliseconds | key=value] …"

/**
 * Drives one screen's lifecycle tracker from the command line, as an SDK caller would, and prints each
 * record, each load-funnel log line and, at the end, the visit contexts.
 */
fun main(args: Array<String>) {
    val name = args.firstOrNull() ?: return println(USAGE)
    val routeArgs = linkedMapOf<String, String>()
    val machine = EllarixScreenLifecycleStateMachine(
        name = name,
        screenType = ScreenType.COMPOSE,
        lifecycleSource = ScreenLifecycleSource.AUTOMATIC,
        newVisitId = { VisitId(UUID.randomUUID().toString()) },
        emitLifecycle = ::println,
        // The tracker reads the route arguments once, at its first record.
        routeArgsProvider = { routeArgs.toMap() },
        debugLog = ::println,
    )
    for (word in args.drop(1)) {
        val event = Lifecycle.Event.entries.find { it.name == word }
        val pauseMs = word.toLongOrNull()?.takeIf { it >= 0 }
        when {
            event != null -> machine.onLifecycleEvent(event)
            word == "VISIBLE" || word == "HIDDEN" -> machine.onVisibilityChanged(word == "VISIBLE")
            // A pause lets the load-stage timings show.
            pauseMs != null -> Thread.sleep(pauseMs)
            "=" in word -> word.split("=", limit = 2).let { (key, value) -> routeArgs[key] = value }
            else -> {
                System.err.println("Unknown argument '$word'; $USAGE")
                exitProcess(2)
            }
        }
    }
    println("activeVisitContext=${machine.activeVisitContext}")
    println("currentVisitContext=${machine.currentVisitContext}")
    println("isActive=${machine.isActive}")
    println("isTerminated=${machine.isTerminated}")
}
