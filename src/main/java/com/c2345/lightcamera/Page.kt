/*
 * Six constants naming the app's pages, in declaration order.
 */
package com.c2345.lightcamera

enum class Page { CAMERA, PHOTOS, PHOTO, EDITOR, LIVE, SETTINGS }
