/*
 * Forwards a KlikercicTab to the bound ZnanjkoViewModel's selectKlikercicTab each time it is
 * invoked, so that viewmodel method can be handed around as a plain Function1.
 */
package com.example

import com.example.klikercic.KlikercicTab
import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectKlikercicTab(receiver: Any?) : FunctionReferenceImpl(1, receiver, ZnanjkoViewModel::class.java, "selectKlikercicTab", "selectKlikercicTab(Lcom/example/klikercic/KlikercicTab;)V", 0), Function1<KlikercicTab, Unit> {
    override fun invoke(tab: KlikercicTab) { (this.receiver as ZnanjkoViewModel).selectKlikercicTab(tab) }
}
