// A debugger's first steps. Arguments: host port url line (defaults: localhost 6000, the first source, line 1).
import com.jetbrains.firefox.FirefoxCommandProcessor
import com.jetbrains.firefox.FirefoxListener
import com.jetbrains.firefox.FirefoxRequest
import com.jetbrains.firefox.FirefoxRequest.Method.*
import com.jetbrains.firefox.rdp.*
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.ByteBuf
import io.netty.channel.*
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.ByteToMessageDecoder
import java.util.concurrent.CompletableFuture
import org.jetbrains.concurrency.Promise
import org.jetbrains.io.JsonReaderEx
import org.jetbrains.rpc.RequestPromise

/**
 * Blocks until the promise settles. Success completes the future with the value, and an error
 * completes it exceptionally, so get then throws an ExecutionException with that error as its
 * cause.
 */
fun <T> Promise<T>.await(): T = CompletableFuture<T>().also { future -> onSuccess { future.complete(it) }.onError { future.completeExceptionally(it) } }.get()

fun main(args: Array<String>) {
  // lateinit because the write lambda needs the channel, which exists only after connect. The
  // lambda runs only on a send, and every send comes after connect.
  lateinit var channel: Channel
  val processor = FirefoxCommandProcessor { FirefoxCommandProcessor.write(it, channel); true }
  processor.addListener(object : FirefoxListener() {
    override fun paused(event: ThreadInterrupted) = println("paused: ${event.why}")

    override fun scriptAdded(script: Source) = println("newSource: ${script.url}")
  })
  val greeting = processor.addInitialMessageHandler()

  // Each packet is "length:json".
  val decoder = object : ByteToMessageDecoder() {
    // Consumes nothing until both the prefix and the whole body are buffered, and
    // ByteToMessageDecoder calls again as bytes arrive or after a packet is consumed. Example:
    // "7:{"a":1}" has its colon at 1 and 9 - 1 - 1 = 7 bytes after it, enough for length 7, but
    // "7:{"a"" has only 4 and waits.
    override fun decode(context: ChannelHandlerContext, input: ByteBuf, out: MutableList<Any>) {
      val colon = input.indexOf(input.readerIndex(), input.writerIndex(), ':'.code.toByte())
      if (colon < 0) return
      // The prefix counts bytes, and readCharSequence takes that many bytes, so multi-byte UTF-8
      // text is framed right. A non-digit before the colon makes toInt throw.
      val length = input.toString(input.readerIndex(), colon - input.readerIndex(), Charsets.US_ASCII).toInt()
      if (input.writerIndex() - colon - 1 < length) return
      input.readerIndex(colon + 1)
      processor.processIncomingJson(JsonReaderEx(input.readCharSequence(length, Charsets.UTF_8)))
    }

    override fun channelInactive(context: ChannelHandlerContext) {
      // As the test shows, once closed the processor rejects later sends with "Request cancelled"
      // instead of writing them.
      processor.closed()
      super.channelInactive(context)
    }
  }
  val group = MultiThreadIoEventLoopGroup(NioIoHandler.newFactory())
  channel = Bootstrap().group(group).channel(NioSocketChannel::class.java).handler(decoder)
    .connect(args.getOrElse(0) { "localhost" }, args.getOrElse(1) { "6000" }.toInt()).sync().channel()

  greeting.await()
  println("greeting from root")
  val tabs = processor.send(FirefoxRequest<ListTabsResult>("root", LIST_TABS)).await()
  val tab = tabs.tabs[tabs.selected]
  println("tab: ${tab.title} ${tab.url}")
  val thread = processor.send(FirefoxRequest<AttachToTabResult>(tab.actor, ATTACH_TO_TAB)).await().threadActor
  println("thread: $thread")
  val sources = CompletableFuture<List<Source>>()
  // The block runs once the thread reports it is paused, so the sources request goes out while
  // paused. The CompletableFuture carries the list back to this thread.
  processor.attachToThreadAndExecute(thread) {
    processor.send(FirefoxRequest<SourcesResult>(thread, SOURCES)).onSuccess { sources.complete(it.sources) }
  }
  val first = sources.get().onEach { println("source: ${it.actor} ${it.url}") }[0]
  println("text of ${first.url}:\n" + processor.send(FirefoxRequest<SourceResult>(first.actor, SOURCE)).await().source)
  processor.send(FirefoxRequest.resumeThread(thread, false)).await()
  println("resumed")

  // The processor interrupts the running thread, sends the request, then resumes the thread.
  val location = mapOf("url" to args.getOrElse(2) { first.url }, "line" to args.getOrElse(3) { "1" }.toInt())
  // Built here because doSendFromPaused takes the callback, whereas send creates and returns one.
  val breakpoint = RequestPromise<Any, SetBreakpointResult>("setBreakpoint")
  processor.doSendFromPaused(FirefoxRequest<SetBreakpointResult>(thread, SET_BREAKPOINT, "location" to location), thread, breakpoint)
  try {
    val result = breakpoint.await()
    println("breakpoint: ${result.actor} at line ${result.actualLocation?.line}")
  }
  catch (e: Exception) {
    println("error: ${e.cause?.message}")
  }
  // Shutting the group down after the close ends its event-loop threads, which are not daemons, so
  // the program can exit.
  channel.close().sync()
  group.shutdownGracefully()
}
