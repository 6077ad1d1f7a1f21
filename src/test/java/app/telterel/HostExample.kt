package app.telterel

import com.konylabs.android.KonyMain
import com.konylabs.vm.LuaError
import com.konylabs.vm.LuaTable
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start, not a test: does the host's part for one call and prints what comes back.
 * mvn -q test -Dtest=HostExample -Dapi=NAME -Dparams=a,b,c
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        Robolectric.buildActivity(KonyMain::class.java).setup()
        val library = ApiLibrary()
        println("namespace: '${library.nameSpace}'")
        val params = LuaTable()
        System.getProperty("params", "").split(",").filter { it.isNotEmpty() }
            .forEach { params.list.add(it.toDoubleOrNull() ?: it) }
        try {
            println("result: " + library.execute(System.getProperty("api", ""), arrayOf(params))?.toList())
        } catch (e: LuaError) {
            println("LuaError: ${e.message}")
        }
    }
}
