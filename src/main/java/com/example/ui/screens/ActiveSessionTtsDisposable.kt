/*
 * When the Compose effect is disposed, stops any speech and shuts down the TextToSpeech held in
 * the shared reference.
 */
package com.example.ui.screens

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

internal class ActiveSessionTtsDisposable(
    private val instance: Ref.ObjectRef<TextToSpeech?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // A null engine skips both calls, and any exception from them is ignored.
            instance.element?.stop()
            instance.element?.shutdown()
        } catch (_: Exception) {
        }
    }
}
