/*
 * Describes an AAC audio encoder; create gives 44.1 kHz mono AAC-LC at 80 kbit/s. format is built
 * once from these values at construction. createCodec opens a new, not yet configured MediaCodec
 * on each call. It uses codecName when that is non-empty, and otherwise the platform's encoder for
 * mimeType.
 */
package screen.capture.encoder

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.text.TextUtils

class AudioEncoderConfig(val sampleRate: Int, val channelCount: Int, private val bitrate: Int, private val profile: Int, private val codecName: String?, private val mimeType: String) {

    companion object {
        fun create(): AudioEncoderConfig {
            return AudioEncoderConfig(44100, 1, 80000, MediaCodecInfo.CodecProfileLevel.AACObjectLC, null, MediaFormat.MIMETYPE_AUDIO_AAC)
        }
    }

    val format: MediaFormat = createFormat()

    // The AudioRecord channel mask that matches channelCount
    val channelMask: Int
        get() = if (channelCount == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO

    fun createCodec(): MediaCodec {
        return if (TextUtils.isEmpty(codecName)) {
            MediaCodec.createEncoderByType(mimeType)
        } else {
            MediaCodec.createByCodecName(codecName!!)
        }
    }

    fun createFormat(): MediaFormat {
        val ret = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount)
        ret.setInteger(MediaFormat.KEY_AAC_PROFILE, profile)
        ret.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        return ret
    }
}
