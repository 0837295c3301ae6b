/*
 * Implements the client side of the Firefox remote debugging protocol: it sends length-prefixed
 * JSON requests and routes the replies and events that come back. Each actor has at most one
 * request in flight; later requests to the same actor wait in a linked RequestItem chain and are
 * written from the finally block of handleResponseOrEvent once the previous reply arrives.
 * Requests that need a paused thread go through doSendFromPaused, which records actorToThread, so
 * FirefoxMessageManager.send can interrupt a running thread first. After each reply,
 * releaseThreadIfPossible resumes a thread this class interrupted once no queued work still needs
 * it paused. Incoming messages that match no pending request are dispatched as events to
 * IFirefoxListener.
 */
package com.jetbrains.firefox

import com.intellij.util.EventDispatcher
import com.jetbrains.firefox.rdp.FirefoxProtocolReaderImpl
import com.jetbrains.firefox.rdp.Source
import com.jetbrains.firefox.rdp.ThreadInterrupted
import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import java.util.EventListener
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.concurrency.Promise
import org.jetbrains.io.JsonReaderEx
import org.jetbrains.io.writeIntAsAscii
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.rpc.LOG
import org.jetbrains.rpc.CommandSenderBase
import org.jetbrains.rpc.MessageManagerBase
import org.jetbrains.rpc.MessageProcessor
import org.jetbrains.rpc.RequestCallback
import org.jetbrains.rpc.RequestPromise
import org.jetbrains.rpc.reject

class FirefoxCommandProcessor(private val writer: (ByteBuf) -> Boolean) : CommandSenderBase<Any>(), MessageProcessor {
  private val messageManager = FirefoxMessageManager()
  companion object {
    // Frames a packet as its byte length in ASCII decimal, a colon, then the content: a 17-byte
    // JSON body goes out as "17:" followed by the body. The prefix is written without flushing,
    // and the content write flushes both.
    fun write(contentBuffer: ByteBuf, channel: Channel): ChannelFuture {
      val lengthBuffer = channel.alloc().ioBuffer(8)
      writeIntAsAscii(contentBuffer.readableBytes(), lengthBuffer)
      lengthBuffer.writeByte(':'.code)
      channel.write(lengthBuffer)
      return channel.writeAndFlush(contentBuffer)
    }

    private val READER = FirefoxProtocolReaderImpl()
  }

  /**
   * Per-thread state; a thread that has no entry is treated as neither paused nor running by the
   * send path.
   */
  val threadToState = ConcurrentHashMap<String, ThreadState>()

  /**
   * Maps a request's actor to its thread; FirefoxMessageManager.send needs an entry here for every
   * request that requires a pause.
   */
  val actorToThread = HashMap<String, String>()
  /**
   * Threads that were interrupted by this class and must be resumed once no queued request needs
   * them paused.
   */
  val threadsToResume = HashSet<String>()
  /**
   * While true, releaseThreadIfPossible resumes nothing.
   */
  var forcedPause = false

  private val dispatcher = EventDispatcher.create(IFirefoxListener::class.java)

  var isBreakOnException = false
    private set

  fun addInitialMessageHandler(): Promise<*> {
    val promise = RequestPromise<Any, Any>("initial")
    // The server's greeting comes from the "root" actor without any request, so a pending INITIAL
    // item is registered for it in advance; the first message from "root" resolves this promise.
    messageManager.actorToCurrentItem.put("root", RequestItem(null, FirefoxRequest.Method.INITIAL, promise))
    return promise
  }

  fun addListener(listener: FirefoxListener) {
    dispatcher.addListener(listener)
  }

  interface IFirefoxListener : EventListener {
    fun tabDetached(actor: String)

    fun paused(event: ThreadInterrupted)

    fun frameUpdated(actor: String, destroyAll: Boolean)

    fun scriptAdded(script: Source)
  }

  override fun cancelWaitingRequests() {
    messageManager.cancelWaitingRequests()
  }

  override fun closed() {
    messageManager.closed()
  }

  /**
   * A thread with a known state must already be paused, so the runnable runs at once; otherwise
   * the thread is attached first, and the runnable runs only if the attach succeeds, with its
   * exceptions logged.
   */
  fun attachToThreadAndExecute(thread: String, runnable: () -> Unit) {
    threadToState.get(thread)?.let {
      LOG.assertTrue(it == ThreadState.PAUSED)
      runnable()
      return
    }

    send(FirefoxRequest.attachToThread(thread)).onSuccess {
      try {
        runnable()
      }
      catch (e: Exception) {
        LOG.error(e)
      }
    }
  }

  override fun <RESULT : Any?> doSend(message: Request<RESULT>, callback: RequestPromise<Any, RESULT>) {
    messageManager.send(message as FirefoxRequest<*>, callback)
  }

  fun <RESULT : Any?> doSendFromPaused(message: FirefoxRequest<*>, threadActor: String, callback: RequestPromise<Any, RESULT>) {
    LOG.assertTrue(message.requiresPause())
    // The mapping must be stored before sending, because send looks up the thread with a non-null
    // assertion.
    actorToThread.put(message.actor, threadActor)
    messageManager.send(message, callback)
  }

  /**
   * "from" may come after other properties. The first unrecognized property that comes before
   * "from" is saved as a sub-reader so it can still be parsed later. For example, in
   * {"frames":[...],"from":"t1"} the frames value is handled once "from" is read. An unrecognized
   * property after "from" is parsed directly from the main reader. If "from" never appears, the
   * final call fails on the null assertion.
   */
  fun processIncomingJson(reader: JsonReaderEx) {
    reader.beginObject()

    var from: String? = null
    var type: String? = null
    var firstPropertyName: String? = null
    var firstPropertyValue: JsonReaderEx? = null
    var error: String? = null
    var message: String? = null

    while (reader.hasNext()) {
      val name = reader.nextName()
      if (name == "error") {
        error = reader.nextString()
      }
      else if (name == "from") {
        from = reader.nextString()
        if (firstPropertyValue != null) {
          handleResponseOrEvent(firstPropertyValue, firstPropertyName, from, error, message, type)
          return
        }
      }
      else if (name == "message") {
        message = reader.nextString()
      }
      else if (name == "type") {
        type = reader.nextString()
      }
      else if (from != null) {
        handleResponseOrEvent(reader, name, from, error, message, type)
        return
      }
      else {
        if (firstPropertyValue == null) {
          firstPropertyName = name
          firstPropertyValue = reader.subReader()
        }
        reader.skipValue()
      }
    }
    handleResponseOrEvent(reader, null, from!!, error, message, type)
  }

  /**
   * Takes the actor's current request item and decides whether the message is its reply or an
   * unrelated event. If it is a reply, the next queued request for that actor is promoted and
   * written in the finally block, even when the reply was an error.
   */
  private fun handleResponseOrEvent(reader: JsonReaderEx, firstPropertyName: String?, from: String, error: String?, message: String?, type: String?) {
    var name = firstPropertyName
    if ("newGlobal" == type) {
      return
    }

    var nextRequest: FirefoxRequest<*>? = null
    var item: RequestItem? = null
    synchronized(messageManager.actorToCurrentItem) {
      item = messageManager.actorToCurrentItem.remove(from)
      if (item == null) {
        return@synchronized
      }

      // some event (newSource, for example) can be received while we waiting thread attach response (or any other)
      if (type != null && type != item.method.uglyProtocolResponseType) {
        messageManager.actorToCurrentItem.put(from, item)
        item = null
        return@synchronized
      }
      // The promoted item keeps a null message to show it has been sent, which
      // hasPendingRequestRequiringPause relies on.
      item.next?.let {
        nextRequest = it.message
        assert(nextRequest != null)
        it.message = null
        messageManager.actorToCurrentItem.put(from, it)
      }
    }

    if (item == null) {
      handleEvent(reader, name, from, type!!)
      return
    }

    try {
      if (error != null) {
        // notReleasable from releaseMany is treated as success; other errors are rejected with the
        // message appended, such as "noSuchActor, missing".
        if (item.method == FirefoxRequest.Method.RELEASE_MANY && "notReleasable" == error) {
          item.callback.onSuccess(null, null)
        }
        else {
          item.callback.onError(error + (if (message == null) "" else ", " + message))
        }
        return
      }

      var result: Any? = null
      val method = item.method
      when (method) {
        FirefoxRequest.Method.DELETE, FirefoxRequest.Method.CLIENT_EVALUATE, FirefoxRequest.Method.THREAD_GRIP, FirefoxRequest.Method.THREAD_GRIPS, FirefoxRequest.Method.RELEASE_MANY, FirefoxRequest.Method.INITIAL, FirefoxRequest.Method.DETACH -> {
        }
        FirefoxRequest.Method.ATTACH_TO_THREAD, FirefoxRequest.Method.ATTACH_TO_TAB, FirefoxRequest.Method.INTERRUPT -> {
          if ("exited" == type) {
            item.callback.onError("EXITED")
            return
          }
          if (type == "paused") {
            threadToState.put(from, ThreadState.PAUSED)
          }
          // For these methods, a "paused" reply marks the thread as paused before the result is
          // read, so later pause-requiring requests do not interrupt it again.
          result = if (method == FirefoxRequest.Method.ATTACH_TO_TAB) READER.readAttachToTabResult(reader, name) else READER.readThreadInterrupted(reader, name)
        }
        FirefoxRequest.Method.RESUME -> threadToState.put(from, ThreadState.RUNNING)
        FirefoxRequest.Method.SET_BREAKPOINT -> result = READER.readSetBreakpointResult(reader, name)
        FirefoxRequest.Method.SOURCES -> result = READER.readSourcesResult(reader, name)
        FirefoxRequest.Method.SOURCE -> result = READER.readSourceResult(reader, name)
        FirefoxRequest.Method.FRAMES -> result = READER.readFramesResult(reader, name)
        FirefoxRequest.Method.PROTOTYPE_AND_PROPERTIES -> result = READER.readPrototypeAndPropertiesResult(reader, name)
        FirefoxRequest.Method.PROPERTY -> result = if (reader.hasNext()) READER.readPropertyResult(reader, name) else null
        FirefoxRequest.Method.PROTOTYPE -> result = if (reader.hasNext()) READER.readPrototypeResult(reader, name) else null
        // Skips properties until "bindings" and reads only that value; any other properties in the
        // reply are ignored.
        FirefoxRequest.Method.BINDINGS -> {
          if (name == null) {
            name = reader.nextName()
          }

          do {
            if ("bindings" == name) {
              result = READER.readBindings(reader, null)
              break
            }
            reader.skipValue()
            name = reader.nextName()
          }
          while (reader.hasNext())
        }
        FirefoxRequest.Method.LIST_TABS -> result = READER.readListTabsResult(reader, name)
        else -> {
          val rejectError = "Unknown response " + item.method.protocolName + ", actor " + from
          LOG.error(rejectError)
          item.callback.onError(rejectError)
          return
        }
      }
      item.callback.onSuccess(result, null)
    }
    finally {
      // Either writes the next queued request for this actor or, when none is queued, tries to
      // resume the thread.
      when {
        nextRequest != null -> writer(requestToByteBuf(nextRequest))
        else -> releaseThreadIfPossible(from)
      }
    }
  }

  private fun requestToByteBuf(message: Request<*>, isDebugEnabled: Boolean = LOG.isDebugEnabled): ByteBuf {
    val content = message.buffer
    if (isDebugEnabled) {
      LOG.debug("OUT: " + content.toString(Charsets.UTF_8))
    }
    return content
  }

  /**
   * Resumes only a thread listed in threadsToResume whose queues hold no unsent request that needs
   * a pause. The resume request is sent, the state becomes RUNNING, and the thread is removed from
   * the set, all under the threadToState lock.
   */
  private fun releaseThreadIfPossible(sourceActor: String) {
    if (forcedPause) {
      return
    }

    val actorThread = actorToThread[sourceActor]
    synchronized(threadToState) {
      if (actorThread != null && threadsToResume.contains(actorThread) && !hasPendingRequestRequiringPause(actorThread)) {
        // already paused
        LOG.assertTrue(threadToState[actorThread] == ThreadState.PAUSED)
        send(FirefoxRequest.resumeThread(actorThread, isBreakOnException))
        threadToState.put(actorThread, ThreadState.RUNNING)
        threadsToResume.remove(actorThread)
      }
    }
  }

  /**
   * The thread id is used here as the actor key, so the resume happens only when actorToThread has
   * an entry under that id.
   */
  fun forcedReleaseThread(thread: String) {
    forcedPause = false
    threadsToResume.add(thread)
    releaseThreadIfPossible(thread)
  }

  /**
   * Walks every actor's chain, but current items carry a null message, so only requests still
   * waiting to be written are counted.
   */
  private fun hasPendingRequestRequiringPause(thread: String): Boolean {
    synchronized(messageManager.actorToCurrentItem) {
      for ((key, value) in messageManager.actorToCurrentItem.entries) {
        var item: RequestItem? = value
        do {
          val message = item!!.message
          if (message != null && message.requiresPause() && actorToThread[key] == thread) {
            return true
          }
          item = item.next
        }
        while (item != null)
      }
    }
    return false
  }

  /**
   * Handles a message that is not a reply. A "paused" event sets the thread to PAUSED before
   * listeners are notified, and tab navigation events are ignored.
   */
  private fun handleEvent(reader: JsonReaderEx, firstPropertyName: String?, from: String, type: String) {
    val multicaster = dispatcher.multicaster
    when (type) {
      "tabDetached" -> multicaster.tabDetached(from)
      "paused" -> {
        threadToState.put(from, ThreadState.PAUSED)
        multicaster.paused(READER.readThreadInterrupted(reader, firstPropertyName))
      }
      "newSource" -> {
        var name = firstPropertyName
        if (name == null) {
          name = reader.nextName()
        }
        do {
          if (name == "source") {
            multicaster.scriptAdded(READER.readSource(reader, null))
            break
          }
          reader.skipValue()
          name = reader.nextNameOrNull()
        }
        while (name != null)
      }
      "frameUpdate" -> {
        var name: String? = firstPropertyName ?: if (reader.hasNext()) reader.nextName() else null
        var destroyAll = false
        if (name != null) {
          do {
            if (name == "destroyAll") {
              destroyAll = reader.nextBoolean()
              break
            }
            reader.skipValue()
            name = reader.nextNameOrNull()
          }
          while (name != null)
        }
        multicaster.frameUpdated(from, destroyAll)
      }
      "tabNavigated", "tabListChanged" -> return
      else -> LOG.warn("Unhandled event $from:$type")
    }
  }

  /**
   * Rejects every pending request, drops all queues, and marks every known thread as RUNNING.
   */
  fun clear() {
    messageManager.clear()
    for (key in threadToState.keys) {
      threadToState.put(key, ThreadState.RUNNING)
    }
  }

  /**
   * A non-null message means the request is queued but not yet written. Null means it has been
   * sent or cancelled. next links further requests to the same actor in FIFO order.
   */
  private class RequestItem(var message: FirefoxRequest<*>?, val method: FirefoxRequest.Method, val callback: RequestCallback<Any>) {
    var next: RequestItem? = null
  }

  private inner class FirefoxMessageManager : MessageManagerBase() {
    val actorToCurrentItem = HashMap<String, RequestItem>()

    /**
     * A request that needs a pause on a running thread first sends an interrupt and re-enters this
     * method once the interrupt succeeds. The thread is marked PAUSED and scheduled for resume
     * right away, so concurrent requests do not send a second interrupt. If the interrupt fails,
     * the state goes back to RUNNING and the caller is rejected.
     */
    fun send(message: FirefoxRequest<*>, callback: RequestCallback<Any>) {
      if (rejectIfClosed(callback)) {
        return
      }

      val actor = message.actor
      if (message.requiresPause()) {
        val thread = actorToThread[actor]!!
        synchronized(threadToState) {
          val state = threadToState.get(thread)
          if (state != ThreadState.RUNNING) {
            // thread must be paused
            LOG.assertTrue(state == ThreadState.PAUSED, state)
          }
          else {
            this@FirefoxCommandProcessor.send(FirefoxRequest.interrupt(thread))
              .onSuccess { send(message, callback) }
              .onError {
                e ->
                threadToState.put(thread, ThreadState.RUNNING)
                callback.onError(e)
              }
            threadToState.put(thread, ThreadState.PAUSED)
            threadsToResume.add(thread)
            return
          }
        }
      }

      message.finalize(-1)
      // Keeps one request in flight per actor: if one is outstanding, this request is appended to
      // the tail of its chain and written later; otherwise it becomes the current item and is
      // written now.
      synchronized(actorToCurrentItem) {
        val item = actorToCurrentItem.get(actor)
        if (item != null) {
          var next: RequestItem? = item
          do {
            if (next!!.next == null) {
              next.next = RequestItem(message, message.method, callback)
              break
            }
            next = next.next
          }
          while (true)
          return
        }

        actorToCurrentItem.put(actor, RequestItem(null, message.method, callback))
      }

      writer(requestToByteBuf(message))
    }

    fun clear() {
      synchronized(actorToCurrentItem) {
        cancelWaitingRequests()
        actorToCurrentItem.clear()
      }
    }

    /**
     * Every item, including the one in flight, is rejected, and its message is cleared so the
     * finally block never writes it.
     */
    fun cancelWaitingRequests() {
      synchronized(actorToCurrentItem) {
        for (listItem in actorToCurrentItem.values) {
          var item: RequestItem? = listItem
          do {
            item!!.message = null
            reject(item.callback)
            item = item.next
          }
          while (item != null)
        }
      }
    }
  }

  enum class ThreadState {
    PAUSED,
    RUNNING
  }
}
