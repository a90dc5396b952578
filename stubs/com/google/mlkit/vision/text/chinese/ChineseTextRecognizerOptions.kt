// Stand-in for ML Kit's Chinese text recogniser options (outside code that can't run on this JVM).
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor() {
    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
