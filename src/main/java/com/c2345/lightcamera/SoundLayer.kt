/*
 * Pairs an id and a title with a level that defaults to 0.65.
 */
package com.c2345.lightcamera

data class SoundLayer(val id: String, val title: String, val level: Float = 0.65f)
