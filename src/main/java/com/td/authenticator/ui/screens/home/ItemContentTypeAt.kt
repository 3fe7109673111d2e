/*
 * Turns a content-type function over items into one that takes a list index.
 */
package com.td.authenticator.ui.screens.home

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
