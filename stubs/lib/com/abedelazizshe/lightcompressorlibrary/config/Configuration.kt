// Stand-in for LightCompressor's Configuration (com.github.AbedElazizShe:LightCompressor), which the
// package registry does not serve. Written from this app's call; the stand-in compressor does not use it.
package com.abedelazizshe.lightcompressorlibrary.config

import com.abedelazizshe.lightcompressorlibrary.VideoQuality

data class Configuration(
    val quality: VideoQuality,
    val frameRate: Int?,
    val isMinBitrateCheckEnabled: Boolean
)
