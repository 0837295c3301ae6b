// Stand-in for Firefox's debug server: serves the files named after the port (default 6000) as one tab's scripts,
// on loopback, one connection at a time. It runs no script.
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket

fun main(args: Array<String>) {
  val files = args.drop(1).map(::File)
  val server = ServerSocket(args.firstOrNull()?.toInt() ?: 6000, 1, InetAddress.getLoopbackAddress())
  while (true) {
    server.accept().use {
      // A client that goes away ends its session.
      runCatching { DebugSession(files, DataInputStream(it.getInputStream().buffered()), it.getOutputStream()).run() }
    }
  }
}

private class DebugSession(val files: List<File>, val input: DataInputStream, val output: OutputStream) {
  var paused = false
  var breakpoints = 0

  fun run() {
    send("root", "applicationType" to "browser", "traits" to emptyMap<String, Any>())
    while (true) {
      val request = read() ?: return
      println("request: $request")
      reply(request["to"].asString, request["type"].asString, request)
    }
  }

  // A packet is "length:json".
  fun read(): JsonObject? {
    var length = 0
    while (true) {
      val c = input.read()
      if (c < 0) return null
      if (c == ':'.code) break
      length = length * 10 + (c - '0'.code)
    }
    return JsonParser.parseString(String(ByteArray(length).also(input::readFully), Charsets.UTF_8)).asJsonObject
  }

  fun send(from: String, vararg fields: Pair<String, Any?>) {
    val json = Gson().toJson(mapOf("from" to from, *fields)).toByteArray()
    output.write("${json.size}:".toByteArray() + json)
    output.flush()
  }

  fun url(file: File) = file.toPath().toUri().toString()

  fun source(index: Int) = mapOf("actor" to "source$index", "url" to url(files[index]))

  fun pause(why: String) {
    paused = true
    // Paused packets here carry no frame, whereas Firefox's include the frame the thread stopped
    // in.
    send("thread1", "type" to "paused", "actor" to "pause1", "why" to mapOf("type" to why))
  }

  fun reply(to: String, type: String, request: JsonObject) {
    val file = files.indices.find { to == "source$it" }?.let { files[it] }
    when ("$to $type") {
      "root listTabs" -> send(to, "tabs" to listOf(mapOf("actor" to "tab1", "title" to files[0].name, "url" to url(files[0]))), "selected" to 0)
      "tab1 attach" -> send(to, "type" to "tabAttached", "threadActor" to "thread1")
      "tab1 detach" -> send(to, "type" to "detached")
      "thread1 attach" -> {
        pause("attached")
        files.indices.forEach { send(to, "type" to "newSource", "source" to source(it)) }
      }
      "thread1 interrupt" -> pause("interrupted")
      "thread1 resume" -> send(to, "type" to "resumed").also { paused = false }
      "thread1 sources" -> send(to, "sources" to files.indices.map(::source))
      "thread1 frames" -> send(to, "frames" to emptyList<Any>())
      "thread1 setBreakpoint" -> {
        // Echoes the requested location as actualLocation and accepts any line of a served file,
        // whereas Firefox reports where it really placed the breakpoint, which can be a later
        // line.
        val location = request["location"].asJsonObject
        val url = location["url"].asString
        when {
          !paused -> send(to, "error" to "wrongState", "message" to "not paused")
          files.none { url(it) == url } -> send(to, "error" to "noScript", "message" to "no script at $url")
          else -> send(to, "actor" to "breakpoint${++breakpoints}", "actualLocation" to location)
        }
      }
      else -> if (file != null && type == "source") send(to, "source" to file.readText()) else send(to, "error" to "unrecognizedPacketType", "message" to "$to does not know $type")
    }
  }
}
