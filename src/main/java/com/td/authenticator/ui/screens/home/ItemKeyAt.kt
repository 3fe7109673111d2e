/*
 * Turns a key function over items into one that takes a list index.
 */
package com.td.authenticator.ui.screens.home

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
