/*
 * Binds one image to an open callback, so invoking it passes that image's id.
 */
package com.example.photovault.ui

import com.example.photovault.data.ImageItem

/** Open-image callback for one [image]. */
internal class OpenImageAction(
    private val onOpenImage: (String) -> Unit,
    private val image: ImageItem,
) : () -> Unit {
    override fun invoke() {
        onOpenImage(image.id)
    }
}
