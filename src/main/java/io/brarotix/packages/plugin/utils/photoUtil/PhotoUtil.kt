/*
 * Converts JPEG 2000 bytes to JPEG bytes: JJ2000Decoder yields a pixel Bitmap, which is copied
 * into an Android ARGB_8888 Bitmap and then compressed.
 */
package io.brarotix.packages.plugin.utils.photoUtil

import android.graphics.Bitmap
import io.brarotix.packages.plugin.utils.photoUtil.jj2000.JJ2000Decoder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

internal object PhotoUtil {

    /**
     * Pixels are read from offset 0 with a row stride equal to width, so the array must hold at
     * least width*height ints; a 640x480 image needs 307200.
     */
    private fun io.brarotix.packages.plugin.utils.photoUtil.jj2000.Bitmap.toAndroidBitmap(): android.graphics.Bitmap {
        return android.graphics.Bitmap.createBitmap(
            this.pixels,
            0,
            width,
            width,
            height,
            android.graphics.Bitmap.Config.ARGB_8888
        )
    }


    @Throws(IOException::class)
    internal fun jpeg2000toJpeg(photo: ByteArray): ByteArray {
        val jpeg2000InputStream = ByteArrayInputStream(photo)
        val bitmap = JJ2000Decoder.decode(jpeg2000InputStream).toAndroidBitmap()
        val jpegOutputStream = ByteArrayOutputStream()
        // Quality 100 keeps the most detail at the cost of larger output.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegOutputStream)
        return jpegOutputStream.toByteArray()
    }
}
