package app.telterel

// The key sources of ReflectionStringDecoder's calls; each stands under two names (the XOR constants pair them).

object AlphaKeySource {
    fun key(): Int = 0x11
}

object BetaKeySource {
    fun key(): Int = 0x22
}

object GammaKeySource {
    fun key(): Int = 0x33
}

object DeltaKeySource {
    fun key(): Int = 0x44
}

typealias CharKeySourceA = AlphaKeySource
typealias CharKeySourceB = BetaKeySource
typealias CharKeySourceC = DeltaKeySource
typealias CharKeySourceD = GammaKeySource
