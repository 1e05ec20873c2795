/*
 * Holds the size, density and encoding parameters for a screen video encoder and turns them into a
 * MediaFormat and a MediaCodec. The companion factory reads the real display metrics and the
 * current bitrate and frame-rate settings. The init block builds the format once at construction,
 * and createCodec later reads its MIME key when no usable codec name is set.
 */
package screen.capture.encoder

import android.app.Activity
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.text.TextUtils
import android.util.DisplayMetrics
import java.io.IOException

class VideoEncoderConfig(val width: Int, val height: Int, val densityDpi: Int, private val bitrate: Int, private val frameRate: Int, private val iFrameInterval: Int, private val codecName: String?, private val mimeType: String) {

    companion object {
        fun create(activity: Activity): VideoEncoderConfig {
            val metrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getRealMetrics(metrics)
            // An iFrameInterval of 1 asks for a key frame about every second, and the null codec
            // name makes createCodec always pick an encoder by type.
            return VideoEncoderConfig(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi, EncoderSettings.Bitrate.current(), EncoderSettings.FrameRate.current(), 1, null, "video/avc")
        }
    }

    val format: MediaFormat

    fun createCodec(): MediaCodec {
        return try {
            // TextUtils.isEmpty treats null and an empty name alike, so both go to the catch
            // branch, as does an IOException from createByCodecName.
            if (TextUtils.isEmpty(codecName)) {
                throw IOException("No codec name, will create encorder by type")
            }
            MediaCodec.createByCodecName(codecName!!)
        } catch (e: IOException) {
            // Fall back to any encoder that handles the configured MIME type
            MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        }
    }

    init {
        this.format = this.createFormat()
    }

    fun createFormat(): MediaFormat {
        val ret = MediaFormat.createVideoFormat(this.mimeType, this.width, this.height)
        // COLOR_FormatSurface: input is fed through a Surface
        ret.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        ret.setInteger("bitrate", this.bitrate)
        ret.setInteger("frame-rate", this.frameRate)
        ret.setInteger("i-frame-interval", this.iFrameInterval)
        return ret
    }
}
