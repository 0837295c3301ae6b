// Stand-in for the IntelliJ Platform's EventDispatcher: one multicaster proxy that calls every added listener.
package com.intellij.util

import java.lang.reflect.Proxy
import java.util.EventListener
import java.util.concurrent.CopyOnWriteArrayList

class EventDispatcher<T : EventListener> private constructor(listenerClass: Class<T>) {
  private val listeners = CopyOnWriteArrayList<T>()

  val multicaster: T = listenerClass.cast(Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { _, method, args ->
    for (listener in listeners) {
      // A throwing listener stops this loop, whereas IntelliJ logs the error and continues.
      method.invoke(listener, *(args ?: emptyArray()))
    }
    null
  })

  fun addListener(listener: T) {
    listeners.add(listener)
  }

  companion object {
    fun <T : EventListener> create(listenerClass: Class<T>) = EventDispatcher(listenerClass)
  }
}
