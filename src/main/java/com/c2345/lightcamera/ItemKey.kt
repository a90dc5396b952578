/*
 * Lets a lazy list look up an item's key by its index.
 */
package com.c2345.lightcamera

class ItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
