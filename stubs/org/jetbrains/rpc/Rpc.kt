// Stand-in for the IntelliJ Platform's org.jetbrains.rpc: the logger, request callbacks and promises, and the
// base classes of a command sender and its message manager.
package org.jetbrains.rpc

import java.util.logging.Level
import java.util.logging.Logger
import org.jetbrains.concurrency.Promise
import org.jetbrains.jsonProtocol.Request

object LOG {
  private val logger = Logger.getLogger("org.jetbrains.rpc")

  val isDebugEnabled: Boolean
    get() = logger.isLoggable(Level.FINE)

  fun assertTrue(value: Boolean, details: Any? = null): Boolean {
    if (!value) {
      logger.severe("Assertion failed: $details")
    }
    return value
  }

  fun error(message: String) = logger.severe(message)

  fun error(e: Throwable) = logger.log(Level.SEVERE, e.message, e)

  fun warn(message: String) = logger.warning(message)

  fun debug(message: String) = logger.fine(message)
}

interface MessageProcessor {
  fun cancelWaitingRequests()

  fun closed()
}

interface RequestCallback<SUCCESS_RESPONSE> {
  fun onSuccess(response: SUCCESS_RESPONSE?, resultReader: Any?)

  fun onError(error: Throwable)

  fun onError(error: String) = onError(Exception(error))
}

fun reject(callback: RequestCallback<*>) = callback.onError("Request cancelled")

class RequestPromise<SUCCESS_RESPONSE, RESULT>(val methodName: String?) : RequestCallback<SUCCESS_RESPONSE>, Promise<RESULT> {
  private var result: Result<RESULT>? = null
  private val handlers = ArrayList<(Result<RESULT>) -> Unit>()

  @Suppress("UNCHECKED_CAST")
  override fun onSuccess(response: SUCCESS_RESPONSE?, resultReader: Any?) = settle(Result.success(response as RESULT))

  override fun onError(error: Throwable) = settle(Result.failure(error))

  override fun onSuccess(handler: (RESULT) -> Unit) = whenSettled { it.onSuccess(handler) }

  override fun onError(handler: (Throwable) -> Unit) = whenSettled { it.onFailure(handler) }

  // A handler added after the promise settled runs at once.
  private fun whenSettled(handler: (Result<RESULT>) -> Unit): Promise<RESULT> {
    synchronized(this) { result ?: return this.also { handlers.add(handler) } }.let(handler)
    return this
  }

  // Only the first outcome counts.
  private fun settle(value: Result<RESULT>) {
    val waiting = synchronized(this) {
      if (result != null) return
      result = value
      handlers.toList().also { handlers.clear() }
    }
    waiting.forEach { it(value) }
  }
}

abstract class CommandSenderBase<SUCCESS_RESPONSE> {
  fun <RESULT> send(message: Request<RESULT>): Promise<RESULT> {
    val callback = RequestPromise<SUCCESS_RESPONSE, RESULT>(message.methodName)
    doSend(message, callback)
    return callback
  }

  protected abstract fun <RESULT> doSend(message: Request<RESULT>, callback: RequestPromise<SUCCESS_RESPONSE, RESULT>)
}

abstract class MessageManagerBase {
  @Volatile
  private var closed = false

  fun closed() {
    closed = true
  }

  protected fun rejectIfClosed(callback: RequestCallback<*>): Boolean {
    if (closed) {
      reject(callback)
    }
    return closed
  }
}
