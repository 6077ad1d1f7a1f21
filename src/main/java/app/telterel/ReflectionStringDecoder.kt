package app.telterel

/**
 * Where the code's own strings are hidden. By the project's rule nothing is decoded here:
 * each call gives back the string it is handed, unchanged.
 */
object ReflectionStringDecoder {
    fun decodeTwoKeys(encoded: String, first: Char, second: Char): String = encoded

    fun decodeThreeKeys(encoded: String, first: Char, second: Char, third: Char): String = encoded
}
