package au.ixterio.vantage.shell

import au.ixterio.vantage.net.Files
import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.PointerByReference
import java.awt.Window
import java.io.File

/**
 * Sets the Windows taskbar identity (AppUserModelID) of the process and of
 * its windows, and the relaunch details of a window when a launcher is found.
 *
 * Best-effort throughout - failures are only printed.
 */
object TaskbarIdentity {

    /** The AppUserModelID shared by the process and its windows. */
    private const val APP_ID = "ExampleCo.Vantage"

    /**
     * JNA binds each method by name to the DLL export; Int results are HRESULTs, where 0 is
     * success.
     */
    private interface Shell32 : Library {
        fun SetCurrentProcessExplicitAppUserModelID(appId: WString): Int
        fun SHGetPropertyStoreForWindow(hwnd: Pointer, riid: Pointer, ppvOut: PointerByReference): Int
    }

    private interface Ole32 : Library {
        fun CoInitializeEx(reserved: Pointer?, coInit: Int): Int
        fun CoUninitialize()
    }

    private val shell32: Shell32 by lazy { Native.load("shell32", Shell32::class.java) }
    private val ole32: Ole32 by lazy { Native.load("ole32", Ole32::class.java) }

    /** Sets the app id of the whole process. */
    fun process() {
        // Returning here keeps shell32 from ever loading off Windows.
        if (!Files.isWindows) return
        try {
            // The returned HRESULT is ignored; only thrown errors are printed.
            shell32.SetCurrentProcessExplicitAppUserModelID(WString(APP_ID))
        } catch (t: Throwable) {
            println("taskbar: app id not set (${t.message})")
        }
    }

    /**
     * The launcher executable: VANTAGE_LAUNCHER if it names a file, else
     * Vantage.exe beside the jar, if present.
     */
    private fun launcher(): File? {
        // The variable wins only when it names an existing file; otherwise the jar directory is
        // checked.
        System.getenv("VANTAGE_LAUNCHER")?.let { File(it).takeIf(File::isFile)?.let { f -> return f } }
        val nearJar = runCatching {
            File(TaskbarIdentity::class.java.protectionDomain.codeSource.location.toURI())
        }.getOrNull()?.parentFile
        return nearJar?.resolve("Vantage.exe")?.takeIf(File::isFile)
    }

    fun window(w: Window) {
        if (!Files.isWindows) return
        // A window without a native handle yet is left unlabelled.
        val hwnd = runCatching { Native.getWindowPointer(w) }.getOrNull() ?: return
        val launcher = launcher()

        // The window is labelled on a daemon thread that initialises COM itself.
        Thread({
            try {
                // Any other result grants no reference, so CoUninitialize must not run, but
                // labelling is still tried.
                when (ole32.CoInitializeEx(null, COINIT_APARTMENTTHREADED)) {
                    // S_OK and S_FALSE both granted us a reference to undo.
                    0, 1 -> try {
                        label(hwnd, launcher)
                    } finally {
                        ole32.CoUninitialize()
                    }
                    else -> label(hwnd, launcher)
                }
            } catch (t: Throwable) {
                println("taskbar: window not labelled (${t.message})")
            }
        }, "vantage-taskbar").apply { isDaemon = true }.start()
    }

    private const val COINIT_APARTMENTTHREADED = 2

    private fun label(hwnd: Pointer, launcher: File?) {
        val out = PointerByReference()
        val hr = shell32.SHGetPropertyStoreForWindow(hwnd, guid(IID_ISTORE), out)
        // The throw is caught and printed in the thread started by window.
        if (hr != 0) error("no property store (0x${Integer.toHexString(hr)})")

        val store = out.value
        // A COM object's first pointer is its vtable; slot n sits at n times POINTER_SIZE.
        val vtbl = store.getPointer(0)

        // Holds every native buffer until label returns, so none is freed while SetValue or Commit
        // may read it.
        val retained = mutableListOf<com.sun.jna.Memory>()
        try {
            set(retained, store, vtbl, PKEY_AUMID, APP_ID)
            launcher?.let {
                set(retained, store, vtbl, PKEY_RELAUNCH_CMD, "\"${it.absolutePath}\"")
                set(retained, store, vtbl, PKEY_RELAUNCH_NAME, "Vantage")
                set(retained, store, vtbl, PKEY_RELAUNCH_ICON, "${it.absolutePath},0")
            }
            // IPropertyStore::Commit
            Function.getFunction(vtbl.getPointer(7L * Native.POINTER_SIZE))
                .invokeInt(arrayOf(store))
        } finally {
            // IUnknown::Release
            Function.getFunction(vtbl.getPointer(2L * Native.POINTER_SIZE))
                .invokeInt(arrayOf(store))
        }
    }

    // ---- COM marshalling, by hand ------------------------------------------

    private val IID_ISTORE = "886D8EEB-8CF2-4446-8D02-CDBA1DBDCF99"
    /**
     * Four keys share one fmtid and differ only in pid.
     */
    private val PKEY_AUMID = "9F4C2855-9F79-4B39-A8D0-E1D42DE1D5F3" to 5
    private val PKEY_RELAUNCH_CMD = "9F4C2855-9F79-4B39-A8D0-E1D42DE1D5F3" to 2
    private val PKEY_RELAUNCH_NAME = "9F4C2855-9F79-4B39-A8D0-E1D42DE1D5F3" to 4
    private val PKEY_RELAUNCH_ICON = "9F4C2855-9F79-4B39-A8D0-E1D42DE1D5F3" to 3

    /** The in-memory GUID layout - first three groups in native byte order. */
    private fun guid(text: String): com.sun.jna.Memory {
        val p = text.split("-")
        val m = com.sun.jna.Memory(16)
        // A first group such as "89ABCDEF" exceeds Int.MAX_VALUE, so it is parsed as Long and
        // narrowed.
        m.setInt(0, p[0].toLong(16).toInt())
        m.setShort(4, p[1].toInt(16).toShort())
        m.setShort(6, p[2].toInt(16).toShort())
        val tail = p[3] + p[4]
        // The last 16 hex digits fill bytes 8 to 15 in text order, unswapped.
        for (i in tail.indices step 2) m.setByte(8 + i / 2L, tail.substring(i, i + 2).toInt(16).toByte())
        return m
    }

    private fun set(retained: MutableList<com.sun.jna.Memory>, store: Pointer, vtbl: Pointer, key: Pair<String, Int>, value: String) {
        // PROPERTYKEY { GUID fmtid; DWORD pid }
        val pkey = com.sun.jna.Memory(20)
        pkey.write(0, guid(key.first).getByteArray(0, 16), 0, 16)
        pkey.setInt(16, key.second)

        // Two bytes per UTF-16 unit plus the terminating null; "Vantage" takes 16 bytes.
        val s = com.sun.jna.Memory(((value.length + 1) * 2).toLong())
        s.setWideString(0, value)

        // PROPVARIANT { VARTYPE vt; ...; LPWSTR pwszVal }
        val pv = com.sun.jna.Memory(24)
        // Zeroes the reserved fields between vt and the pointer.
        pv.clear()
        pv.setShort(0, 31)            // VT_LPWSTR
        pv.setPointer(8, s)

        retained += listOf(pkey, s, pv)

        // IPropertyStore::SetValue(PROPERTYKEY&, PROPVARIANT&)
        val rc = Function.getFunction(vtbl.getPointer(6L * Native.POINTER_SIZE))
            .invokeInt(arrayOf(store, pkey, pv))
        // A refusal skips the remaining keys and Commit; Release still runs.
        if (rc != 0) error("property ${key.second} refused (0x${Integer.toHexString(rc)})")
    }
}
