// Stand-in for the IntelliJ Platform's org.jetbrains.jsonProtocol.Request: a request written as JSON into a buffer.
package org.jetbrains.jsonProtocol

import io.netty.buffer.ByteBuf

interface Request<RESULT> {
  val methodName: String

  val buffer: ByteBuf

  fun finalize(id: Int)
}
