/*
 * Immutable record of a screen visit: id, start mark, and optional visible, resumed and created
 * marks.
 */
package io.ellarix.sdk.compose.internal

import io.ellarix.data.timeline.VisitId
import kotlin.time.TimeMark

internal data class ScreenVisit(
    val visitId: VisitId,
    val startedAt: TimeMark,
    val visibleAt: TimeMark? = null,
    val resumedAt: TimeMark? = null,
    val createdAt: TimeMark? = null,
)
