package com.example.ui.screens

private object TopicItemsNullContentType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
