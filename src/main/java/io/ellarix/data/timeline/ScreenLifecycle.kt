package io.ellarix.data.timeline

/** One screen lifecycle record of the timeline. */
data class ScreenLifecycle(
    val name: String,
    val state: ScreenLifecycleState,
    val screenType: ScreenType,
    val visitId: VisitId,
    val source: ScreenLifecycleSource,
    /** Milliseconds since the visit was created for load stages and the first paint, else null. */
    val timeMs: Double?,
    val simpleName: String?,
    val arguments: Map<String, String>?,
    val deepLinkPattern: String?,
)

enum class ScreenLifecycleState {
    CREATED,
    STARTED,
    VISIBLE,
    RESUMED,
    ATTACHED,
    VIEW_CREATED,
    HIDDEN,
    PAUSED,
    STOPPED,
    SAVE_INSTANCE,
    DESTROYED,
    DETACHED,
}

enum class ScreenType {
    ACTIVITY,
    FRAGMENT,
    COMPOSE,
}

/** How the screen was captured. */
enum class ScreenLifecycleSource {
    AUTOMATIC,
    MANUAL,
}

/** Identifies one visit of a screen; ids of the same string are equal. */
@JvmInline
value class VisitId(val value: String)
