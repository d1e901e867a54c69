/*
 * Wraps speakVoice as a two-argument function in which voiceKey may be null and text may not, and
 * passes both to the view model in that order.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class SpeakVoice(private val viewModel: ZnanjkoViewModel) : (String?, String) -> Unit {
    override fun invoke(voiceKey: String?, text: String) {
        viewModel.speakVoice(voiceKey, text)
    }
}
