/*
 * A no-argument callback that sends its stored look to onSelect.
 */
package com.c2345.lightcamera

internal class LookSelector(
    private val onSelect: (Look) -> Unit,
    private val look: Look,
) : () -> Unit {
    override fun invoke() {
        onSelect(look)
    }
}
