/*
 * Encodes a string into a ZXing QR matrix and copies it pixel by pixel into a square
 * black-and-white bitmap, which is cached by content and size and is null if encoding fails.
 */
package care.ily.app.ui.qr

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Рисует QR-код через ZXing в [ImageBitmap]. Повторно использует [remember] по
 * (content, size), чтобы не пересоздавать битмап на каждый рендер композиции.
 */
@Composable
fun rememberQrBitmap(content: String, size: Int = 600): ImageBitmap? =
    remember(content, size) {
        // Any exception from encoding or bitmap creation becomes null, so callers must handle a
        // missing image.
        runCatching {
            // This sets the quiet zone to one module.
            val hints = mapOf(EncodeHintType.MARGIN to 1)
            // The matrix is requested at size×size, so each cell maps directly to one bitmap
            // pixel.
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    // At the default size this makes 360,000 calls, which run once per key because
                    // of remember.
                    bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            bmp.asImageBitmap()
        }.getOrNull()
    }
