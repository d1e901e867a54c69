package com.example.ui.screens

private object SubjectItemsNullContentType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
