/*
 * Enumerates the selectable looks, each with a display title, an optional brand, and a family
 * string that defaults to the value used by the branded camera entries.
 */
package com.c2345.lightcamera

enum class Look(val title: String, val brand: String = "", val family: String = "相机") {
    original("原色"),
    canonPortrait("柔和人像", "Canon"),
    nikonLandscape("清晰风景", "Nikon"),
    sonyNeutral("中性纪实", "Sony"),
    fujiClassic("经典色彩", "Fujifilm"),
    hasselbladNatural("自然层次", "Hasselblad"),
    leicaStreet("浓郁街拍", "Leica"),
    ricohStreet("清透街头", "Ricoh GR"),
    clear("通透", family = "胶片"),
    film("柔和胶片", family = "胶片"),
    cinema("电影暖调", family = "胶片"),
    noir("黑白纪实", family = "胶片"),
    comic("漫画", family = "艺术"),
    pointillism("点彩", family = "艺术"),
    ;

    /**
     * Entries without a brand show only their title, as original does. Branded entries join brand
     * and title with a middle dot.
     */
    val label: String get() = if (brand.isBlank()) title else "$brand · $title"
}
