/*
 * Gives each IFirefoxListener callback an empty body, so a subclass overrides only the events it
 * handles.
 */
package com.jetbrains.firefox

import com.jetbrains.firefox.rdp.Source
import com.jetbrains.firefox.rdp.ThreadInterrupted

abstract class FirefoxListener : FirefoxCommandProcessor.IFirefoxListener {
  override fun tabDetached(actor: String) {
  }

  override fun paused(event: ThreadInterrupted) {
  }

  override fun frameUpdated(actor: String, destroyAll: Boolean) {
  }

  override fun scriptAdded(script: Source) {
  }
}
