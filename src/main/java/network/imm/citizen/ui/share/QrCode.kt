/*
 * Encodes a string into a QR image for Compose. ZXing builds a module matrix at the requested
 * size, each cell is painted black or white into a row-major int array, and that array is copied
 * into an Android bitmap wrapped as an ImageBitmap.
 */
package network.imm.citizen.ui.share

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Render [payload] to a QR [ImageBitmap] of [sizePx] square, using medium error correction and a
 * one-module margin. It just paints a bit-matrix.
 */
fun qrImageBitmap(payload: String, sizePx: Int): ImageBitmap {
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 1,
    )
    val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
    val w = matrix.width
    val h = matrix.height
    val pixels = IntArray(w * h)
    for (y in 0 until h) {
        val row = y * w
        for (x in 0 until w) {
            pixels[row + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
        }
    }
    // Bitmap dimensions come from the matrix rather than sizePx. RGB_565 holds both colours
    // exactly, and setPixels reads the array with stride w.
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
    bmp.setPixels(pixels, 0, w, 0, 0, w, h)
    return bmp.asImageBitmap()
}
