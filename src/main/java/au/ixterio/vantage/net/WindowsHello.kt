package au.ixterio.vantage.net

import java.io.InputStreamReader
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WindowsHello {

    /** Windows Hello can only be asked on Windows. */
    val here: Boolean get() = Files.isWindows

    sealed class Answer { data object Yes : Answer(); class No(val words: String) : Answer() }

    /** Asks Windows Hello to verify the user. Runs on the IO dispatcher, and the reason travels in an environment variable rather than on the command line. */
    suspend fun confirm(reason: String): Answer = withContext(Dispatchers.IO) {
        if (!here) return@withContext Answer.No("Showing a card's number needs Windows Hello, on a Windows PC.")
        try {
            // PowerShell's -EncodedCommand is base64 over UTF-16LE: the clean way to hand it the script without quoting a single byte of it.
            val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
            // Prefer the PowerShell under SystemRoot over one found on the path.
            val windowsShell = System.getenv("SystemRoot")
                ?.let { "$it\\System32\\WindowsPowerShell\\v1.0\\powershell.exe" }
                ?: "powershell.exe"
            val pb = ProcessBuilder(
                windowsShell, "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                "-WindowStyle", "Hidden", "-EncodedCommand", encoded,
            )
            // The script reads this as $env:VANTAGE_HELLO_REASON, cut to its first 120 characters.
            pb.environment()["VANTAGE_HELLO_REASON"] = reason.take(120)
            // Error text is merged into the same stream. Only lines starting with "result:" or
            // "unavailable:" count, so that text is ignored.
            pb.redirectErrorStream(true)

            val p = pb.start()
            // Closing stdin gives the script an immediate end of input, so no read can block on
            // it.
            p.outputStream.close()
            // Give up after two minutes rather than wait forever.
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly()
                return@withContext Answer.No("Windows Hello didn't answer in time. Try again.")
            }
            // The last matching line wins. If there is none, words gets null.
            val out = InputStreamReader(p.inputStream, Charsets.UTF_8).buffered().readText()
                .lines().map { it.trim() }
                .lastOrNull { it.startsWith("result:") || it.startsWith("unavailable:") }
            words(out)
        } catch (e: Exception) {
            // A shell that can't be started or read gives the same answer as a missing result
            // line.
            Answer.No("Windows Hello couldn't be asked on this PC, so the number stays hidden.")
        }
    }

    /** Turns the script's last result line into an answer in plain words. */
    fun words(out: String?): Answer = when (out) {
        // Any line not listed below, such as another availability state, is treated as Hello not
        // being set up.
        null -> Answer.No("Windows Hello couldn't be asked on this PC, so the number stays hidden.")
        "result:Verified" -> Answer.Yes
        "result:Canceled" -> Answer.No("Not shown: the Windows Hello check was cancelled.")
        "result:RetriesExhausted" -> Answer.No("Not shown: Windows Hello didn't recognise you. Try again in a moment.")
        "result:DeviceBusy" -> Answer.No("Windows Hello is busy. Try again in a moment.")
        "result:DisabledByPolicy" ->
            Answer.No("Windows Hello is turned off on this PC by its settings, so the number stays hidden.")
        "unavailable:DeviceBusy" -> Answer.No("Windows Hello is busy. Try again in a moment.")
        "unavailable:DisabledByPolicy" ->
            Answer.No("Windows Hello is turned off on this PC by its settings, so the number stays hidden.")
        else -> Answer.No(
            "Windows Hello isn't set up on this PC, so the number stays hidden. " +
                "Set it up in Windows Settings, under Accounts, Sign-in options, then try again.",
        )
    }

    /**
     * The script checks availability first and exits with "unavailable:<state>" unless it is
     * Available. With ErrorActionPreference set to Stop, any failure ends it without a result
     * line. Await waits on each WinRT operation with no limit of its own, so the two-minute wait
     * below is the only bound.
     */
    private val script = """
        ${'$'}ErrorActionPreference = 'Stop'
        Add-Type -AssemblyName System.Runtime.WindowsRuntime
        ${'$'}asTask = ([System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object { ${'$'}_.Name -eq 'AsTask' -and ${'$'}_.GetParameters().Count -eq 1 -and ${'$'}_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1' })[0]
        function Await(${'$'}op, ${'$'}type) { ${'$'}t = ${'$'}asTask.MakeGenericMethod(${'$'}type).Invoke(${'$'}null, @(${'$'}op)); ${'$'}t.Wait(-1) | Out-Null; ${'$'}t.Result }
        ${'$'}v = [Windows.Security.Credentials.UI.UserConsentVerifier, Windows.Security.Credentials.UI, ContentType = WindowsRuntime]
        ${'$'}a = Await (${'$'}v::CheckAvailabilityAsync()) ([Windows.Security.Credentials.UI.UserConsentVerifierAvailability])
        if ("${'$'}a" -ne 'Available') { Write-Output "unavailable:${'$'}a"; exit 0 }
        ${'$'}r = Await (${'$'}v::RequestVerificationAsync(${'$'}env:VANTAGE_HELLO_REASON)) ([Windows.Security.Credentials.UI.UserConsentVerificationResult])
        Write-Output "result:${'$'}r"
    """.trimIndent()
}
