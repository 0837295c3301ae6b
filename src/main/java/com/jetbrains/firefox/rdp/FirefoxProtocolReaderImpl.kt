/*
 * Turns debugger replies and events into typed results: each public reader collects the rest of a
 * JSON object into a name-to-value map with readObject and readValue, then builds its result class
 * from that map. Values stay plain (maps, lists, Int or Double, Boolean, String, null), and
 * private helpers shape them into tabs, frames, locations, grips and descriptors. Casts are
 * unchecked, so a field of the wrong JSON type, or a missing required one, fails at its cast.
 */
@file:Suppress("UNCHECKED_CAST")

package com.jetbrains.firefox.rdp

import com.google.gson.stream.JsonToken
import org.jetbrains.io.JsonReaderEx

// A grip is the JSON string, number or boolean as it is, or a Grip.
class Grip(val type: String, val className: String?, val actor: String?)

class Tab(val actor: String, val title: String?, val url: String?)

class ListTabsResult(val tabs: List<Tab>, val selected: Int)

class AttachToTabResult(val threadActor: String)

class Location(val url: String?, val line: Int?, val column: Int?)

class Frame(val actor: String, val type: String?, val where: Location?, val environment: String?)

class ThreadInterrupted(val actor: String?, val why: String?, val frame: Frame?)

class SetBreakpointResult(val actor: String, val actualLocation: Location?)

class Source(val actor: String, val url: String?)

class SourcesResult(val sources: List<Source>)

class SourceResult(val source: Any?)

class FramesResult(val frames: List<Frame>)

class PropertyDescriptor(val value: Any?, val get: Any?, val set: Any?)

class PrototypeAndPropertiesResult(val prototype: Any?, val ownProperties: Map<String, PropertyDescriptor>)

class PropertyResult(val descriptor: PropertyDescriptor?)

class PrototypeResult(val prototype: Any?)

class Bindings(val arguments: List<Map<String, PropertyDescriptor>>, val variables: Map<String, PropertyDescriptor>)

/**
 * Keyed by member name in reading order, and a repeated name keeps its last value.
 */
private typealias Json = Map<String, Any?>

// Each reader reads an object to its end from the name just read, or, given null, from the object's start or next name.
class FirefoxProtocolReaderImpl {
  /**
   * selected must be a whole number that fits in Int, since readValue gives those as Int: 0 reads
   * as 0, but 0.0 reads as a Double and fails the cast.
   */
  fun readListTabsResult(reader: JsonReaderEx, name: String?) = read(reader, name) { ListTabsResult(objects(it["tabs"]).map { tab -> Tab(tab["actor"] as String, tab["title"] as String?, tab["url"] as String?) }, it["selected"] as Int) }

  fun readAttachToTabResult(reader: JsonReaderEx, name: String?) = read(reader, name) { AttachToTabResult(it["threadActor"] as String) }

  /**
   * why keeps only the type inside the why object. The frame comes from currentFrame, or from
   * frame when currentFrame is missing or null.
   */
  fun readThreadInterrupted(reader: JsonReaderEx, name: String?) = read(reader, name) { ThreadInterrupted(it["actor"] as String?, (it["why"] as Json?)?.get("type") as String?, frame(it["currentFrame"] ?: it["frame"])) }

  fun readSetBreakpointResult(reader: JsonReaderEx, name: String?) = read(reader, name) { SetBreakpointResult(it["actor"] as String, location(it["actualLocation"])) }

  fun readSourcesResult(reader: JsonReaderEx, name: String?) = read(reader, name) { SourcesResult(objects(it["sources"]).map(::source)) }

  fun readSource(reader: JsonReaderEx, name: String?) = read(reader, name, ::source)

  fun readSourceResult(reader: JsonReaderEx, name: String?) = read(reader, name) { SourceResult(grip(it["source"])) }

  fun readFramesResult(reader: JsonReaderEx, name: String?) = read(reader, name) { FramesResult(objects(it["frames"]).map { frame(it)!! }) }

  fun readPrototypeAndPropertiesResult(reader: JsonReaderEx, name: String?) = read(reader, name) { PrototypeAndPropertiesResult(grip(it["prototype"]), descriptors(it["ownProperties"])) }

  fun readPropertyResult(reader: JsonReaderEx, name: String?) = read(reader, name) { PropertyResult(descriptor(it["descriptor"])) }

  fun readPrototypeResult(reader: JsonReaderEx, name: String?) = read(reader, name) { PrototypeResult(grip(it["prototype"])) }

  fun readBindings(reader: JsonReaderEx, name: String?) = read(reader, name) { Bindings(objects(it["arguments"]).map(::descriptors), descriptors(it["variables"])) }

  private fun <T> read(reader: JsonReaderEx, name: String?, result: (Json) -> T) = result(readObject(reader, name))

  /**
   * Given firstName, the caller has already opened the object and read that name, so reading
   * starts at that name's value and closing is left to the caller. Given null, it opens the object
   * if the reader stands on one, or else goes on from the next name.
   */
  private fun readObject(reader: JsonReaderEx, firstName: String?): Json {
    // begun makes sure that only the call that opened the object closes it.
    val begun = firstName == null && reader.peek() == JsonToken.BEGIN_OBJECT
    if (begun) {
      reader.beginObject()
    }
    val json = LinkedHashMap<String, Any?>()
    var name = firstName ?: reader.nextNameOrNull()
    while (name != null) {
      json[name] = readValue(reader)
      name = reader.nextNameOrNull()
    }
    if (begun) {
      reader.endObject()
    }
    return json
  }

  private fun readValue(reader: JsonReaderEx): Any? = when (reader.peek()) {
    JsonToken.BEGIN_OBJECT -> readObject(reader, null)
    JsonToken.BEGIN_ARRAY -> {
      reader.beginArray()
      val list = ArrayList<Any?>()
      while (reader.hasNext()) {
        list.add(readValue(reader))
      }
      reader.endArray()
      list
    }
    // Text that parses as Int stays Int, else it becomes Double: 3 gives 3, 3.5 gives 3.5, and
    // 3000000000, beyond Int, gives 3.0E9.
    JsonToken.NUMBER -> reader.nextString().let { it.toIntOrNull() ?: it.toDouble() }
    JsonToken.BOOLEAN -> reader.nextBoolean()
    // A null still has to be consumed to move the reader on.
    JsonToken.NULL -> null.also { reader.skipValue() }
    else -> reader.nextString()
  }

  private fun objects(value: Any?) = (value ?: emptyList<Json>()) as List<Json>

  /**
   * A missing or null map reads as empty, and a member whose descriptor is null fails at !!.
   */
  private fun descriptors(value: Any?) = ((value ?: emptyMap<String, Json>()) as Map<String, Json>).mapValues { descriptor(it.value)!! }

  private fun descriptor(value: Any?) = (value as Json?)?.let { PropertyDescriptor(grip(it["value"]), grip(it["get"]), grip(it["set"])) }

  /**
   * Only objects become a Grip: {type:object,class:Object,actor:o2} gives one with actor o2, while
   * 1 or a string passes through as it is.
   */
  private fun grip(value: Any?) = if (value is Map<*, *>) Grip(value["type"] as String, value["class"] as String?, value["actor"] as String?) else value

  private fun location(value: Any?) = (value as Json?)?.let { Location(it["url"] as String?, it["line"] as Int?, it["column"] as Int?) }

  private fun source(json: Json) = Source(json["actor"] as String, json["url"] as String?)

  private fun frame(value: Any?) = (value as Json?)?.let { Frame(it["actor"] as String, it["type"] as String?, location(it["where"]), (it["environment"] as Json?)?.get("actor") as String?) }
}
