/*
 * Builds one outgoing debugger packet per request. The constructor serializes the actor, the
 * method's protocol name and the parameters with Gson into a buffer, minus the last brace, and
 * finalize appends that brace and ignores its id. Method maps each call to its protocol name, to
 * the type some replies carry, and to whether the thread must be paused for it.
 */
package com.jetbrains.firefox

import com.google.gson.Gson
import com.jetbrains.firefox.rdp.ThreadInterrupted
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import org.jetbrains.jsonProtocol.Request

// A packet {"to":actor,"type":method,params...}; a null param is left out. The protocol carries no request id.
class FirefoxRequest<RESULT>(val actor: String, val method: Method, vararg params: Pair<String, Any?>) : Request<RESULT> {
  override val methodName: String
    get() = method.protocolName

  override val buffer: ByteBuf = Unpooled.buffer()

  init {
    // Map order is kept, so to and type lead the packet as the test expects, and a param named to
    // or type would replace that entry.
    val json = GSON.toJson(mapOf("to" to actor, "type" to method.protocolName) + params)
    // The closing brace is written by finalize.
    buffer.writeCharSequence(json.substring(0, json.length - 1), Charsets.UTF_8)
  }

  override fun finalize(id: Int) {
    // Each call writes one more brace, so it must run exactly once per request.
    buffer.writeByte('}'.code)
  }

  fun requiresPause() = method.requiresPause

  /**
   * uglyProtocolResponseType matches the type field of the reply such a method gets, as in the
   * tabAttached, paused, resumed and detached packets the example server sends.
   */
  enum class Method(val protocolName: String, val uglyProtocolResponseType: String? = null, val requiresPause: Boolean = false) {
    INITIAL("initial"),
    LIST_TABS("listTabs"),
    ATTACH_TO_TAB("attach", "tabAttached"),
    ATTACH_TO_THREAD("attach", "paused"),
    INTERRUPT("interrupt", "paused"),
    RESUME("resume", "resumed"),
    DETACH("detach", "detached"),
    SOURCES("sources"),
    SOURCE("source"),
    SET_BREAKPOINT("setBreakpoint", requiresPause = true),
    DELETE("delete", requiresPause = true),
    FRAMES("frames", requiresPause = true),
    PROTOTYPE_AND_PROPERTIES("prototypeAndProperties", requiresPause = true),
    PROPERTY("property", requiresPause = true),
    PROTOTYPE("prototype", requiresPause = true),
    BINDINGS("bindings", requiresPause = true),
    THREAD_GRIP("threadGrip", requiresPause = true),
    THREAD_GRIPS("threadGrips", requiresPause = true),
    RELEASE_MANY("releaseMany", requiresPause = true),
    CLIENT_EVALUATE("clientEvaluate", requiresPause = true)
  }

  companion object {
    private val GSON = Gson()

    fun attachToThread(thread: String) = FirefoxRequest<ThreadInterrupted>(thread, Method.ATTACH_TO_THREAD)

    fun interrupt(thread: String) = FirefoxRequest<ThreadInterrupted>(thread, Method.INTERRUPT)

    fun resumeThread(thread: String, pauseOnExceptions: Boolean) = FirefoxRequest<Any?>(thread, Method.RESUME, "pauseOnExceptions" to pauseOnExceptions)
  }
}
