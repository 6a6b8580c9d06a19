// Stand-in for the phone's JPEG encoder of camera images (YuvImage.compressToJpeg), which
// Robolectric lacks: turns the NV21 pixels into colours and lets Bitmap.compress encode them.
// Registered for every run in robolectric.properties.
package device

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    private lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        // Only NV21 is encoded; YUY2 gives false, while Android encodes both.
        if (real.yuvFormat != ImageFormat.NV21) return false
        val yuv = real.yuvData
        val width = real.width
        // The row strides are ignored, so each row is taken as exactly width bytes.
        val chroma = width * real.height
        val pixels = IntArray(rectangle.width() * rectangle.height())
        for (y in rectangle.top until rectangle.bottom) {
            for (x in rectangle.left until rectangle.right) {
                val luma = yuv[y * width + x].toInt() and 0xff
                val vu = chroma + (y / 2) * width + (x / 2) * 2
                val v = (yuv[vu].toInt() and 0xff) - 128
                val u = (yuv[vu + 1].toInt() and 0xff) - 128
                val r = (luma + 1.402 * v).toInt().coerceIn(0, 255)
                val g = (luma - 0.344 * u - 0.714 * v).toInt().coerceIn(0, 255)
                val b = (luma + 1.772 * u).toInt().coerceIn(0, 255)
                pixels[(y - rectangle.top) * rectangle.width() + x - rectangle.left] =
                    (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
