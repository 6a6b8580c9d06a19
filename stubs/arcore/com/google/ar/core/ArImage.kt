// Stand-in for ARCore's ArImage, used because the real library needs a phone's
// camera and motion tracking.
package com.google.ar.core

import android.media.Image
import android.media.Image.Plane
import java.nio.ByteBuffer

/** An Image over in-memory planes; after close() its planes can no longer be read. */
internal class ArImage(
    private val imageFormat: Int,
    private val imageWidth: Int,
    private val imageHeight: Int,
    private val imageTimestamp: Long,
    private val imagePlanes: Array<Plane>
) : Image() {
    private var closed = false

    override fun getFormat() = imageFormat
    override fun getWidth() = imageWidth
    override fun getHeight() = imageHeight
    override fun getTimestamp() = imageTimestamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0

    override fun getPlanes(): Array<Plane> {
        check(!closed) { "Image is already closed" }
        return imagePlanes
    }

    override fun close() {
        closed = true
    }

    class ArPlane(private val rowStride: Int, private val pixelStride: Int, private val buffer: ByteBuffer) : Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer() = buffer
    }
}
