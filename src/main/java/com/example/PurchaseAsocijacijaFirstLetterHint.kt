/*
 * Wraps purchaseAsocijacijaFirstLetterHint as a function over a non-null AsocijacijaGuessTarget,
 * while SelectAsocijacijaGuessTarget also accepts null, and forwards the target unchanged.
 */
package com.example

import com.example.asocijacije.AsocijacijaGuessTarget
import com.example.ui.viewmodel.ZnanjkoViewModel

class PurchaseAsocijacijaFirstLetterHint(private val viewModel: ZnanjkoViewModel) : (AsocijacijaGuessTarget) -> Unit {
    override fun invoke(target: AsocijacijaGuessTarget) {
        viewModel.purchaseAsocijacijaFirstLetterHint(target)
    }
}
