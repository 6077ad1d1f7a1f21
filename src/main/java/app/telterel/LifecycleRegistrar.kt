package app.telterel

import com.konylabs.android.KonyMain
import com.konylabs.ffi.KonyActivityLifeCycleListener

/** Hands a listener to the host activity, which passes its onCreate and onActivityResult on to it. */
object LifecycleRegistrar {
    fun register(listener: KonyActivityLifeCycleListener) = KonyMain.addActivityLifeCycleListener(listener)
}
