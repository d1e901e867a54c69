package com.example.ui.screens

private class SubjectItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = this.key(items[i])
}
