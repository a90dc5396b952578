/*
 * Lets a lazy list look up an item's content type by its index.
 */
package com.c2345.lightcamera

class ItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
