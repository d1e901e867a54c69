/*
 * Lets buyKlikercicStickerPack on a bound ZnanjkoViewModel serve as a no-argument callback, and
 * whatever checks apply happen inside that method rather than here.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class BuyKlikercicStickerPack(receiver: Any?) : FunctionReferenceImpl(0, receiver, ZnanjkoViewModel::class.java, "buyKlikercicStickerPack", "buyKlikercicStickerPack()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as ZnanjkoViewModel).buyKlikercicStickerPack() }
}
