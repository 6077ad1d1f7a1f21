/*
 * Each test launches a new host activity, sets what the device reports through shadows of the
 * biometric, keyguard and package managers, and calls FingerprintManager's numbered entry points
 * or ApiLibrary directly. Callback results are posted to the main looper, so they are read through
 * delivered(), which idles it before returning the shared calls list. A request made while a
 * prompt is up is answered with 5004, so the credential test cancels between prompts.
 */
package app.telterel

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.biometric.BiometricPrompt
import com.konylabs.android.KonyMain
import com.konylabs.vm.Function
import com.konylabs.vm.LuaError
import com.konylabs.vm.LuaTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * The plug-in joined as the host joins it: the host activity started, FingerprintManager registered with it,
 * callbacks delivered through the host's handler. The device's state comes from Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner::class)
class FingerprintManagerTest {
    /**
     * The stub host's onCreate stores this as the current activity that getActContext returns.
     */
    private lateinit var host: KonyMain
    /**
     * One entry per callback invocation, holding its arguments in order; a new test instance
     * starts it empty, and last() is the latest result.
     */
    private val calls = mutableListOf<List<Any?>>()
    private val callback = Function { calls.add(it.toList()); null }

    @Before
    fun startHost() {
        host = Robolectric.buildActivity(KonyMain::class.java).setup().get()
    }

    private fun delivered(): List<List<Any?>> {
        // CallbackHandler posts to the main looper, so queued results reach callback only once it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle()
        return calls
    }

    /**
     * Reads statusCode from the latest result's first argument; an absent key gives LuaNil.nil.
     */
    private fun lastStatus() = (delivered().last()[0] as LuaTable).getTable("statusCode")

    /**
     * Positional items fill the list part and keyed pairs go through setTable; table("voice", 3.0)
     * has list [voice, 3.0] and no keys.
     */
    private fun table(vararg items: Any?, keyed: Map<String, Any?> = emptyMap()) =
        LuaTable().apply { list.addAll(items); keyed.forEach { (key, value) -> setTable(key, value) } }

    private fun biometrics() = Shadow.extract<ShadowBiometricManager>(
        host.getSystemService(android.hardware.biometrics.BiometricManager::class.java))

    private fun keyguard() = shadowOf(host.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)

    /**
     * Uses operation 0.0, idles so the prompt is shown, and returns it; the !! fails the test if
     * none was shown.
     */
    private fun shownPrompt(config: LuaTable): android.hardware.biometrics.BiometricPrompt {
        FingerprintManager.authenticate2(arrayOf(0.0, callback, config))
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowBiometricPrompt.getCurrentPrompt()!!
    }

    @Test
    fun checkFeatureAvailabilityThroughTheLibrary() {
        // An unknown name yields one empty table, printed as {} because its list part is empty.
        val result = ApiLibrary().execute("", arrayOf(table("voice", 3.0)))!!
        assertEquals("{}", result[0].toString())
        // the class and method that it looks up by reflection are hidden strings, so a known name stops there
        assertThrows(ClassNotFoundException::class.java) { ApiLibrary().execute("", arrayOf(table("fingerprint"))) }
        // No parameters, or a string in place of the table, gives LuaError.
        assertThrows(LuaError::class.java) { ApiLibrary().execute("", arrayOf()) }
        assertThrows(LuaError::class.java) { ApiLibrary().execute("", arrayOf("fingerprint")) }
    }

    @Test
    fun apiLibraryAsTheHostCallsIt() {
        val library = ApiLibrary()
        assertEquals("", library.nameSpace) // hidden string, left as it is
        assertThrows(LuaError::class.java) { library.execute("authenticate", arrayOf()) }
    }

    @Test
    fun authenticateShowsThePromptAndReportsTheSensor() {
        // Each config key reaches the framework prompt; authenticators {4} arrives as 15,
        // Android's BIOMETRIC_STRONG.
        val prompt = shownPrompt(table(keyed = mapOf("promptMessage" to "Sign in", "subTitle" to "Account",
            "description" to "Touch", "authenticators" to table(4.0), "negativeButtonText" to "Later",
            "confirmationRequired" to false)))
        assertEquals(listOf("Sign in", "Account", "Touch", "Later", false, 15), listOf(prompt.title, prompt.subtitle,
            prompt.description, prompt.negativeButtonText, prompt.isConfirmationRequired, prompt.allowedAuthenticators))
        // While the first prompt is up, each further request answers its own callback with 5004
        // and leaves that prompt in place.
        val busy = mutableListOf<Any?>()
        val again = arrayOf<Any?>(0.0, Function { busy.add(it[0]); null }, table(keyed = mapOf("promptMessage" to "Again")))
        repeat(2) { FingerprintManager.authenticate2(again) }
        delivered()
        assertEquals(listOf(5004, 5004), busy)
        // Later results still reach the first request's callback; a failed attempt gives 5001.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        assertEquals(listOf(5001, "Authentication Failed"), delivered().last().take(2))
        // An error passes its message through, here with 5009.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts")
        assertEquals(listOf(5009, "Too many attempts"), delivered().last().take(2))
        // The constructor is not public, so reflection builds a result with no crypto object and a
        // biometric type.
        val result = BiometricPrompt.AuthenticationResult::class.java
            .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.java)
            .apply { isAccessible = true }.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        // A biometric success adds a third argument whose authenticationType is 5013.
        FingerprintManager.AuthCallback.onAuthenticationSucceeded(result)
        val success = delivered().last()
        assertEquals(listOf(5000, "Authentication Success"), success.take(2))
        assertEquals(5013, (success[2] as LuaTable).getTable("authenticationType"))
    }

    @Test
    fun authenticateAllowsDeviceCredentialOnlyOnASecuredDevice() {
        val config = table(keyed = mapOf("promptMessage" to "Sign in", "deviceCredentialAllowed" to "true"))
        // On an insecure keyguard the credential flag is not applied, so the default negative text
        // is still set.
        assertEquals("Negative Button", shownPrompt(config).negativeButtonText)
        FingerprintManager.cancelAuthentication()
        keyguard().setIsDeviceSecure(true)
        // Once the device is secure, the DEVICE_CREDENTIAL bit 0x8000 is set.
        val allowed = shownPrompt(config).allowedAuthenticators
        assertEquals(0x8000, allowed and 0x8000)
        FingerprintManager.cancelAuthentication()
    }

    @Test
    fun authenticateRejectsBadArguments() {
        val config = table(keyed = mapOf("promptMessage" to "Sign in"))
        // Rejected in turn: no arguments, no config, operation 1.0, a non-Function callback, a
        // non-string promptMessage and authenticators {7}; none leaves a prompt showing.
        for (args in listOf<Array<Any?>?>(null, arrayOf(0.0, callback), arrayOf(1.0, callback, config), arrayOf(0.0, "callback", config),
            arrayOf(0.0, callback, table(keyed = mapOf("promptMessage" to 5.0))),
            arrayOf(0.0, callback, table(keyed = mapOf("promptMessage" to "Sign in", "authenticators" to table(7.0))))))
            assertThrows(LuaError::class.java) { FingerprintManager.authenticate2(args) }
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun cancelAuthenticationCancelsTheShownPrompt() {
        shownPrompt(table(keyed = mapOf("promptMessage" to "Sign in")))
        // Cancelling answers the shown prompt's callback with 5004 and clears the current prompt.
        FingerprintManager.cancelAuthentication()
        assertEquals(5004, delivered().last()[0])
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun getBiometricTypesAvailableListsTheDevicesFeatures() {
        // Fingerprint and face present, iris absent, gives two names in that order; an empty
        // argument array is accepted.
        shadowOf(host.packageManager).setSystemFeature("android.hardware.fingerprint", true)
        shadowOf(host.packageManager).setSystemFeature("android.hardware.biometrics.face", true)
        shadowOf(host.packageManager).setSystemFeature("android.hardware.biometrics.iris", false)
        assertEquals(listOf("fingerprint", "face"), FingerprintManager.getBiometricTypesAvailable2(arrayOf()).list)
    }

    @Test
    fun enrollBiometricsReportsOrStartsEnrolment() {
        // One table carries both authenticators {4, 6} and the callback; the default shadow state
        // gives 5018, and canAuthenticate false gives 5019.
        val params = arrayOf<Any?>(table(keyed = mapOf("authenticators" to table(4.0, 6.0), "callback" to callback)))
        FingerprintManager.enrollBiometrics2(params)
        assertEquals(5018, lastStatus())
        biometrics().setCanAuthenticate(false)
        FingerprintManager.enrollBiometrics2(params)
        assertEquals(5019, lastStatus())
        // With nothing enrolled, enrolment settings open with request code 7111 and 0x800F,
        // BIOMETRIC_STRONG with DEVICE_CREDENTIAL.
        biometrics().setAuthenticatorType(android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        FingerprintManager.enrollBiometrics2(params)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(listOf(Settings.ACTION_BIOMETRIC_ENROLL, 7111, 0x800F), listOf(started.intent.action,
            started.requestCode, started.intent.getIntExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, 0)))
        // Results arrive through the host's onActivityResult: result code 1 or 3 gives 5020 and 0
        // gives 5021, and request codes 7112 and 7113 are answered too.
        shadowOf(host).receiveResult(started.intent, 1, null)
        assertEquals(5020, lastStatus())
        shadowOf(host).callOnActivityResult(7112, 0, Intent())
        assertEquals(5021, lastStatus())
        shadowOf(host).callOnActivityResult(7113, 3, null)
        assertEquals(5020, lastStatus())
        for (args in listOf<Array<Any?>?>(null, arrayOf("x"), arrayOf(table(keyed = mapOf("authenticators" to table(4.0))))))
            assertThrows(LuaError::class.java) { FingerprintManager.enrollBiometrics2(args) }
    }

    @Test
    fun getStatusForAuthenticationModeMapsTheDeviceState() {
        // Mode 1.0 gives 5005 on an insecure keyguard and 5000 once secure.
        assertEquals(5005, FingerprintManager.getStatusForAuthenticationMode2(arrayOf(1.0))[0])
        keyguard().setIsDeviceSecure(true)
        assertEquals(5000, FingerprintManager.getStatusForAuthenticationMode2(arrayOf(1.0))[0])
        assertEquals(5000, FingerprintManager.getStatusForAuthenticationMode2(arrayOf(0.0))[0])
        biometrics().setAuthenticatorType(android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        val authenticators = table(keyed = mapOf("authenticators" to table(4.0, 5.0, 6.0)))
        // With nothing enrolled, {4, 5, 6} gives 5007, while the unknown {7} is reported as 5015
        // rather than thrown as in authenticate.
        assertEquals(5007, FingerprintManager.getStatusForAuthenticationMode2(arrayOf(0.0, authenticators))[0])
        val unknown = table(keyed = mapOf("authenticators" to table(7.0)))
        assertEquals(5015, FingerprintManager.getStatusForAuthenticationMode2(arrayOf(0.0, unknown))[0])
        for (args in listOf<Array<Any?>?>(null, arrayOf(2.0), arrayOf(0.0, table(keyed = mapOf("authenticators" to table())))))
            assertThrows(LuaError::class.java) { FingerprintManager.getStatusForAuthenticationMode2(args) }
    }
}
