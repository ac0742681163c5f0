package de.lorvenix.gba.component.chat

import kotlinx.coroutines.CoroutineScope

internal class ChatVideoUploadCompressorActivityProcessVideoOnSuccessClosure1x1x2(private val activity: ChatVideoUploadCompressorActivity, private val path: String?) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(p1: CoroutineScope) {
    activity.createThumb(path)
  }
}
