// Stand-in for the offline engine's text post-processing, per language.
package com.freeneb.fnasr

object PostProcess {
    private val CN_SPACE = Regex("(?<=\\p{IsHan})\\s+(?=\\p{IsHan})")
    private val JP_SPACE = Regex("(?<=[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}])\\s+(?=[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}])")

    /** Drops the spaces between Chinese characters. */
    fun processCN(text: String): String = text.replace(CN_SPACE, "")

    /** Collapses runs of spaces and capitalises the first letter. */
    fun processEN(text: String): String = text.trim().replace(Regex("\\s+"), " ").replaceFirstChar { it.uppercaseChar() }

    /** Drops the spaces between Japanese characters. */
    fun processJP(text: String): String = text.replace(JP_SPACE, "")
}
