package com.jalvetec.framework.utils.dataValidation

object FormatValidationTools {

    /**
     * True for null and "" (whitespace counts as content).
     */
    @JvmStatic
    fun isEmpty(str: CharSequence?): Boolean = str == null || str.isEmpty()

    /**
     * Whether the text holds an emoji: a code point from the emoji and pictograph blocks, a
     * regional indicator (flags), a keycap/variation selector or a zero-width joiner.
     */
    @JvmStatic
    fun containsEmoji(str: String?): Boolean {
        if (str.isNullOrEmpty()) return false
        var i = 0
        while (i < str.length) {
            val cp = str.codePointAt(i)
            if (isEmojiCodePoint(cp)) return true
            i += Character.charCount(cp)
        }
        return false
    }

    private fun isEmojiCodePoint(cp: Int): Boolean {
        return cp in 0x1F000..0x1FAFF ||   // mahjong, cards, enclosed, pictographs, emoticons, transport, symbols
            cp in 0x2600..0x27BF ||        // misc symbols, dingbats
            cp in 0x2B00..0x2BFF ||        // arrows and stars (⭐ ⬆)
            cp in 0x2190..0x21FF ||        // arrows
            cp in 0x2300..0x23FF ||        // technical (⌚ ⏰)
            cp in 0xFE00..0xFE0F ||        // variation selectors
            cp == 0x200D ||                // zero-width joiner
            cp == 0x20E3 ||                // combining keycap
            cp in 0xE0020..0xE007F ||      // tag characters
            cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299 ||
            cp == 0x00A9 || cp == 0x00AE || cp == 0x2122
    }
}
