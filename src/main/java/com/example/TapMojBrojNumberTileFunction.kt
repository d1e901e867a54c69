/*
 * Adapts a bound view model's tapMojBrojNumberTile to a function of one Int, matching the (I)V
 * descriptor.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.tapMojBrojNumberTile
private class TapMojBrojNumberTileFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "tapMojBrojNumberTile", "tapMojBrojNumberTile(I)V", 0),
    (Int) -> Unit {
    /**
     * The Int is forwarded as is.
     */
    override fun invoke(n: Int) = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).tapMojBrojNumberTile(n)
}
