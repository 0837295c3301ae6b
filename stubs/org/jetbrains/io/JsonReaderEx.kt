// Stand-in for the IntelliJ Platform's org.jetbrains.io JSON reader and ASCII writer; the reader walks Gson's tree.
package org.jetbrains.io

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.stream.JsonToken
import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufUtil

fun writeIntAsAscii(value: Int, buffer: ByteBuf) {
  ByteBufUtil.writeAscii(buffer, value.toString())
}

class JsonReaderEx private constructor(private val stack: ArrayDeque<Cursor>) {
  /**
   * Parses all the text into a tree at once, so bad JSON throws here, unlike IntelliJ's streaming
   * reader.
   */
  constructor(text: CharSequence) : this(ArrayDeque(listOf(Cursor(null, listOf(JsonParser.parseString(text.toString()))))))

  // An object or array being read: names is null for an array; named is set once the name at index is read.
  private class Cursor(val names: List<String>?, val values: List<JsonElement>, var index: Int = 0, var named: Boolean = false)

  private val top: Cursor
    get() = stack.last()

  fun hasNext() = top.index < top.values.size

  fun peek(): JsonToken = with(top) {
    if (index == values.size) return if (names == null) JsonToken.END_ARRAY else JsonToken.END_OBJECT
    if (names != null && !named) return JsonToken.NAME
    val value = values[index]
    when {
      value.isJsonObject -> JsonToken.BEGIN_OBJECT
      value.isJsonArray -> JsonToken.BEGIN_ARRAY
      value.isJsonNull -> JsonToken.NULL
      value.asJsonPrimitive.isBoolean -> JsonToken.BOOLEAN
      value.asJsonPrimitive.isNumber -> JsonToken.NUMBER
      else -> JsonToken.STRING
    }
  }

  fun nextName(): String {
    check(peek() == JsonToken.NAME)
    top.named = true
    return top.names!![top.index]
  }

  fun nextNameOrNull() = if (hasNext()) nextName() else null

  private fun next(): JsonElement {
    check(hasNext() && peek() != JsonToken.NAME)
    top.named = false
    return top.values[top.index++]
  }

  fun nextString(): String = next().asString

  fun nextBoolean() = next().asBoolean

  fun skipValue() {
    next()
  }

  fun beginObject() {
    val entries = next().asJsonObject.entrySet().toList()
    stack.addLast(Cursor(entries.map { it.key }, entries.map { it.value }))
  }

  fun beginArray() {
    stack.addLast(Cursor(null, next().asJsonArray.toList()))
  }

  /**
   * Pops without checking that every member was read, whereas IntelliJ's reader throws then.
   */
  fun endObject() {
    stack.removeLast()
  }

  fun endArray() {
    stack.removeLast()
  }

  // Goes on from the value about to be read, apart from this reader.
  fun subReader() = JsonReaderEx(ArrayDeque(stack.map { Cursor(it.names, it.values, it.index, it.named) }))
}
