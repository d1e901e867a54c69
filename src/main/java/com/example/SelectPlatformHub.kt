/*
 * Forwards each PlatformHub it is given to selectPlatformHub on the bound ZnanjkoViewModel, and
 * because the receiver is cast at call time, a wrong type fails only when invoked.
 */
package com.example

import com.example.data.local.PlatformHub
import com.example.ui.viewmodel.ZnanjkoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectPlatformHub(receiver: Any?) : FunctionReferenceImpl(1, receiver, ZnanjkoViewModel::class.java, "selectPlatformHub", "selectPlatformHub(Lcom/example/data/local/PlatformHub;)V", 0), Function1<PlatformHub, Unit> {
    override fun invoke(hub: PlatformHub) { (this.receiver as ZnanjkoViewModel).selectPlatformHub(hub) }
}
