/*
 * Wraps buyOrToggleKlikercicDressUp as a DressUpItem callback on a bound ZnanjkoViewModel, passing
 * the item through as given so that every decision about it is made in the viewmodel, not here.
 */
package com.example

import com.example.klikercic.DressUpItem
import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class BuyOrToggleKlikercicDressUp(receiver: Any?) : FunctionReferenceImpl(1, receiver, ZnanjkoViewModel::class.java, "buyOrToggleKlikercicDressUp", "buyOrToggleKlikercicDressUp(Lcom/example/klikercic/DressUpItem;)V", 0), Function1<DressUpItem, Unit> {
    override fun invoke(item: DressUpItem) { (this.receiver as ZnanjkoViewModel).buyOrToggleKlikercicDressUp(item) }
}
