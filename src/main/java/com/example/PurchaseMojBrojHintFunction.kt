/*
 * Makes a bound view model's purchaseMojBrojHint callable as a function of one MojBrojHintTier
 * from the mojbroj package.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.purchaseMojBrojHint
private class PurchaseMojBrojHintFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "purchaseMojBrojHint", "purchaseMojBrojHint(Lcom/example/mojbroj/MojBrojHintTier;)V", 0),
    (com.example.mojbroj.MojBrojHintTier) -> Unit {
    /**
     * The tier passes straight to the view model.
     */
    override fun invoke(tier: com.example.mojbroj.MojBrojHintTier) = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).purchaseMojBrojHint(tier)
}
