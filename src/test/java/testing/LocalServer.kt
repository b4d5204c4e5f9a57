/*
 * Runs one HTTP server process for the test JVM, started lazily on the first read of url. Also
 * gives Rx calls a blocking await that pumps Robolectric's main looper. Start-up waits for the
 * server's "listening on" line, then a daemon thread drains its output so the process never blocks
 * on a full pipe. The Single and Completable forms of await share one loop: check the test
 * observer, idle the looper, sleep 5 ms.
 */
package testing

import android.os.Looper
import io.reactivex.Completable
import io.reactivex.Single
import java.io.File
import java.net.URL
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

/**
 * Starts stubs/server/LocalServer.java once per test JVM with the seed, on the port of the app's
 * one server setting (System property server.url, which the pom sets for the tests).
 */
object LocalServer {
    val url: String by lazy { start() }

    private fun start(): String {
        // Only the port of server.url is used; the server is always reached on localhost.
        val port = URL(System.getProperty("server.url")).port
        // Robolectric gives each test configuration its own class loader, so a server that an
        // earlier one started may already be listening; it is reused.
        if (runCatching { URL("http://localhost:$port/debug/state").readText() }.isSuccess) return "http://localhost:$port"
        // Runs the source file directly with this JVM's own java launcher; the paths are relative
        // to the working directory.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/server/LocalServer.java", "--port", "$port", "--seed", "stubs/server/seed.json")
            .redirectErrorStream(true).start()
        // The server process is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val lines = process.inputStream.bufferedReader()
        while (true) {
            // End of output before the ready line means the process exited, which fails the test.
            val line = lines.readLine() ?: error("local server did not start")
            if (line.startsWith("listening on")) break
        }
        thread(isDaemon = true) { lines.forEachLine { } }
        return "http://localhost:$port"
    }

    /** GET on the server, e.g. "/debug/state". */
    fun get(path: String): String = URL(url + path).readText()
}

/**
 * Runs the main looper (where Volley and AccountManager deliver) until the call ends, for at most
 * 20 s, and returns its value or throws its error.
 */
fun <T> Single<T>.await(): T {
    val observer = test()
    val deadline = System.currentTimeMillis() + 20_000
    while (!observer.isTerminated && System.currentTimeMillis() < deadline) {
        // idle() runs the tasks that are due without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    check(observer.isTerminated) { "no answer within 20 s" }
    observer.errors().firstOrNull()?.let { throw it }
    // A finished Single without an error holds exactly one value.
    return observer.values()[0]
}

/**
 * The Completable ends with Unit, so it can reuse the Single loop.
 */
fun Completable.await() = toSingleDefault(Unit).await()
