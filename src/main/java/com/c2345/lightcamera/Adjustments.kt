package com.c2345.lightcamera

/**
 * 用户对当前这一张照片所做的全部调色决策。
 *
 * `data class` 是 Kotlin 专门为“只装数据”的类准备的语法：你只描述"这个类有哪些字段"，
 * 编译器会自动帮你生成 equals()、hashCode()、copy() 等一大批样板代码。
 * 例如 `current.copy(warmth = 0.3f)` 可以“只改一个字段、其余保持不变”地创建新状态。
 *
 * `= 0f`、`= 0.8f` 等是构造时不传参数所使用的默认值。
 */
data class Adjustments(
    val look: Look = Look.original,  // 正在使用哪个滤镜
    val intensity: Float = 0.8f,     // 滤镜强度：0=原图，1=满强度
    val exposure: Float = 0f,        // 用户自己追加的曝光微调
    val warmth: Float = 0f,          // 用户自己追加的冷/暖色偏向
    val saturation: Float = 1f,      // 饱和度，1 表示不变
)
