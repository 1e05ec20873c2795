package screen.capture.encoder

// The encoder settings that VideoEncoderConfig.create reads.
object EncoderSettings {

    object Bitrate {
        fun current(): Int = 6_000_000
    }

    object FrameRate {
        fun current(): Int = 30
    }
}
