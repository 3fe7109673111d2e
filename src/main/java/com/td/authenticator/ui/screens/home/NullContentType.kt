/*
 * A content-type function that returns null for every item it is given.
 */
package com.td.authenticator.ui.screens.home

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
