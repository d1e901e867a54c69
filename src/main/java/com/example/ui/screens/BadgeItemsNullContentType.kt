/*
 * Gives every badge item a null content type, whatever the item.
 */
package com.example.ui.screens

private object BadgeItemsNullContentType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
