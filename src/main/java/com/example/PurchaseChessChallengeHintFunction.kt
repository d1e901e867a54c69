/*
 * Makes a bound view model's purchaseChessChallengeHint callable with three arguments: an index, a
 * ChessHintTier and a no-argument callback.
 */
package com.example

// Function reference bound to ZnanjkoViewModel.purchaseChessChallengeHint
private class PurchaseChessChallengeHintFunction(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(3, receiver, com.example.ui.viewmodel.ZnanjkoViewModel::class.java, "purchaseChessChallengeHint", "purchaseChessChallengeHint(ILcom/example/chess/ChessHintTier;Lkotlin/jvm/functions/Function0;)V", 0),
    (Int, com.example.chess.ChessHintTier, () -> Unit) -> Unit {
    /**
     * onPurchased is handed to the view model unchanged, and whether it runs is up to that method.
     */
    override fun invoke(index: Int, tier: com.example.chess.ChessHintTier, onPurchased: () -> Unit) = (receiver as com.example.ui.viewmodel.ZnanjkoViewModel).purchaseChessChallengeHint(index, tier, onPurchased)
}
