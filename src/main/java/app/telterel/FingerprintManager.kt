/*
 * Exposes device biometric and screen-lock functions to Kony Lua code: it checks whether an
 * authentication mode can be used, sends the user to enrollment screens, shows a BiometricPrompt,
 * and lists hardware features. Lua calls arrive as argument arrays of Doubles, Strings, LuaTables
 * and Functions. Results go back either as return values or as Messages that carry the Lua
 * callback to the current thread handler. Android status and error codes are translated into
 * 5000-range codes through shared lookup maps. Enrollment stores its callback in a field and
 * finishes in onActivityResult, and authentication stores its callback and finishes in
 * AuthCallback, so each flow's starting call must run before its completion hook fires.
 */
package app.telterel

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.provider.Settings
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.konylabs.android.KonyApplication
import com.konylabs.android.KonyMain
import com.konylabs.api.util.CommonUtil
import com.konylabs.ffi.KonyActivityLifeCycleListener
import com.konylabs.vm.Function
import com.konylabs.vm.LuaError
import com.konylabs.vm.LuaNil
import com.konylabs.vm.LuaTable
import java.io.Serializable
import java.lang.reflect.InvocationTargetException

object FingerprintManager : KonyActivityLifeCycleListener() {

    /**
     * Bound to one FragmentActivity and recreated in onCreate, or lazily in showPrompt, so it
     * follows the current activity. It is null until an activity context has been seen.
     */
    private var biometricPrompt: BiometricPrompt? = null
    /**
     * Set once a prompt is shown and cleared by success, error or cancelAuthentication; while it
     * is set, authenticate2 answers 5004 instead of opening a second prompt.
     * onAuthenticationFailed does not clear it.
     */
    private var authenticating = false
    private val keyguardManager = KonyMain.getAppContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    private val biometricManager = BiometricManager.from(KonyMain.getAppContext())
    /**
     * Lua function that receives every AuthCallback result; authenticate2 assigns it just before
     * the prompt is shown.
     */
    private lateinit var statusCallback: Function
    /**
     * Lua function that receives enrollment results, both the immediate ones and those sent from
     * onActivityResult after a settings screen returns; each enrollBiometrics2 call replaces it.
     */
    private lateinit var enrollBiometricsCallback: Function
    /**
     * Turns AuthenticationResult.authenticationType into the code reported under
     * authenticationType; a type that is not listed yields null.
     */
    private val authenticationTypeCodeMap = mapOf(BiometricPrompt.AUTHENTICATION_RESULT_TYPE_UNKNOWN to 5012, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC to 5013, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL to 5014)
    /**
     * Shared by prompt error codes and canAuthenticate results; callers use a ?: fallback, so any
     * code not listed here reaches Lua unchanged.
     */
    private val statusCodeMap = mapOf(BiometricPrompt.ERROR_USER_CANCELED to 5002, BiometricPrompt.ERROR_NEGATIVE_BUTTON to 5003, BiometricPrompt.ERROR_CANCELED to 5004, BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL to 5005, BiometricPrompt.ERROR_HW_UNAVAILABLE to 5006, BiometricPrompt.ERROR_NO_BIOMETRICS to 5007, BiometricPrompt.ERROR_HW_NOT_PRESENT to 5008, BiometricPrompt.ERROR_LOCKOUT to 5009, BiometricPrompt.ERROR_TIMEOUT to 5010, BiometricPrompt.ERROR_LOCKOUT_PERMANENT to 5011, BiometricManager.BIOMETRIC_SUCCESS to 5000, BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED to 5015, BiometricManager.BIOMETRIC_STATUS_UNKNOWN to 5016)
    /**
     * Keys are the Lua numbers used in an authenticators list, which arrive as Double, so 4.0
     * matches while the string "4" does not.
     */
    private val authenticatorTypeMap = mapOf(4.0 to BiometricManager.Authenticators.BIOMETRIC_STRONG, 5.0 to BiometricManager.Authenticators.BIOMETRIC_WEAK, 6.0 to BiometricManager.Authenticators.DEVICE_CREDENTIAL)

    /**
     * Runs on first use of the object; the prompt is created here only if an activity context
     * already exists, otherwise onCreate or showPrompt creates it.
     */
    init {
        if (KonyMain.getActContext() != null) {
            biometricPrompt =
                BiometricPrompt(KonyMain.getActContext() as FragmentActivity, AuthCallback)
        }
        // Registers with LifecycleRegistrar; the onCreate and onActivityResult overrides below
        // depend on lifecycle events reaching this listener.
        LifecycleRegistrar.register(this)
    }

    /**
     * Rebinds the prompt to the newly created activity so that later prompts attach to it instead
     * of to the earlier one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        biometricPrompt =
            BiometricPrompt(KonyMain.getActContext() as FragmentActivity, AuthCallback)
    }

    /**
     * Uses isDeviceSecure on API 23 and later and isKeyguardSecure before that; every screen-lock
     * check in this object goes through here.
     */
    private fun isDeviceSecured(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        keyguardManager.isDeviceSecure else keyguardManager.isKeyguardSecure

    /**
     * Expects one table whose authenticators and callback keys are both non-nil. The callback gets
     * 5018 when the requested method is already usable, 5019 when it cannot be used here, 5022
     * when there is no activity, a mapped status code, or a later result from onActivityResult
     * once an enrollment screen opens.
     */
    @Throws(LuaError::class)
    @Suppress("unused")
    fun enrollBiometrics2(args: Array<Any?>?) {
        // Kept when authenticators is present but not a non-empty table, for example an empty
        // table or a number.
        var allowedAuthenticators = BiometricManager.Authenticators.DEVICE_CREDENTIAL
        if (args.isNullOrEmpty() || args[0] !is LuaTable)
            throw LuaError(
                0, "KonyFingerPrintManager",
                "Invalid params for enrollBiometrics()"
            )
        if ((args[0] as LuaTable).getTable("authenticators") == LuaNil.nil
            || (args[0] as LuaTable).getTable("callback") == LuaNil.nil
        ) {
            throw LuaError(101, "Error", "Null or invalid object passed")
        }
        val authenticatorsList = (args[0] as LuaTable).getTable("authenticators")
        if (authenticatorsList is LuaTable && authenticatorsList.size() > 0)
            allowedAuthenticators = buildAuthenticatorMask(authenticatorsList)

        // The cast throws ClassCastException if callback is not a Function, even though the nil
        // check has already passed.
        enrollBiometricsCallback = (args[0] as LuaTable).getTable("callback") as Function

        // Checked after the callback is stored so that the missing-activity case can still be
        // reported to Lua.
        if (KonyMain.getActContext() == null) {
            sendStatus(enrollBiometricsCallback, 5022)
            return
        }

        // BIOMETRIC_WEAK's bits (0xFF) contain BIOMETRIC_STRONG's (0x0F), so fingerprintRequested
        // is also true whenever weak was requested; these three flags are only read below API 30.
        val weakRequested = allowedAuthenticators and BiometricManager.Authenticators.BIOMETRIC_WEAK == BiometricManager.Authenticators.BIOMETRIC_WEAK
        val deviceCredentialsRequested = allowedAuthenticators and BiometricManager.Authenticators.DEVICE_CREDENTIAL == BiometricManager.Authenticators.DEVICE_CREDENTIAL
        val fingerprintRequested = allowedAuthenticators and BiometricManager.Authenticators.BIOMETRIC_STRONG == BiometricManager.Authenticators.BIOMETRIC_STRONG

        // On API 30 and later canAuthenticate accepts the combined mask directly, and the
        // enrollment screen receives the allowed set as an extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val status = try {
                biometricManager.canAuthenticate(allowedAuthenticators)
            } catch (e: Exception) {
                sendStatus(enrollBiometricsCallback, 5015)
                KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(
                    2,
                    "KonyFingerPrintManager",
                    e.message
                )
                return
            }
            // NONE_ENROLLED sends nothing at this point; the answer arrives through
            // onActivityResult with request code 7111.
            when (status) {
                BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED,
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                -> sendStatus(enrollBiometricsCallback, 5019)
                BiometricManager.BIOMETRIC_SUCCESS -> sendStatus(enrollBiometricsCallback, 5018)
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    val enrollIntent = Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                    enrollIntent.putExtra(
                        Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                        allowedAuthenticators
                    )
                    KonyMain.getActContext().startActivityForResult(enrollIntent, 7111)
                }
                else -> sendStatus(enrollBiometricsCallback, statusCodeMap[status] ?: status)
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // True only when the mask holds nothing beyond BIOMETRIC_STRONG. For example, the list
            // {4.0} gives mask 0x0F and is answered with 5019, while {5.0} sets weakRequested and
            // goes on to startEnrollment.
            if (!weakRequested && !deviceCredentialsRequested && fingerprintRequested)
                sendStatus(enrollBiometricsCallback, 5019)
            else
                startEnrollment(deviceCredentialsRequested, weakRequested)
        } else if (deviceCredentialsRequested)
            // Below API 28 only the screen-lock path is tried; startEnrollment(true, false) goes
            // to its credential branch.
            startEnrollment(true, false)
        else
            sendStatus(enrollBiometricsCallback, 5019)
    }

    /**
     * The caller passes deviceCredentialsRequested as the first flag and weakRequested as the
     * second. With both set, a secured device reports 5018 at once and an unsecured one retries
     * with biometrics only. With weak alone, it checks canAuthenticate(BIOMETRIC_WEAK) and opens
     * fingerprint enrollment (request 7112) when nothing is enrolled. With weak false, it opens
     * the new-password screen (request 7113) unless the device is already secured.
     */
    private fun startEnrollment(strong: Boolean, weak: Boolean) {
        var status = BiometricManager.BIOMETRIC_STATUS_UNKNOWN
        if (weak) {
            try {
                if (strong && weak) {
                    if (!isDeviceSecured()) {
                        startEnrollment(false, true)
                        return
                    } else {
                        sendStatus(enrollBiometricsCallback, 5018)
                        return
                    }
                } else status = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            } catch (ex: Exception) {
                // With both flags set, an exception falls back to the credential-only branch by a
                // recursive call; with weak alone, it is logged and reported as 5019.
                if (strong && weak) startEnrollment(true, false)
                else {
                    KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(
                        2,
                        "KonyFingerPrintManager",
                        ex.message
                    )
                    sendStatus(enrollBiometricsCallback, 5019)
                    return
                }
            }
            if (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                // Same mapping as the API 30 branch of enrollBiometrics2, except that this screen
                // takes no allowed-authenticators extra and its result returns under request code
                // 7112.
                val enrollIntent = Intent(Settings.ACTION_FINGERPRINT_ENROLL)
                KonyMain.getActContext().startActivityForResult(enrollIntent, 7112)
            } else if (status == BiometricManager.BIOMETRIC_SUCCESS) {
                sendStatus(enrollBiometricsCallback, 5018)
            } else if (status == BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED
                || status == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
            )
                sendStatus(enrollBiometricsCallback, 5019)
            else
                sendStatus(enrollBiometricsCallback, statusCodeMap[status] ?: status)
        } else {
            // Opens the system screen for setting a lock; onActivityResult judges its outcome by
            // calling isDeviceSecured again.
            if (!isDeviceSecured()) {
                val enrollIntent = Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD)
                KonyMain.getActContext().startActivityForResult(enrollIntent, 7113)
            } else sendStatus(enrollBiometricsCallback, 5018)
        }
    }


    /**
     * Maps each list entry through authenticatorTypeMap and ORs the results together. Example:
     * {5.0, 6.0} gives 0xFF or 0x8000 = 0x80FF. A non-Double entry fails the cast and an unknown
     * number fails the !!, and both are rethrown as LuaError naming the value. An empty list folds
     * to 0, which callers avoid by checking size first.
     */
    private fun buildAuthenticatorMask(table: LuaTable) = table.list.map {
        try {
            authenticatorTypeMap[it as Double]!!
        } catch (ex: Exception) {
            throw LuaError(0, "KonyFingerPrintManager", "Invalid value for authenticators : $it")
        }
    }.fold(0) { mask, value -> mask or value }

    /**
     * Acts only on request codes 7111 to 7113, which the enrollment paths start; other codes are
     * ignored. Each branch that answers reports 5020 or 5021 to enrollBiometricsCallback, the
     * callback stored by the enrollBiometrics2 call that opened the screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            7111, 7112, 7113 ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) when (resultCode) {
                    0, 2 ->
                        sendStatus(enrollBiometricsCallback, 5021)
                    1, 3 ->
                        sendStatus(enrollBiometricsCallback, 5020)
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Below API 30 resultCode is not used; the device state is checked again
                    // instead, with the same test that ran before the screen opened.
                    if (requestCode == 7113) {
                        if (isDeviceSecured()) sendStatus(enrollBiometricsCallback, 5020)
                        else sendStatus(enrollBiometricsCallback, 5021)
                    } else {
                        // Requests 7111 and 7112 count as done when weak biometrics can now
                        // authenticate; an exception here ends with 5019.
                        val status = try {
                            biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                        } catch (ex: Exception) {
                            sendStatus(enrollBiometricsCallback, 5019)
                            KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(
                                2,
                                "KonyFingerPrintManager",
                                ex.message
                            )
                            return
                        }
                        if (status == BiometricManager.BIOMETRIC_SUCCESS) sendStatus(
                            enrollBiometricsCallback,
                            5020
                        )
                        else sendStatus(enrollBiometricsCallback, 5021)
                    }
                } else if (isDeviceSecured()) sendStatus(enrollBiometricsCallback, 5020)
                else sendStatus(enrollBiometricsCallback, 5021)
        }
    }

    /**
     * Packs a table holding only statusCode under key0 of the Message bundle, sets the callback as
     * obj and what to 1, and hands the message to the current thread handler. sendCallback, by
     * contrast, sends three separate values.
     */
    private fun sendStatus(function: Any?, status: Int) {
        val result = LuaTable()
        result.setTable("statusCode", status)
        val bundle = Bundle(2).apply {
            putSerializable("key0", result as Serializable)
        }
        val msg = Message.obtain().apply {
            what = 1
            obj = function
            data = bundle
        }
        KonyMain.getCurrentThreadHandler().н043D043D043D043Dн043Dн(msg)
    }

    /**
     * Mode 1 reports whether a screen lock is set (5000 or 5005). Mode 0 checks biometrics: with a
     * second table argument its authenticators list is required and checked as a mask, and without
     * one BIOMETRIC_WEAK is checked. Any other mode throws. The single resulting code is returned
     * wrapped in an array.
     */
    @Throws(LuaError::class)
    @Suppress("unused")
    fun getStatusForAuthenticationMode2(args: Array<Any?>?): Array<Any?> {
        val hwStatus: Int
        if (args.isNullOrEmpty() || args[0] !is Double)
            throw LuaError(0, "KonyFingerPrintManager", "Invalid params for getStatusForAuthenticationMode()")
        // The Double is truncated, so 1.9 selects mode 1 and -0.5 selects mode 0.
        when ((args[0] as Double).toInt()) {
            1 -> hwStatus = if (isDeviceSecured()) 5000 else 5005
            0 -> {
                if (args.size >= 2 && args[1] is LuaTable) {
                    val authenticatorsList = (args[1] as LuaTable).getTable("authenticators")
                    if (authenticatorsList is LuaTable && authenticatorsList.size() > 0) {
                        hwStatus = try {
                            biometricManager.canAuthenticate(buildAuthenticatorMask(authenticatorsList))
                        } catch (ex: Exception) {
                            KonyApplication.getKonyLoggerInstance()
                                .ѝ045D045D045D045Dѝ045D045D(2, "KonyFingerPrintManager", ex.message)
                            // Already a Kony code; it is not a key of statusCodeMap, so the final
                            // lookup leaves it as 5015.
                            5015
                        }
                    } else {
                        throw LuaError(0, "KonyFingerPrintManager", "Invalid values for authenticators")
                    }
                } else {
                    KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(0,
                        "KonyFingerPrintManager", "getStatusForAuthenticationMode() invoked with default Weak Authenticator")
                    hwStatus = try {
                        biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    } catch (ex: Exception) {
                        KonyApplication.getKonyLoggerInstance()
                            .ѝ045D045D045D045Dѝ045D045D(2, "KonyFingerPrintManager", ex.message)
                        // Unlike the branch above, this is a BiometricManager constant, which
                        // statusCodeMap then turns into 5015, so both exception paths end at the
                        // same code.
                        BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED
                    }
                }
            }
            else -> throw LuaError(0, "KonyFingerPrintManager", "Invalid param for getStatusForAuthenticationMode()")
        }
        // Translates canAuthenticate results, so BIOMETRIC_SUCCESS becomes 5000; codes not in the
        // map pass through unchanged.
        return arrayOf<Any?>(statusCodeMap[hwStatus] ?: hwStatus)
    }

    /**
     * Takes a mode (only 0 is accepted), a Lua callback and a config table, then shows a
     * BiometricPrompt whose results AuthCallback forwards to the callback. Setup problems are
     * reported at once: 5022 when there is no activity, 5004 while a prompt is already showing,
     * and 5015 when the prompt cannot be built or shown.
     */
    @Synchronized
    @Throws(LuaError::class)
    @Suppress("unused")
    fun authenticate2(args: Array<Any?>?) {
        var returnPIN = false
        if (args == null || args.size < 3)
            throw LuaError(0, "KonyFingerPrintManager", "Invalid arguments for authenticate()")
        if (args[0] !is Double || args[1] !is Function || args[2] !is LuaTable)
            throw LuaError(0, "KonyFingerPrintManager", "Invalid arguments for authenticate()")
        val mode = (args[0] as Double).toInt()
        if (mode != 0)
            throw LuaError(0, "KonyFingerPrintManager", "Invalid authenticationMode")
        if (KonyMain.getActContext() == null) {
            // Sent as a statusCode table through sendStatus, unlike the busy and build-failure
            // cases, which use sendCallback.
            sendStatus(args[1], 5022)
            return
        }
        if (authenticating) {
            sendCallback(5004, "", args[1] as Function, null)
            return
        }
        val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
        val config = args[2] as LuaTable
        val promptMessage = config.getTable("promptMessage")
        if (promptMessage !is String) throw LuaError(0, "KonyFingerPrintManager", "Invalid prompt Message")
        promptInfoBuilder.setTitle(promptMessage)
        config.getTable("subTitle").let {
            if (it is String) promptInfoBuilder.setSubtitle(it)
        }
        config.getTable("description").let {
            if (it is String) promptInfoBuilder.setDescription(it)
        }
        val authList = config.getTable("authenticators")
        // Without an authenticators list the deviceCredentialAllowed flag is honoured, and only
        // when a screen lock exists; when a list is given, that flag is not read.
        if (authList == LuaNil.nil) {
            val deviceCredentialAllowed = config.getTable("deviceCredentialAllowed").takeIf { it != LuaNil.nil }
            // The CommonUtil call's result is cast to Boolean? and must equal true; otherwise
            // device credentials stay off.
            if (CommonUtil.ЧЧЧЧЧ0427Ч0427(deviceCredentialAllowed) as Boolean? == true && isDeviceSecured()) {
                promptInfoBuilder.setDeviceCredentialAllowed(true)
                returnPIN = true
            }
        } else if (authList is LuaTable && authList.size() > 0) {
            val mask = buildAuthenticatorMask(authList)
            promptInfoBuilder.setAllowedAuthenticators(mask)
            // Any DEVICE_CREDENTIAL bit means the prompt offers the screen lock, so no negative
            // button is set below.
            if (mask and BiometricManager.Authenticators.DEVICE_CREDENTIAL != 0) returnPIN = true
        } else throw LuaError(0, "KonyFingerPrintManager", "Invalid values for authenticators")

        // A negative button is set only when no screen-lock fallback is offered; a missing or
        // non-string text becomes "Negative Button".
        if (!returnPIN) {
            config.getTable("negativeButtonText").apply {
                promptInfoBuilder.setNegativeButtonText(if (this !is String) "Negative Button"
                else this)
            }
        }
        config.getTable("confirmationRequired").let {
            if (it != null && it != LuaNil.nil)
                (CommonUtil.ЧЧЧЧЧ0427Ч0427(it) as? Boolean)?.let { promptInfoBuilder.setConfirmationRequired(it) }
        }
        // Stored before the prompt is shown so that AuthCallback delivers results to this call's
        // function.
        this.statusCallback = args[1] as Function
        // If build() or prompt creation throws, the message goes to the callback as 5015.
        try {
            val authenticateInfo = promptInfoBuilder.build()
            showPrompt(authenticateInfo)
            // Skipped when an exception is thrown above, so a failed setup does not block later
            // calls.
            authenticating = true
        } catch (ex: Exception) {
            KonyApplication.getKonyLoggerInstance()
                .ѝ045D045D045D045Dѝ045D045D(2, "KonyFingerPrintManager", ex.message)
            sendCallback(5015, ex.message, statusCallback, null)
        }
    }

    /**
     * Clears the busy flag only when an activity and a prompt both exist; otherwise nothing
     * changes.
     */
    @Synchronized
    @Suppress("unused")
    fun cancelAuthentication() {
        if (KonyMain.getActContext() != null) {
            biometricPrompt?.let {
                it.cancelAuthentication()
                authenticating = false
            }
        }
    }

    /**
     * Receives prompt results and forwards them to statusCallback. Success and error clear the
     * busy flag, while a failed attempt sends 5001 and leaves the flag set.
     */
    object AuthCallback : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(
                0,
                "KonyFingerPrintManager",
                " onAuthenticationSucceeded() "
            )

            val extraParams = LuaTable().apply {
                // authenticationTypeCodeMap yields 5012 to 5014, and an unlisted type stores null.
                setTable("authenticationType", authenticationTypeCodeMap[result.authenticationType])
            }
            authenticating = false
            sendCallback(5000, "Authentication Success", statusCallback, extraParams)
        }

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(
                0,
                "KonyFingerPrintManager",
                " onAuthenticationError() $errorCode -- $errString"
            )
            val extraParams = LuaTable().apply {
                setTable("authenticationType", null)
            }
            authenticating = false
            // Error codes map through statusCodeMap, so ERROR_USER_CANCELED becomes 5002; the
            // system's text goes along as errorMessage, and unknown codes pass through raw.
            sendCallback(statusCodeMap[errorCode] ?: errorCode, "$errString", statusCallback, extraParams)
        }

        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            val extraParams = LuaTable().apply {
                setTable("authenticationType", null)
            }
            sendCallback(5001, "Authentication Failed", statusCallback, extraParams)
        }
    }

    /**
     * Sends status, message and extra table as three bundle entries, key0 to key2, with the
     * function as obj and what set to 1, to the current thread handler.
     */
    @Synchronized
    private fun sendCallback(status: Int, errorMessage: String?, function: Function, extraParams: LuaTable?) {
        val result = Bundle(3).apply {
            putSerializable("key0", status)
            putSerializable("key1", errorMessage)
            putSerializable("key2", extraParams as Serializable?)
        }
        val msg: Message = Message.obtain().apply {
            what = 1
            obj = function
            data = result
        }
        KonyMain.getCurrentThreadHandler().н043D043D043D043Dн043Dн(msg)
    }

    /**
     * Creates the prompt if no activity was available earlier, then posts authentication to the
     * main thread; the cast fails if the current activity is not a FragmentActivity.
     */
    @Synchronized
    private fun showPrompt(authenticateInfo: BiometricPrompt.PromptInfo) {
        if (biometricPrompt == null) biometricPrompt =
            BiometricPrompt(KonyMain.getActContext() as FragmentActivity, AuthCallback)
        KonyMain.runOnMainThread { authenticateOnMainThread(authenticateInfo) }
    }

    /**
     * Takes a list of names and returns a table keyed by each recognized name, leaving
     * unrecognized names out. Face and iris need API 29 or later, and fingerprint needs API 23 or
     * later. Example: {"face", "nfc"} on API 28 returns {face = 3.0}.
     */
    @Throws(LuaError::class)
    @Suppress("unused")
    fun checkFeatureAvailability2(args: Array<Any?>?): LuaTable {
        if (args.isNullOrEmpty() || args[0] !is LuaTable)
            throw LuaError(
                0, "KonyFingerPrintManager",
                "Invalid arguments for checkFeatureAvailability()"
            )
        val biometrics = LuaTable()
        (args[0] as LuaTable).list.forEach {
            // 1.0 when the feature is present, 2.0 when it is not, 3.0 when the API level is too low to check
            var availability = 3.0
            when (it) {
                "face" -> if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    val appContext = KonyMain.getAppContext()
                    // Resolves a class and a no-argument method by name through
                    // ReflectionStringDecoder and the key sources, invokes the method on the
                    // application context, and casts the result to PackageManager.
                    val method = Class.forName(
                        ReflectionStringDecoder.decodeTwoKeys(
                            "",
                            (AlphaKeySource.key() xor 0x3d043ae3).toChar(),
                            (BetaKeySource.key() xor 0xcfc29dea.toInt()).toChar()
                        )
                    ).getMethod(
                        ReflectionStringDecoder.decodeThreeKeys(
                            "",
                            (GammaKeySource.key() xor 0x15966c44).toChar(),
                            (AlphaKeySource.key() xor 0x3d043add).toChar(),
                            (BetaKeySource.key() xor 0xcfc29de1.toInt()).toChar()
                        )
                    )
                    // InvocationTargetException is unwrapped, so the caller gets the exception
                    // thrown by the invoked method rather than the reflection wrapper.
                    val packageManager = try {
                        method.invoke(appContext)
                    } catch (e: InvocationTargetException) {
                        throw e.cause!!
                    }
                    availability = if ((packageManager as PackageManager).hasSystemFeature("android.hardware.biometrics.face")) 1.0
                    else 2.0
                }
                "fingerprint" -> if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    val appContext = KonyMain.getAppContext()
                    // Same reflective lookup as the face branch, with different keys, followed by
                    // the fingerprint feature check.
                    val method = Class.forName(
                        ReflectionStringDecoder.decodeTwoKeys(
                            "",
                            (BetaKeySource.key() xor 0xcfc29d7e.toInt()).toChar(),
                            (DeltaKeySource.key() xor 0xed8cee06.toInt()).toChar()
                        )
                    ).getMethod(
                        ReflectionStringDecoder.decodeTwoKeys(
                            "",
                            (BetaKeySource.key() xor 0xcfc29d2b.toInt()).toChar(),
                            (BetaKeySource.key() xor 0xcfc29de1.toInt()).toChar()
                        )
                    )
                    val packageManager = try {
                        method.invoke(appContext)
                    } catch (e: InvocationTargetException) {
                        throw e.cause!!
                    }
                    availability = if ((packageManager as PackageManager).hasSystemFeature("android.hardware.fingerprint")) 1.0
                    else 2.0
                }
                "iris"
                -> if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    val appContext = KonyMain.getAppContext()
                    // Same reflective lookup as the face branch, with different keys, followed by
                    // the iris feature check.
                    val method = Class.forName(
                        ReflectionStringDecoder.decodeTwoKeys(
                            "",
                            (DeltaKeySource.key() xor 0xed8ceed8.toInt()).toChar(),
                            (DeltaKeySource.key() xor 0xed8cee0d.toInt()).toChar()
                        )
                    ).getMethod(
                        ReflectionStringDecoder.decodeTwoKeys(
                            "",
                            (AlphaKeySource.key() xor 0x3d043a34).toChar(),
                            (GammaKeySource.key() xor 0x15966c66).toChar()
                        )
                    )
                    val packageManager = try {
                        method.invoke(appContext)
                    } catch (e: InvocationTargetException) {
                        throw e.cause!!
                    }
                    availability = if ((packageManager as PackageManager).hasSystemFeature("android.hardware.biometrics.iris")) 1.0
                    else 2.0
                }
                else -> return@forEach
            }
            // Reached only for the three known names, storing 1.0, 2.0 or 3.0 under that name.
            biometrics.setTable(it, availability)
        }
        return biometrics
    }

    /**
     * Ignores its argument and adds each name whose system feature the package manager reports to
     * the table's array part, in the order fingerprint, face, iris.
     */
    @Suppress("unused")
    fun getBiometricTypesAvailable2(args: Array<Any?>?): LuaTable {
        val packageManager = KonyMain.getAppContext().packageManager
        return LuaTable().apply {
            mapOf("fingerprint" to PackageManager.FEATURE_FINGERPRINT, "face" to PackageManager.FEATURE_FACE,
                "iris" to PackageManager.FEATURE_IRIS)
                .forEach { (type, feature) -> if (packageManager.hasSystemFeature(feature)) list.add(type) }
        }
    }

    /**
     * Does nothing if no prompt exists; showPrompt calls it on the main thread.
     */
    private fun authenticateOnMainThread(authenticateInfo: BiometricPrompt.PromptInfo) {
        biometricPrompt?.authenticate(authenticateInfo)
    }
}
