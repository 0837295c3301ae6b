/*
 * Drives FirefoxCommandProcessor with no network: its send lambda records each outgoing packet as
 * text, receive feeds a packet straight to processIncomingJson, and outcome reads a promise's
 * state without waiting. The tests pin down one request in flight per actor, the length-prefixed
 * framing, typed and error replies, listener events, cancelling and closing, and the pause
 * protocol. Under that protocol, a request that needs a paused thread interrupts a running one,
 * goes out after the paused event, and resumes the thread afterward unless forcedPause is set.
 */
package com.jetbrains.firefox

import com.jetbrains.firefox.FirefoxRequest.Method.*
import com.jetbrains.firefox.rdp.*
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.embedded.EmbeddedChannel
import org.jetbrains.concurrency.Promise
import org.jetbrains.io.JsonReaderEx
import org.jetbrains.rpc.RequestPromise
import org.junit.Assert.assertEquals
import org.junit.Test

// JSON is written with ' for " here.
class FirefoxCommandProcessorTest {
  private val sent = ArrayList<String>()
  private val processor = FirefoxCommandProcessor { sent.add(it.toString(Charsets.UTF_8).replace('"', '\'')) }

  /**
   * Turns ' back into " before parsing, so a test packet cannot carry a literal apostrophe.
   */
  private fun receive(json: String) = processor.processIncomingJson(JsonReaderEx(json.replace('\'', '"')))

  private fun send(actor: String, method: FirefoxRequest.Method) = processor.send(FirefoxRequest<Any?>(actor, method))

  /**
   * Always names t1 as the thread to pause, whatever actor the request goes to, and the
   * RequestPromise has no method name.
   */
  private fun sendPaused(actor: String, method: FirefoxRequest.Method) =
    RequestPromise<Any, Any?>(null).also { processor.doSendFromPaused(FirefoxRequest<Any?>(actor, method), "t1", it) }

  /**
   * Returns the value, the error's message, or "pending" when neither handler has run yet. It
   * never waits, so a settlement after it returns is not seen.
   */
  private fun outcome(promise: Promise<*>): Any? {
    var outcome: Any? = "pending"
    promise.onSuccess { outcome = it }.onError { outcome = it.message }
    return outcome
  }

  private fun paused(why: String) = receive("{'from':'t1','type':'paused','actor':'p1','why':{'type':'$why'}}")

  private fun attachThread() {
    send("t1", ATTACH_TO_THREAD)
    paused("attached")
  }

  private val interrupt = "{'to':'t1','type':'interrupt'}"
  private val setBreakpoint = "{'to':'t1','type':'setBreakpoint'}"
  private val resume = "{'to':'t1','type':'resume','pauseOnExceptions':false}"

  @Test
  fun greetingResolvesTheInitialHandler() {
    // Nothing has arrived yet, so the handler stays pending until the root's greeting settles it
    // with null.
    val greeting = processor.addInitialMessageHandler()
    assertEquals("pending", outcome(greeting))
    receive("{'from':'root','applicationType':'browser','traits':{}}")
    assertEquals(null, outcome(greeting))
  }

  @Test
  fun oneRequestInFlightPerActorAndFraming() {
    // Only one request per actor is on the wire: root's detach waits behind listTabs, while s1's
    // source goes out at once because s1 has nothing in flight.
    send("root", LIST_TABS)
    send("root", DETACH)
    send("s1", SOURCE)
    assertEquals(listOf("{'to':'root','type':'listTabs'}", "{'to':'s1','type':'source'}"), sent)
    receive("{'from':'root','tabs':[],'selected':0}")
    assertEquals("{'to':'root','type':'detach'}", sent.last())

    val channel = EmbeddedChannel()
    // write sends a byte-count prefix and the body as two writes. é is two bytes in UTF-8, so
    // "{}é" has three characters but the prefix says 4.
    FirefoxCommandProcessor.write(Unpooled.copiedBuffer("{}é", Charsets.UTF_8), channel)
    assertEquals(listOf("4:", "{}é"), List(2) { channel.readOutbound<ByteBuf>().toString(Charsets.UTF_8) })
  }

  @Test
  fun repliesResolveWithTypedResults() {
    val tabs = send("root", LIST_TABS)
    receive("{'from':'root','tabs':[{'actor':'tab1','title':'page.js','url':'file:///page.js'}],'selected':0}")
    assertEquals("tab1", (outcome(tabs) as ListTabsResult).tabs[0].actor)

    // The first property comes before "from" and is read once "from" is known.
    val thread = send("t1", ATTACH_TO_THREAD)
    receive("{'type':'paused','actor':'p1','from':'t1','why':{'type':'attached'},'currentFrame':{'actor':'f1','where':{'line':3},'environment':{'actor':'e1'}}}")
    val event = outcome(thread) as ThreadInterrupted
    assertEquals(listOf("p1", "attached", 3, "e1"), listOf(event.actor, event.why, event.frame!!.where!!.line, event.frame!!.environment))

    // t1 is still paused from the attach, so no interrupt is sent, and the two requests to o1 are
    // settled in the order sent.
    val properties = sendPaused("o1", PROTOTYPE_AND_PROPERTIES)
    val property = sendPaused("o1", PROPERTY)
    receive("{'from':'o1','prototype':{'type':'object','class':'Object','actor':'o2'},'ownProperties':{'a':{'value':1}}}")
    val read = outcome(properties) as PrototypeAndPropertiesResult
    assertEquals(listOf("o2", 1), listOf((read.prototype as Grip).actor, read.ownProperties["a"]!!.value))
    // A reply holding nothing but from settles the waiting property request with null.
    receive("{'from':'o1'}")
    assertEquals(null, outcome(property))

    val bindings = sendPaused("e1", BINDINGS)
    receive("{'from':'e1','other':{},'bindings':{'arguments':[{'x':{'value':2}}],'variables':{}}}")
    assertEquals(2, (outcome(bindings) as Bindings).arguments[0]["x"]!!.value)
  }

  @Test
  fun errorRepliesReject() {
    val tabs = send("root", LIST_TABS)
    receive("{'from':'root','error':'noSuchActor'}")
    val source = send("s1", SOURCE)
    // With a message, the rejection reads the error name, a comma and the message: noScript, no
    // page.
    receive("{'from':'s1','error':'noScript','message':'no page'}")
    // Grips that can't be released count as released.
    attachThread()
    val release = sendPaused("t1", RELEASE_MANY)
    // notReleasable from releaseMany settles with null instead of rejecting.
    receive("{'from':'t1','error':'notReleasable'}")
    assertEquals(listOf("noSuchActor", "noScript, no page", null), listOf(outcome(tabs), outcome(source), outcome(release)))
  }

  @Test
  fun eventsReachTheListeners() {
    val events = ArrayList<String>()
    processor.addListener(object : FirefoxListener() {
      override fun paused(event: ThreadInterrupted) { events.add("paused ${event.why}") }
      override fun scriptAdded(script: Source) { events.add("source ${script.url}") }
      override fun frameUpdated(actor: String, destroyAll: Boolean) { events.add("frames $actor $destroyAll") }
      override fun tabDetached(actor: String) { events.add("detached $actor") }
    })
    val thread = send("t1", ATTACH_TO_THREAD)
    receive("{'from':'t1','type':'newSource','source':{'actor':'s1','url':'page.js'}}")
    receive("{'from':'t1','type':'newGlobal','hostAnnotations':{}}")
    receive("{'from':'tab1','type':'tabNavigated','state':'start'}")
    assertEquals("pending", outcome(thread))
    // The first paused settles the attach request and reaches no listener, while the second, a
    // breakpoint, goes to paused.
    paused("attached")
    paused("breakpoint")
    receive("{'from':'t1','type':'frameUpdate','destroyAll':true}")
    receive("{'from':'tab1','type':'tabDetached'}")
    assertEquals(listOf("source page.js", "paused breakpoint", "frames t1 true", "detached tab1"), events)
  }

  @Test
  fun pausedRequestInterruptsARunningThreadThenResumesIt() {
    attachThread()
    send("t1", RESUME)
    receive("{'from':'t1','type':'resumed'}")
    sent.clear()
    // Only the interrupt goes out, and setBreakpoint waits for the paused packet.
    val breakpoint = sendPaused("t1", SET_BREAKPOINT)
    assertEquals(listOf(interrupt), sent)
    paused("interrupted")
    assertEquals(listOf(interrupt, setBreakpoint), sent)
    // The reply settles the promise, and the processor then resumes t1 by itself.
    receive("{'from':'t1','actor':'bp1'}")
    assertEquals("bp1", (outcome(breakpoint) as SetBreakpointResult).actor)
    assertEquals(listOf(interrupt, setBreakpoint, resume), sent)

    // A forced pause keeps the thread paused until it is released.
    receive("{'from':'t1','type':'resumed'}")
    processor.forcedPause = true
    sent.clear()
    sendPaused("t1", SET_BREAKPOINT)
    paused("interrupted")
    receive("{'from':'t1','actor':'bp2'}")
    assertEquals(listOf(interrupt, setBreakpoint), sent)
    processor.forcedReleaseThread("t1")
    assertEquals(listOf(interrupt, setBreakpoint, resume), sent)
  }

  @Test
  fun attachToThreadAndExecuteRunsOncePaused() {
    var runs = 0
    processor.attachToThreadAndExecute("t1") { runs++ }
    assertEquals(0, runs)
    paused("attached")
    // The first block ran when the paused packet arrived, this one runs at once, and only one
    // attach was ever sent.
    processor.attachToThreadAndExecute("t1") { runs++ }
    assertEquals(2, runs)
    assertEquals(listOf("{'to':'t1','type':'attach'}"), sent)
  }

  @Test
  fun cancelClearAndClose() {
    attachThread()
    // The second listTabs waits behind the first, so cancelling rejects both the in-flight request
    // and the queued one.
    val head = send("root", LIST_TABS)
    val queued = send("root", LIST_TABS)
    processor.cancelWaitingRequests()
    assertEquals(listOf("Request cancelled", "Request cancelled"), listOf(outcome(head), outcome(queued)))

    // After clear no thread counts as paused, so a request that needs one interrupts it first.
    processor.clear()
    sendPaused("t1", FRAMES)
    assertEquals(interrupt, sent.last())

    // After closed, a send is rejected at once and nothing reaches the send lambda.
    processor.closed()
    sent.clear()
    assertEquals("Request cancelled", outcome(send("root", LIST_TABS)))
    assertEquals(emptyList<String>(), sent)
  }
}
