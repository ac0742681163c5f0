// Stand-in for LightCompressor's VideoQuality (com.github.AbedElazizShe:LightCompressor), which the
// package registry does not serve. Written from this app's use of it.
package com.abedelazizshe.lightcompressorlibrary

enum class VideoQuality {
    VERY_HIGH, HIGH, MEDIUM, LOW, VERY_LOW
}
