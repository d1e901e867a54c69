/*
 * Wraps revealAsocijacijaTile as an (Int, Int) -> Unit function, passing groupIndex first and
 * tileIndex second.
 */
package com.example

import com.example.ui.viewmodel.ZnanjkoViewModel

class RevealAsocijacijaTile(private val viewModel: ZnanjkoViewModel) : (Int, Int) -> Unit {
    override fun invoke(groupIndex: Int, tileIndex: Int) {
        viewModel.revealAsocijacijaTile(groupIndex, tileIndex)
    }
}
