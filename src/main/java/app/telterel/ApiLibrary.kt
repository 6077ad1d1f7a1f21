/*
 * Exposes biometric operations to the Kony scripting layer as a JSLibrary whose namespace and API
 * names are built at run time by ReflectionStringDecoder. Each execute call logs the requested
 * name and matches it against five API names. The params then go to FingerprintManager or to
 * ApiHandlersB.ApiHandlerB, as the shared useAlternate flag selects. Query APIs return a
 * one-element array, the others return null, and an unknown name raises a LuaError.
 */
package app.telterel

import com.konylabs.android.KonyApplication
import com.konylabs.libintf.JSLibrary
import com.konylabs.vm.LuaError

class ApiLibrary : JSLibrary() {
    /**
     * Built once per instance and reused as the tag for both log entries and for the LuaError
     * text.
     */
    private val logTag: String = ReflectionStringDecoder.decodeTwoKeys(
        "",
        (CharKeySourceD.key() xor 0x15966c90).toChar(),
        (CharKeySourceA.key() xor 0x3d043adb).toChar()
    )

    /**
     * Builds the namespace string anew on every call, unlike logTag, which is cached.
     */
    override fun getNameSpace(): String {
        return ReflectionStringDecoder.decodeTwoKeys(
            "",
            (CharKeySourceB.key() xor 0xcfc29d57.toInt()).toChar(),
            (CharKeySourceA.key() xor 0x3d043add).toChar()
        )
    }

    /**
     * The handler receives params unchanged, while api is only compared, logged and appended to
     * the error message.
     */
    override fun execute(api: String, params: Array<Any?>): Array<Any?>? {
        KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(
            1,
            logTag,
            ReflectionStringDecoder.decodeTwoKeys(
                "",
                (CharKeySourceA.key() xor 0x3d043ad6).toChar(),
                (CharKeySourceD.key() xor 0x15966c61).toChar()
            ) + api
        )
        // Stays null unless a query branch assigns it, so authenticate, cancel and enroll calls
        // return null.
        var result: Array<Any?>? = null
        // API names are matched by identity against the interned request name
        val internedApi = api.intern()

        // A branch matches only when the built name is the very instance internedApi refers to
        // under ===, so an equal but separate string falls through to the error branch.
        when {
            internedApi === ReflectionStringDecoder.decodeThreeKeys(
                "",
                (CharKeySourceB.key() xor 0xcfc29d31.toInt()).toChar(),
                (CharKeySourceB.key() xor 0xcfc29de4.toInt()).toChar(),
                (CharKeySourceC.key() xor 0xed8cee0f.toInt()).toChar()
            ) -> {
                result = arrayOf(if (useAlternate) {
                    FingerprintManager.checkFeatureAvailability2(params)
                } else {
                    ApiHandlersB.ApiHandlerB.checkFeatureAvailability(params)
                })
            }
            internedApi === ReflectionStringDecoder.decodeTwoKeys(
                "",
                (CharKeySourceD.key() xor 0x15966cfb).toChar(),
                (CharKeySourceB.key() xor 0xcfc29dea.toInt()).toChar()
            ) -> {
                if (useAlternate) {
                    FingerprintManager.authenticate2(params)
                } else {
                    ApiHandlersB.ApiHandlerB.authenticate(params)
                }
            }
            internedApi === ReflectionStringDecoder.decodeThreeKeys(
                "",
                (CharKeySourceD.key() xor 0x15966c26).toChar(),
                (CharKeySourceC.key() xor 0xed8ceedf.toInt()).toChar(),
                (CharKeySourceA.key() xor 0x3d043ada).toChar()
            ) -> {
                if (useAlternate) {
                    // Cancellation takes no params in either handler.
                    FingerprintManager.cancelAuthentication()
                } else {
                    ApiHandlersB.ApiHandlerB.cancelAuthentication()
                }
            }
            internedApi === ReflectionStringDecoder.decodeTwoKeys(
                "",
                (CharKeySourceD.key() xor 0x15966cd2).toChar(),
                (CharKeySourceB.key() xor 0xcfc29de0.toInt()).toChar()
            ) -> {
                result = arrayOf(if (useAlternate) {
                    FingerprintManager.getBiometricTypesAvailable2(params)
                } else {
                    ApiHandlersB.ApiHandlerB.getBiometricTypesAvailable(params)
                })
            }
            internedApi === ReflectionStringDecoder.decodeThreeKeys(
                "",
                (CharKeySourceD.key() xor 0x15966ca9).toChar(),
                (CharKeySourceD.key() xor 0x15966ce5).toChar(),
                (CharKeySourceC.key() xor 0xed8cee0e.toInt()).toChar()
            ) -> {
                // With useAlternate false there is no other handler, so this call does nothing and
                // returns null.
                if (useAlternate) {
                    FingerprintManager.enrollBiometrics2(params)
                }
            }
            else -> throw LuaError(
                0,
                logTag,
                ReflectionStringDecoder.decodeTwoKeys(
                    "",
                    (CharKeySourceA.key() xor 0x3d043a49).toChar(),
                    (CharKeySourceC.key() xor 0xed8cee0b.toInt()).toChar()
                ) + api
            )
        }

        // Reached only after a matched branch, because a thrown LuaError skips this closing log
        // entry.
        KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(
            1,
            logTag,
            ReflectionStringDecoder.decodeTwoKeys(
                "",
                (CharKeySourceD.key() xor 0x15966c52).toChar(),
                (CharKeySourceC.key() xor 0xed8cee0d.toInt()).toChar()
            )
        )
        return result
    }

    companion object {
        /**
         * Shared by every ApiLibrary instance: true routes calls to FingerprintManager, and false
         * routes them to ApiHandlersB.ApiHandlerB.
         */
        var useAlternate: Boolean = true
    }
}
