// Stand-in for the IntelliJ Platform's org.jetbrains.concurrency.Promise: a result that handlers wait for.
package org.jetbrains.concurrency

interface Promise<T> {
  fun onSuccess(handler: (T) -> Unit): Promise<T>

  fun onError(handler: (Throwable) -> Unit): Promise<T>
}
