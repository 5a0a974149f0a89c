/*
 * Routes CEF message-router queries that arrive as model objects to registered handlers,
 * suspending until the chosen handler's callback completes and turning the outcome into a response
 * or a failure. Handlers are tried in list order, and the first whose onQuery returns true owns
 * the query. Its callback is recorded in pendingQueries for the duration of the wait, so
 * removeHandler and cancelPending can cancel it from another thread. Debug log text is built from
 * an encoded string table that the companion decodes lazily and caches by index.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefMessageRouterHandler
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Used only by log, which checks the debug level before building any text.
 */
private val LOG = Logger.getInstance(BackendCefMessageRouter::class.java)

class BackendCefMessageRouter(config: CefMessageRouter.CefMessageRouterConfig?) : CefMessageRouter(config) {
    // Copy-on-write lets handleQuery iterate a snapshot while handlers are added or removed from
    // other threads, without a ConcurrentModificationException.
    private val handlers = CopyOnWriteArrayList<CefMessageRouterHandler>()
    // One handler can hold several in-flight callbacks; every access is wrapped in
    // synchronized(pendingQueries).
    private val pendingQueries = MultiMap<CefMessageRouterHandler, CompletableCefQueryCallback>()

    // Pending callbacks are left untouched here.
    override fun dispose() {
        // No-op
    }

    override fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean {
        // With first = true the handler goes to index 0 and is consulted before earlier ones: add
        // A, then B with first = true, gives [B, A]. Duplicates are accepted, and the result is
        // always true.
        if (first) handlers.add(0, handler) else handlers.add(handler)
        return true
    }

    override fun removeHandler(handler: CefMessageRouterHandler): Boolean {
        // The list's remove drops only the first occurrence, so a handler added twice stays
        // registered once.
        val wasRemoved = handlers.remove(handler)
        if (wasRemoved) {
            synchronized(pendingQueries) {
                // Cancels every callback still waiting for this handler; the map entries are
                // removed later by the finally block in handleQuery.
                val canceled = pendingQueries[handler]
                for (callback in canceled) {
                    callback.cancel(
                        decodeString(
                            1949535180 + 16476,
                            -1949535180 - 8006,
                            36625135677708L.toInt()
                        )
                    )
                }
            }
        }
        return wasRemoved
    }

    // A null browser or null handler acts as a wildcard, so passing both as null cancels every
    // pending callback; matching uses equality on callback.browser.
    override fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?) {
        synchronized(pendingQueries) {
            for ((key, value) in pendingQueries.entrySet()) {
                if (handler == null || handler == key) {
                    for (callback in value) {
                        if (browser == null || browser == callback.browser) {
                            callback.cancel(
                                decodeString(
                                    1314107820 - 3940,
                                    1314107820 + 779,
                                    70073705553769L.toInt()
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    // Suspends until a handler answers; returns RdCefQueryFailure with code -1 when the handler's
    // callback is cancelled or no handler accepts.
    suspend fun handleQuery(browser: CefBrowser, query: RdCefQuery): RdCefQueryResponse? {
        log(browser, query) {
            decodeString(1192474860 + 50377, -1192474860 - 26313, 112787033686169L.toInt()) + query.persistent +
                decodeString(1192474860 + 50374, -1192474860 - 42306, 112787033686169L.toInt()) + query.request
        }
        // Converted once and passed to every handler that is tried.
        val frame: CefFrame = fromModel(query.frame)
        for (handler in handlers) {
            // A fresh callback per attempt, bound to the browser so cancelPending can filter by
            // it.
            val callback = CompletableCefQueryCallback(browser)
            if (handler.onQuery(browser, frame, query.queryId, query.request, query.persistent, callback)) {
                log(browser, query) { decodeString(-1595252970 + 19305, -1595252970 + 21358, 107033284761429L.toInt()) + handler }
                // Registered only after the handler accepted, so declined attempts never appear in
                // pendingQueries.
                synchronized(pendingQueries) {
                    pendingQueries.putValue(handler, callback)
                }
                val response = try {
                    // Suspends this coroutine until the handler completes or cancels the callback.
                    callback.await()
                } catch (e: CancellationException) {
                    // Coroutine cancellation: the handler is told the query is gone, then the
                    // exception is rethrown so cancellation keeps propagating to the caller.
                    handler.onQueryCanceled(browser, frame, query.queryId)
                    log(browser, query) { decodeString(379709790 - 56696, -379709790 + 52604, 97779605141199L.toInt()) }
                    throw e
                } catch (e: OurCancellationException) {
                    // A cancel from removeHandler or cancelPending ends in a failure carrying the
                    // cancel message instead of an exception.
                    handler.onQueryCanceled(browser, frame, query.queryId)
                    log(browser, query) { decodeString(-478012290 - 32152, 478012290 + 37909, 112819722904526L.toInt()) + e.message }
                    return RdCefQueryFailure(-1, e.message)
                } finally {
                    synchronized(pendingQueries) {
                        // Runs on every exit path, so finished or cancelled callbacks never stay
                        // in the map.
                        pendingQueries.remove(handler, callback)
                    }
                }
                log(browser, query) { decodeString(-344714100 - 25157, -344714100 - 36384, 4208723218288L.toInt()) + response }
                // Only the first accepting handler is used; later handlers are not asked.
                return response
            }
        }
        log(browser, query) { decodeString(2049934800 + 64150, 2050065870 - 62648, 19668705279312L.toInt()) }
        // Reached when the list is empty or every handler declined.
        return RdCefQueryFailure(-1, null)
    }

    private fun log(browser: CefBrowser, query: RdCefQuery, messageProvider: () -> String) {
        // Returning early also skips messageProvider, so no strings are decoded or concatenated
        // while debug logging is off.
        if (!LOG.isDebugEnabled) {
            return
        }
        val identifier = browser.identifier
        val queryId = query.queryId
        val message = messageProvider()
        // Each line is prefixed with the browser identifier and the query id, so interleaved
        // queries can be told apart.
        LOG.debug(
            decodeString(2020181910 - 24570, 2020181910 - 30693, 82138974739123L.toInt()) + identifier +
                decodeString(2020181910 - 24569, -2020181910 + 11436, 82138974739123L.toInt()) + queryId +
                decodeString(2020181910 - 24568, 2020181910 - 33654, 82138974739123L.toInt()) + message
        )
    }

    // String decoding in two stages: initDecodedStrings splits and unmasks the tables once, and
    // decodeString applies a per-call key stream.
    companion object {
        // Initial key offset for decoding, selected by the first character of a table entry
        private val decodeOffsets = intArrayOf(
            113, 57, 69, 40, 235, 249, 129, 205, 51, 52, 24, 60, 156, 132, 215, 224,
            96, 143, 131, 217, 104, 39, 114, 47, 80, 189, 21, 161, 6, 118, 100, 230,
            221, 34, 50, 16, 172, 64, 65, 106, 190, 59, 181, 43, 105, 238, 222, 152,
            171, 198, 236, 186, 85, 219, 84, 5, 36, 32, 151, 240, 191, 115, 98, 92,
            160, 116, 58, 19, 200, 202, 250, 218, 33, 247, 244, 30, 3, 117, 7, 232,
            82, 110, 197, 75, 137, 91, 207, 81, 48, 176, 119, 120, 46, 241, 163, 254,
            223, 213, 62, 2, 208, 15, 66, 164, 94, 177, 44, 87, 9, 195, 144, 150,
            73, 72, 153, 28, 242, 133, 246, 18, 203, 234, 109, 180, 228, 239, 68, 192,
            199, 185, 38, 229, 158, 193, 255, 86, 148, 107, 12, 0, 157, 166, 93, 173,
            56, 63, 112, 169, 135, 225, 162, 125, 90, 41, 42, 252, 154, 126, 103, 187,
            204, 14, 149, 124, 220, 253, 134, 194, 101, 108, 201, 83, 127, 4, 183, 140,
            54, 128, 78, 26, 211, 49, 165, 29, 155, 168, 178, 196, 88, 167, 184, 248,
            231, 111, 121, 147, 31, 226, 23, 174, 8, 1, 20, 22, 233, 243, 145, 159,
            27, 182, 216, 77, 123, 138, 214, 95, 141, 170, 61, 10, 76, 70, 146, 11,
            210, 251, 209, 99, 97, 25, 79, 139, 35, 130, 122, 212, 53, 102, 188, 89,
            55, 179, 237, 227, 136, 206, 37, 71, 17, 45, 245, 74, 142, 13, 175, 67
        )
        /**
         * Holds entries after the first stage only; both arrays have 18 slots, so any index past
         * 17 throws.
         */
        private val decodedStrings = initDecodedStrings()
        private val decodedStringCache = arrayOfNulls<String>(18)

        /**
         * Walks two inputs chunk by chunk, XOR-ing each char with mask xor a salt chosen by its
         * position modulo 7.
         */
        private fun initDecodedStrings(): Array<String?> {
            val decodedStrings = arrayOfNulls<String>(18)
            var i = 0
            var input = "\u0012m\u0019h\u000f#9"
            var inputLen = input.length
            // The first input is 7 chars long and its first chunk is 7, so position moves 0 to 7,
            // fails position < inputLen, and that input yields exactly one entry.
            var chunkLen = 7
            var position = -1
            var mask = 29
            var secondInput = false
            while (true) {
                // Skips the length char that precedes every chunk after the first; position starts
                // at -1 so the first chunk begins at 0.
                position++
                val charArray = input.substring(position, position + chunkLen).toCharArray()
                for (index in charArray.indices) {
                    val salt = when (index % 7) {
                        0 -> 15
                        1 -> 112
                        2 -> 4
                        3 -> 117
                        4 -> 18
                        5 -> 62
                        else -> 36
                    }
                    charArray[index] = (charArray[index].code xor (mask xor salt)).toChar()
                }
                decodedStrings[i++] = String(charArray).intern()
                position += chunkLen
                if (position < inputLen) {
                    // Each following chunk is prefixed by its length
                    chunkLen = input[position].code
                    continue
                }
                // Stops once the second input is used up; its entries fill the slots after the
                // first input's.
                if (secondInput) {
                    break
                }
                // Switch to the second table, which uses its own mask and first chunk length
                secondInput = true
                input = "\u007f\u0000t\u0005bNT\u007f\u0000t\u0005bNT\u007f\u0000t\u0001\u007f\u0017\u00a8\u00ee5\u009d\u00eb\u0018n\u009c\u0088\u0085\u0087\u00b5U\u00eb\u00f6\u009a*\u0017\u00f8\u00aa\u00b1\u0004`\u0001\u007f\u0001\u007f\u0013:\u00d4\u00c26\u00044\u00b9uWX\u0091\u00a2\u00bdb\u00c7\u00a5\u00c65\u00b1\u0001\u007f\u00086,8\u00cb\u001ak42\u0008r[\u000d?w\u00a0F\u00be\u00027\u001d\u001c\u00a2\u00ef\u00d1Qf\u00d8\u00f0\u00ec\u00cb\u00aa\u001a\u0006\u008c\u0004\u00c2\u00c2\u001a\u001c\u00a3\u00d79\u0022\u009d\u00a7\u0022\u00a53v\u000be\u00ac\u00ec\u00d1<h\u00a5\u0013\u0083\u00de\u00af\u0011)\u00f7\u000b\u00d3\u00e5}eD(-EBo\u009f\u00d6\u00ea\u00a8\u001dAE\u00ad\u0004\u00e9r\u0010\u00bd\u00e9\u0002\u00fe\u00cf\u0094e\u00a1\u00cf%\u00a1F\u00e5\u0080=@BH\u00c7\u00c6d\u00fd\u001cD\u00cb~\u008a\u009d7B\u000f\u0087\u001b\u00dbI\u00f6\u0094\u00ec\u009d\u00ef*]4\u00f6\u0088\u0005\u00b0\u000cJi'\u000aO\u00f0h\u00cf\u0099\u00fc\u0087q\u0089}\u0019=]\u009bD\u00damj\u00d4J\u0092\u00a5\u00f6\u0011S}BF\u0001\u00bb\u008b\u00d7\u0096J\u00e0\u00fc"
                inputLen = input.length
                // The second input's first chunk has no length prefix, so its length is set here,
                // and later chunk lengths are read from the input.
                chunkLen = 17
                position = -1
                mask = 112
            }
            return decodedStrings
        }

        // Decodes the table entry selected by the given keys and caches the result
        private fun decodeString(id: Int, key: Int, seed: Int): String {
            // Masked to 16 bits; the result must land in 0..17 for both arrays.
            val index = (id xor seed xor 0x7d27) and 0xffff
            if (decodedStringCache[index] == null) {
                val chars = decodedStrings[index]!!.toCharArray()
                // The low byte of the entry's first char picks the starting offset from the
                // 256-entry table.
                val offset = decodeOffsets[chars[0].code and 0xff]
                val mixed = key xor seed
                // Adding 256 wraps a negative difference back into 0..255, so the key stays one
                // byte.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The odd-position key comes from bits 8 to 15 of key xor seed, reduced by the
                // same offset.
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (j in chars.indices) {
                    // Even and odd positions use separate running keys, so each char depends on
                    // the previous decoded char of the same parity.
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // The key is rotated right by 3 within 8 bits, then mixed with the decoded
                        // char: a key of 1 becomes 32 before the XOR.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Later calls with the same index return the cached string without decoding again.
                decodedStringCache[index] = String(chars).intern()
            }
            return decodedStringCache[index]!!
        }
    }
}
