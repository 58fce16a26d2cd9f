/*
 * Runs one touch gesture until every pointer lifts, multiplying the caller's scale by each event's
 * pinch zoom and adding its pan to the caller's offset. Single-finger drags at scale 1 stay
 * unconsumed for parent handlers.
 */
package com.example.photovault.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

internal suspend fun AwaitPointerEventScope.detectZoomAndPan(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    // Limits pan to half the extra size the zoom adds: width 1000 at scale 3 allows x within
    // ±1000. At scale 1 or below, the offset resets to zero.
    fun clamped(s: Float, p: Offset): Offset = if (s <= 1f) Offset.Zero else {
        val mx = size.width * (s - 1f) / 2f
        val my = size.height * (s - 1f) / 2f
        Offset(p.x.coerceIn(-mx, mx), p.y.coerceIn(-my, my))
    }
    awaitFirstDown(requireUnconsumed = false)
    var ev = awaitPointerEvent()
    while (true) {
        // Claim only a two-finger pinch, or any gesture while already zoomed.
        val multiTouch = ev.changes.count { it.pressed } > 1
        if (multiTouch || scale.floatValue > 1f) {
            // Scale is clamped to 1..5, and the offset is clamped against the new scale, so
            // zooming out also pulls the offset back in range.
            val s = (scale.floatValue * ev.calculateZoom()).coerceIn(1f, 5f)
            val p = clamped(s, offset.value + ev.calculatePan())
            offset.value = p
            scale.floatValue = s
            ev.changes.forEach { if (it.positionChanged()) it.consume() }
        }
        if (ev.changes.none { it.pressed }) break
        ev = awaitPointerEvent()
    }
}
