// Stand-in for the IntelliJ Platform's org.jetbrains.rpc: logger, request callbacks and promises, sender bases.
package org.jetbrains.rpc

import java.util.concurrent.CompletableFuture
import java.util.logging.Level
import java.util.logging.Logger
import org.jetbrains.concurrency.Promise
import org.jetbrains.jsonProtocol.Request

object LOG {
  private val logger = Logger.getLogger("org.jetbrains.rpc")

  val isDebugEnabled: Boolean
    get() = logger.isLoggable(Level.FINE)

  fun assertTrue(value: Boolean, details: Any? = null) {
    if (!value) {
      logger.severe("Assertion failed: $details")
    }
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

// Settles once; a handler added after that runs at once.
class RequestPromise<SUCCESS_RESPONSE, RESULT>(val methodName: String?) : RequestCallback<SUCCESS_RESPONSE>, Promise<RESULT> {
  private val future = CompletableFuture<RESULT>()

  // The response is cast straight to the result and resultReader is ignored, unlike the platform
  // class, which reads the result through resultReader using the method name when a reader is
  // given.
  @Suppress("UNCHECKED_CAST")
  override fun onSuccess(response: SUCCESS_RESPONSE?, resultReader: Any?) {
    future.complete(response as RESULT)
  }

  override fun onError(error: Throwable) {
    future.completeExceptionally(error)
  }

  override fun onSuccess(handler: (RESULT) -> Unit) = apply { future.thenAccept(handler) }

  override fun onError(handler: (Throwable) -> Unit) = apply { future.exceptionally { handler(it); null } }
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
