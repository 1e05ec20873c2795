/*
 * The activity has no layout. onCreate launches the camera or the gallery picker, and
 * onActivityResult turns the reply into a Bitmap. saveImage then crops that Bitmap to the
 * requested ratio, caps its size and writes a JPEG to the cache folder. A cancelled or unreadable
 * pick finishes with RESULT_CANCELED. showImagePickerOptions only reports which of its two choices
 * was tapped.
 */
package net.fenvavo.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import net.fenvavo.R
import java.io.File
import java.io.FileOutputStream

// Picks an image from the camera or the gallery (EXTRA_PICKER_OPTION), shapes it by the extras,
// writes it to a file and returns the file's Uri as the "path" extra
class ImagePickerActivity : BaseActivity() {

    interface PickerOptionListener {
        fun onTakeCameraSelected()
        fun onChooseGallerySelected()
    }

    companion object {
        const val EXTRA_PICKER_OPTION = "image_picker_option"
        const val EXTRA_ASPECT_RATIO_X = "aspect_ratio_x"
        const val EXTRA_ASPECT_RATIO_Y = "aspect_ratio_y"
        const val EXTRA_LOCK_ASPECT_RATIO = "lock_aspect_ratio"
        const val EXTRA_IMAGE_QUALITY = "compression_quality"
        const val EXTRA_SET_BITMAP_MAX_SIZE = "set_bitmap_max_size"
        const val EXTRA_BITMAP_MAX_WIDTH = "max_width"
        const val EXTRA_BITMAP_MAX_HEIGHT = "max_height"
        const val REQUEST_IMAGE_CAPTURE = 0
        const val REQUEST_GALLERY_IMAGE = 1

        fun showImagePickerOptions(context: Context, listener: PickerOptionListener) {
            AlertDialog.Builder(context)
                .setTitle(R.string.set_profile_image)
                .setItems(arrayOf(context.getString(R.string.take_a_picture), context.getString(R.string.choose_from_gallery))) { _, which ->
                    if (which == 0) listener.onTakeCameraSelected() else listener.onChooseGallerySelected()
                }
                .show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the picker launched earlier is still pending, so launching again would
        // open a second one.
        if (savedInstanceState != null) return
        // Any other value, or no extra at all, opens the gallery.
        if (intent.getIntExtra(EXTRA_PICKER_OPTION, REQUEST_GALLERY_IMAGE) == REQUEST_IMAGE_CAPTURE) {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE)
        } else {
            startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY_IMAGE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val bitmap = if (resultCode != Activity.RESULT_OK || data == null) null else when (requestCode) {
            // A capture intent given no output Uri returns only a small thumbnail Bitmap under
            // "data".
            REQUEST_IMAGE_CAPTURE -> data.extras?.get("data") as Bitmap?
            else -> data.data?.let { uri -> contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
        }
        if (bitmap == null) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            setResult(Activity.RESULT_OK, Intent().putExtra("path", Uri.fromFile(saveImage(bitmap))))
        }
        finish()
    }

    private fun saveImage(image: Bitmap): File {
        var bitmap = image
        if (intent.getBooleanExtra(EXTRA_LOCK_ASPECT_RATIO, false)) {
            val ratioX = intent.getIntExtra(EXTRA_ASPECT_RATIO_X, 1)
            val ratioY = intent.getIntExtra(EXTRA_ASPECT_RATIO_Y, 1)
            // Take the widest centred crop that fits. With ratio 16:9 and a 1000x1000 image, width
            // = min(1000, 1000*16/9 = 1777) = 1000 and height = 1000*9/16 = 562, placed at (0,
            // 219). Integer division can leave the ratio off by a pixel.
            val width = minOf(bitmap.width, bitmap.height * ratioX / ratioY)
            val height = width * ratioY / ratioX
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height)
        }
        if (intent.getBooleanExtra(EXTRA_SET_BITMAP_MAX_SIZE, false)) {
            // The tighter limit decides the scale, and the image is never enlarged. A max width of
            // 500 on a 1000x800 image gives 0.5, so the result is 500x400. A missing limit
            // defaults to the bitmap's own size, which gives 1.
            val scale = minOf(1f,
                intent.getIntExtra(EXTRA_BITMAP_MAX_WIDTH, bitmap.width) / bitmap.width.toFloat(),
                intent.getIntExtra(EXTRA_BITMAP_MAX_HEIGHT, bitmap.height) / bitmap.height.toFloat())
            if (scale < 1f) {
                bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
            }
        }
        // The timestamp in the name keeps a new image from reusing an earlier file name; the
        // quality defaults to 80.
        val file = File(cacheDir, "image_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, intent.getIntExtra(EXTRA_IMAGE_QUALITY, 80), it) }
        return file
    }
}
