package com.c2345.lightcamera

/**
 * Each entry pairs an English key with a Chinese label, kept in the order written.
 */
val ambientSounds = listOf(SoundLayer("street", "马路上"), SoundLayer("rain", "雨天"), SoundLayer("summer", "夏日"), SoundLayer("wind", "风声"), SoundLayer("home", "家中午后"), SoundLayer("sea", "海边"), SoundLayer("forest", "林间"), SoundLayer("cafe", "咖啡馆"), SoundLayer("softChatter", "轻声交谈"), SoundLayer("femaleLaughter", "女声轻笑"), SoundLayer("maleLaughter", "男声轻笑"), SoundLayer("childrenPlay", "孩子玩耍"), SoundLayer("boyLaughter", "男孩笑声"), SoundLayer("girlLaughter", "女孩笑声"))
