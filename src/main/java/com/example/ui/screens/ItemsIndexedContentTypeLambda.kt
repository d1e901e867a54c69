/*
 * Gives every index a null content type, although it still reads the item at that index first.
 */
package com.example.ui.screens

import com.example.asocijacije.AsocijacijaPuzzle

private class ItemsIndexedContentTypeLambda(private val items: List<AsocijacijaPuzzle>):
    Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? {
    items.get(index)
    return null
  }
}
