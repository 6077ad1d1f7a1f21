/*
 * Each handler passes its arguments unchanged to FingerprintManager's numbered method and returns
 * that result; cancelAuthentication takes none and calls the unnumbered one.
 */
package app.telterel

object ApiHandlersB {
    /** The same handlers as FingerprintManager's. */
    object ApiHandlerB {
        fun checkFeatureAvailability(args: Array<Any?>?) = FingerprintManager.checkFeatureAvailability2(args)

        fun authenticate(args: Array<Any?>?) = FingerprintManager.authenticate2(args)

        fun cancelAuthentication() = FingerprintManager.cancelAuthentication()

        fun getBiometricTypesAvailable(args: Array<Any?>?) = FingerprintManager.getBiometricTypesAvailable2(args)
    }
}
