/*
 * Shows a folder's images full screen in a horizontal pager, with a translucent top bar for going
 * back, sharing and opening an info sheet. ViewerScreen gets the folder's image list from the
 * graph's cache, or loads it, and hands each page to ZoomableImage. ZoomableImage shows a cached
 * thumbnail until a size-capped full decode arrives, and keeps its own zoom and pan state. The
 * shareTarget and showInfo state in ViewerScreen decides whether the share dialog or InfoSheet is
 * shown. InfoSheet builds its rows through PhotoSections and InfoSection, which leave out any row
 * whose value is null.
 */
package com.example.photovault.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.photovault.AppGraph
import com.example.photovault.data.ImageItem
import com.example.photovault.data.ShareSource
import com.example.photovault.image.PhotoInfo
import com.example.photovault.image.PhotoInfoFormat
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Upper bound for pinch zoom; the lower bound is 1x, so the image can never be shrunk below its
 * fitted size.
 */
private const val MAX_ZOOM = 5f
/**
 * Passed as maxDim to every full-image request here, so the viewer and the info sheet ask for the
 * same decode.
 */
private const val FULL_IMAGE_MAX_DIM = 2048

@Composable
fun ViewerScreen(
    graph: AppGraph,
    folderId: Long,
    imageId: String,
    onBack: () -> Unit,
) {
    var shareTarget by remember { mutableStateOf<ImageItem?>(null) }
    var showInfo by remember { mutableStateOf(false) }

    var loadError by remember { mutableStateOf<String?>(null) }
    // Keyed on folderId, so a different folder reruns the producer; a cached view is used as is
    // and no load is started.
    val view by produceState(initialValue = graph.folders.cached(folderId), folderId) {
        if (value != null) return@produceState
        try {
            value = graph.folders.load(folderId)
        } catch (e: Exception) {
            loadError = errorMessage(e)
        }
    }
    val images = view?.images.orEmpty()

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // An empty list covers three cases: a load error shows its message, a view still null
        // shows a spinner, and a loaded folder with no images shows only the back button.
        if (images.isEmpty()) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.safeDrawingPadding(),
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) }
            when {
                loadError != null -> Text(
                    loadError.orEmpty(),
                    color = Color.White,
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                )
                view == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
            // Leaves the Box content early so the pager is never built with zero pages.
            return@Box
        }

        // If imageId is not in the list, indexOfFirst gives -1 and this becomes 0, so the viewer
        // opens on the first image.
        val initial = images.indexOfFirst { it.id == imageId }.coerceAtLeast(0)
        // initialPage is only read when the state is first created; the page count lambda reads
        // the current list size.
        val pager = rememberPagerState(initialPage = initial) { images.size }

        // Pages are keyed by image id, so a page's remembered state stays with its image rather
        // than its position when the list changes.
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxSize(),
            key = { images[it].id },
        ) { page ->
            ZoomableImage(graph = graph, image = images[page])
        }

        // Clamps the page into the list's range, e.g. page 4 of a list that shrank to 3 images
        // reads index 2.
        val currentImg = images[pager.currentPage.coerceIn(images.indices)]
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.45f))
                .safeDrawingPadding(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
            }
            Column(Modifier.weight(1f)) {
                Text(currentImg.name, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // currentPage is zero-based, so page 0 of 12 images reads "1 of 12".
                Text(
                    "${pager.currentPage + 1} of ${images.size} · ${formatSize(currentImg.size)}",
                    color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Captures the image shown at tap time, so the dialog stays on that image even if the
            // pager moves afterwards.
            IconButton(onClick = { shareTarget = currentImg }) {
                Icon(Icons.Filled.Share, "Share", tint = Color.White)
            }
            IconButton(onClick = { showInfo = true }) {
                Icon(Icons.Filled.Info, "Info", tint = Color.White)
            }
        }

        if (showInfo) {
            InfoSheet(graph, currentImg, onDismiss = { showInfo = false })
        }

        // The dialog stays up while shareTarget is set; its dismiss callback clears it.
        shareTarget?.let { img ->
            ShareDialog(
                graph,
                img.name,
                img.name,
                { listOf(ShareSource(img)) },
                { shareTarget = null },
            )
        }
    }
}

/**
 * Displays an image with pinch-to-zoom, panning while zoomed, and double-tap
 * toggling between 1x and a 2.5x zoom anchored at the tap point.
 */
@Composable
private fun ZoomableImage(graph: AppGraph, image: ImageItem) {
    // The thumbnail is looked up once per image id and shown until the full decode is available.
    val preview = remember(image.id) { graph.images.cachedThumb(image.id) }
    var failed by remember(image.id) { mutableStateOf(false) }
    // Starts from the cached full image; if there is none, it decodes one, and a null result marks
    // the page as failed.
    val full by produceState(initialValue = graph.images.cachedFull(image.id), image.id) {
        if (value == null) {
            value = graph.images.full(image.id, maxDim = FULL_IMAGE_MAX_DIM)
            failed = value == null
        }
    }
    // Zoom and pan drive the graphicsLayer below; both gesture handlers read and write them.
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }

    Box(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .pointerInput(Unit) {
                // Double-tap: toggle zoom, anchored at the tap point.
                detectTapGestures(onDoubleTap = { tap ->
                    if (scale > 1f) {
                        // Resetting the offset as well puts the image back centred at 1x.
                        scale = 1f
                        offset = Offset.Zero
                    } else {
                        val next = 2.5f
                        // Worked case: on a 1000×2000 box the centre is (500,1000); a tap at
                        // (300,400) gives offset (200,600)×1.5 = (300,900). The point is 200 left
                        // and 600 above centre, becomes 500 and 1500 at 2.5x, and the offset
                        // brings it back to 200 and 600, so it stays put.
                        val center = Offset(size.width / 2f, size.height / 2f)
                        // Keep the tapped point fixed on screen as we zoom.
                        offset = (center - tap) * (next - 1f)
                        scale = next
                    }
                })
            }
            .pointerInput(Unit) {
                // Pinch to zoom; pan only while zoomed so swipes at 1x reach the pager.
                awaitEachGesture {
                    // requireUnconsumed is false so a gesture is still tracked when another
                    // handler has already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val zoom = event.calculateZoom()
                        // A one-finger drag at 1x gives zoom 1 and scale 1, so nothing is consumed
                        // and the pager receives the swipe.
                        if (zoom != 1f || scale > 1f) {
                            // Example: scale 4 with a pinch factor of 1.5 gives 6, which is
                            // clamped to 5.
                            scale = (scale * zoom).coerceIn(1f, MAX_ZOOM)
                            // When a pinch brings scale back to 1, the offset is reset so the
                            // image re-centres instead of staying shifted.
                            offset = if (scale > 1f) offset + event.calculatePan() else Offset.Zero
                            // Consuming moved pointers stops the pager from scrolling during a
                            // pinch or a zoomed pan.
                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The full image takes over from the thumbnail once it is decoded.
        val shown = full ?: preview
        if (shown != null) {
            Image(
                shown, image.name, contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        translationX = offset.x
                        translationY = offset.y
                    },
            )
        }
        when {
            // Failure text takes precedence; otherwise the spinner stays over any thumbnail until
            // the full image arrives.
            failed -> Text("This image could not be loaded or decrypted.", color = Color.White)
            full == null -> CircularProgressIndicator()
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InfoSheet(graph: AppGraph, image: ImageItem, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Seed from the cached info when present; otherwise decode the full frame
    // and then parse its details.
    var failed by remember(image.id) { mutableStateOf(false) }
    val info by produceState(initialValue = graph.images.cachedInfo(image.id), image.id) {
        if (value != null) return@produceState
        // The returned bitmap is discarded; the call only has to finish before info is read.
        graph.images.full(image.id, maxDim = FULL_IMAGE_MAX_DIM)
        value = graph.images.info(image.id)
        // failed only becomes true once the producer has run and info is still null, which lets
        // the sheet tell loading apart from failure.
        failed = value == null
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(start = 24.dp, end = 24.dp, bottom = 24.dp)) {
            Text("Info", style = MaterialTheme.typography.titleLarge)
            // Empty types, zero widths and non-positive modification times become null here, so
            // InfoSection drops those rows.
            InfoSection(
                "File",
                "Name" to image.name,
                "Type" to image.type.takeIf { it.isNotEmpty() },
                "Size" to formatSize(image.size),
                "Dimensions" to info?.takeIf { it.width > 0 }?.let { "${it.width} × ${it.height}" },
                "Uploaded" to PhotoInfoFormat.uploaded(image.createdAt),
                "File modified" to image.lastModified.takeIf { it > 0 }?.let(PhotoInfoFormat::epochMillis),
            )
            val loaded = info
            // A null info shows loading or failure text depending on failed; info without EXIF
            // gets a short notice; otherwise the camera sections are shown.
            when {
                loaded == null ->
                    Text(
                        if (failed) "Could not load the photo details." else "Loading photo details…",
                        Modifier.padding(top = 16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                !loaded.hasExif ->
                    Text(
                        "No camera details in this file.",
                        Modifier.padding(top = 16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                else -> PhotoSections(loaded) { lat, lon ->
                    // Hand the coordinate to any installed map app; ignore the
                    // case where none can open it.
                    val uri = Uri.parse(
                        String.format(Locale.ROOT, "geo:%.6f,%.6f?q=%.6f,%.6f", lat, lon, lat, lon),
                    )
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: ActivityNotFoundException) {
                    }
                }
            }
        }
    }
}

@Composable
private fun PhotoSections(info: PhotoInfo, onGeo: (Double, Double) -> Unit) {
    // Each section hides itself, heading included, when all of its values are null, so a photo
    // with no lens or camera fields shows no Camera group.
    InfoSection(
        "Taken",
        "Date" to info.taken?.let { PhotoInfoFormat.taken(it, info.offset) },
    )
    InfoSection(
        "Camera",
        "Camera" to PhotoInfoFormat.camera(info.make, info.model),
        "Lens" to info.lens,
    )
    InfoSection(
        "Exposure",
        "Focal length" to info.focalLength?.let { PhotoInfoFormat.focalLength(it, info.focalLength35) },
        "Aperture" to info.fNumber?.let(PhotoInfoFormat::aperture),
        "Shutter" to info.exposureTime?.let(PhotoInfoFormat::exposure),
        "ISO" to info.iso?.toString(),
        "Flash" to info.flash?.let { if (it) "Fired" else "Did not fire" },
    )
    val lat = info.latitude
    val lon = info.longitude
    // The local vals let the compiler smart-cast both coordinates to non-null for the format call
    // and the map callback.
    if (lat != null && lon != null) {
        // Altitude is rounded to whole metres, e.g. 12.6 becomes "13 m".
        InfoSection(
            "Location",
            "Coordinates" to String.format(Locale.ROOT, "%.5f, %.5f", lat, lon),
            "Altitude" to info.altitude?.let { "${it.roundToInt()} m" },
        )
        // Only offer the "open in a map app" affordance when there's a real
        // coordinate to show — a photo with no geotag gets no button.
        TextButton(onClick = { onGeo(lat, lon) }) { Text("Show in map") }
    }
}

/** Renders one titled group of label/value rows, skipping absent values. */
@Composable
private fun InfoSection(title: String, vararg rows: Pair<String, String?>) {
    // Only rows with a value are kept; the label alone is never shown.
    val present = rows.filter { it.second != null }
    // With no rows left, even the title is skipped.
    if (present.isEmpty()) return
    Text(
        title.uppercase(Locale.ROOT),
        Modifier.padding(top = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelMedium,
    )
    present.forEach { (label, value) ->
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Values are already non-null after the filter; orEmpty only satisfies the String? type.
        Text(value.orEmpty(), Modifier.padding(bottom = 6.dp), style = MaterialTheme.typography.bodyLarge)
    }
}
