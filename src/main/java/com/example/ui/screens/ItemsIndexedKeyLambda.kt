/*
 * Turns a list index into the caller's item key by passing both the index and the item stored at
 * that index.
 */
package com.example.ui.screens

import com.example.asocijacije.AsocijacijaPuzzle

private class ItemsIndexedKeyLambda(
    private val key: (index: Int, item: AsocijacijaPuzzle) -> Any,
    private val items: List<AsocijacijaPuzzle>,
): Function1<Int, Any> {
  public override operator fun invoke(index: Int): Any {
    return key(index, items.get(index))
  }
}
