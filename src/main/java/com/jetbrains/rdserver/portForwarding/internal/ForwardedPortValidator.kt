/*
 * Checks whether a forwarded port can sit alongside an existing list of forwarded ports, returning
 * a PortForwardingResult that names the first problem found, or null when the port passes.
 * validatePort picks a check by configuration kind: global and per-client direct ports share the
 * direct check, per-client reversed ports get the reverse check, and exposed ports get only the
 * range check. The direct and reverse checks test, in order, the number range, a same-numbered
 * port already on that side, and a direct/reverse pair that loops back on itself. Text for error
 * and debug messages comes from a small string table that init unpacks once and decodeString
 * decodes lazily per entry.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterBackendForwardedPorts
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterForwardedPortsByCounterpartPortNumber
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter.filterFrontendForwardedPorts

object ForwardedPortValidator {
    // Per-position masks applied while unpacking the string table
    private val chunkMasks = intArrayOf(1, 57, 67, 72, 38, 112, 53)

    // Key offsets selected by the first character of a packed string
    private val keyOffsets = intArrayOf(
        82, 99, 69, 227, 5, 96, 120, 78, 255, 75,
        253, 83, 242, 161, 17, 116, 73, 243, 1, 186,
        80, 35, 24, 146, 27, 128, 183, 43, 211, 28,
        60, 48, 39, 234, 143, 0, 170, 133, 125, 119,
        216, 193, 164, 20, 131, 149, 56, 213, 163, 237,
        220, 40, 159, 222, 124, 235, 151, 21, 61, 11,
        167, 123, 102, 194, 42, 104, 154, 247, 85, 3,
        23, 90, 66, 29, 221, 36, 251, 162, 148, 103,
        177, 111, 106, 199, 214, 2, 122, 205, 26, 147,
        112, 236, 50, 15, 33, 107, 168, 76, 53, 19,
        224, 254, 91, 129, 109, 174, 58, 152, 226, 233,
        232, 41, 113, 70, 38, 126, 189, 127, 200, 217,
        165, 7, 94, 59, 55, 18, 155, 100, 209, 51,
        54, 137, 14, 16, 139, 77, 37, 225, 118, 240,
        157, 114, 110, 201, 135, 160, 158, 252, 219, 4,
        223, 245, 136, 121, 212, 207, 250, 81, 95, 62,
        93, 45, 210, 117, 198, 25, 182, 187, 179, 8,
        52, 97, 86, 74, 153, 10, 215, 98, 34, 105,
        184, 47, 89, 169, 32, 84, 130, 218, 65, 171,
        79, 72, 142, 178, 185, 166, 228, 231, 144, 238,
        71, 49, 204, 202, 145, 181, 30, 190, 63, 229,
        115, 31, 67, 6, 68, 92, 108, 246, 196, 87,
        88, 12, 249, 141, 132, 203, 241, 230, 195, 244,
        180, 156, 191, 176, 22, 206, 44, 175, 173, 57,
        140, 101, 197, 192, 188, 239, 208, 134, 150, 248,
        46, 138, 172, 64, 13, 9
    )

    /**
     * Holds the eight packed entries that init fills; decodeString turns its arguments into an
     * index here and caches the decoded text at the same index in decodedStrings, so both arrays
     * must keep the same size.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
        val strings = arrayOfNulls<String>(8)
        // The first chunk starts writing at slot 0 with a first entry 5 characters long and key
        // 46; the returned value is the next free slot, which the second chunk continues from, so
        // the two chunks together must not produce more than 8 entries.
        val next = decodeChunk("/\u0017mf\u0008\u0001/\u001c\u0000O\u001c\u00a0OR\u001f\u0017D!\u0000w\u008em~\u00b8\u00a3Y\u001c\u0088`O0E\u0017'\u00c8}\u0018-i\u0005_\u0019\u00f5|\u008e\u00df\u00dcZ\u00a2\u00fd\u00dbq\u00adwp\u0004 \u00ebO\u00d2\u00bb\u001a\u00ed1\u008b\u0083\u008b_D\u0085\u00b74\u0084?\u009d\u00a1\u00eeRHs\u00c6b'`^\u00cf\u00b0\u00fe\u001c\u00ac1s\u000e\u0001\u00e9c\u00a0\u00f1\u0004\u00f1)Z#0L7\u001f^\u00cc\u00bb\u00e3\u00e6<\u0096i\u00bf\u0095\u001b\u000c-\u00949:R\u0024Gh+\u00856>C\u007f\u00a5u-\u00b6]R\u00aa\u00f6\u0013\u00118\u0012", 5, 46, strings, 0)
        decodeChunk("{C92\u005c\u000aO{C92\u005c\u000aO{C92\u005c\u000aO{C92\u005c\u000aO{C92\u005c\u000aO{C92\u005c\u000aO{C92\u005c\u000aO{C92\u005c\u000aO{C92\u005c\u000aO{C92", 'C'.code, 122, strings, next)
        encodedStrings = strings
        // Starts all null; an entry is filled only the first time decodeString asks for it.
        decodedStrings = arrayOfNulls(8)
    }

    private val logger = Logger.getInstance(ForwardedPortValidator::class.java)

    // Validates ports amongs each other
    fun validatePort(ports: List<ForwardedPort>, port: ForwardedPort): PortForwardingResult? {
        // toInt keeps only the low 32 bits of the literal; decodeString mixes this seed into both
        // the slot and the key, so the constants in this method only resolve to a valid entry
        // together with this seed.
        val seed = 140121463488196L.toInt()
        val portConfig = port.configuration
        // Global and per-client direct ports both go to validateDirectPort; any configuration
        // matching none of the four kinds falls through to error, which throws
        // IllegalStateException naming the configuration's class.
        val result = if (portConfig.isGlobalForwardedPort) {
            validateDirectPort(ports, port)
        } else if (portConfig.isPerClientDirectForwardedPort) {
            validateDirectPort(ports, port)
        } else if (portConfig.isPerClientReversedForwardedPort) {
            validateReversePort(ports, port)
        } else if (portConfig.isExposedPort) {
            validateExposedPort(port)
        } else {
            error("${decodeString(-1844548110 - 16301, -1844548110 + 1945, seed)}${portConfig::class.simpleName}")
        }

        // Guarding on isDebugEnabled skips building the message when debug logging is off; a null
        // result here means the port passed every check.
        if (logger.isDebugEnabled) {
            logger.debug("${decodeString(-1844548110 - 16302, -1844548110 - 17823, seed)}$result", null)
        }

        return result
    }

    // Validates target port number is in valid range
    fun validatePortInRange(portNumber: Int): PortForwardingResult? {
        // Returns a PortOutOfValidRange carrying both the rejected number and the allowed range,
        // or null when the number lies inside PortForwardingConfiguration.validPortsRange.
        if (portNumber !in PortForwardingConfiguration.validPortsRange) {
            return PortForwardingResult.PortOutOfValidRange(portNumber, PortForwardingConfiguration.validPortsRange)
        }

        return null
    }

    /**
     * Checks run in a fixed order and the first failure is returned, so a port that is both out of
     * range and already forwarded reports only PortOutOfValidRange; require throws
     * IllegalArgumentException if called with a port of another kind.
     */
    private fun validateDirectPort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
        val seed = 37849754573541L.toInt()
        // Only global and perClient DIRECT ports must be validated
        val forwardedPortConfiguration = forwardedPort.configuration
        require(forwardedPortConfiguration.isGlobalForwardedPort ||
                forwardedPortConfiguration.isPerClientDirectForwardedPort) {
            "${decodeString(-1792251180 + 57230, -1792251180 + 43014, seed)}${forwardedPortConfiguration.javaClass.simpleName}"
        }

        // Port should have valid numbers
        val portNumber = forwardedPort.targetPortNumber
        validatePortInRange(portNumber)?.let {
            return it
        }

        // Backend should not contain direct ports with same port number
        val usedPortByBackend = ports.filterBackendForwardedPorts(portNumber)
        // Any port returned by filterBackendForwardedPorts for this number blocks the new one,
        // whatever its other settings.
        if (usedPortByBackend.isNotEmpty()) {
            return PortForwardingResult.PortAlreadyForwarded(portNumber)
        }

        // Forwarding must not be cyclic
        if (isBackendCyclicForwarding(ports, portNumber)) {
            return PortForwardingResult.CyclicForwardingError(portNumber)
        }

        return null
    }

    /**
     * Mirrors validateDirectPort for the opposite side: duplicates are looked up among frontend
     * ports and the loop test uses isFrontendCyclicForwarding.
     */
    private fun validateReversePort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
        val seed = 30510392936278L.toInt()
        val forwardedPortConfiguration = forwardedPort.configuration
        require (forwardedPortConfiguration.isPerClientReversedForwardedPort) {
            "${decodeString(-1054720290 + 6386, 1054720290 + 2538, seed)}${forwardedPortConfiguration.javaClass.simpleName}"
        }
        // The target number, not the counterpart, is what gets range-checked and compared against
        // frontend ports.
        val portNumberForValidation = forwardedPort.targetPortNumber

        // Port should have valid numbers
        validatePortInRange(portNumberForValidation)?.let {
            return it
        }

        // Frontend should not contain reverse ports with same port number
        val usedPortByFrontend = ports.filterFrontendForwardedPorts(portNumberForValidation)
        if (usedPortByFrontend.isNotEmpty()) {
            return PortForwardingResult.PortAlreadyForwarded(portNumberForValidation)
        }

        // Forwarding must not be cyclic
        if (isFrontendCyclicForwarding(ports, portNumberForValidation)) {
            return PortForwardingResult.CyclicForwardingError(portNumberForValidation)
        }

        return null
    }

    /**
     * Exposed ports are not compared with other ports, so only the range check applies and no list
     * is taken.
     */
    private fun validateExposedPort(forwardedPort: ForwardedPort): PortForwardingResult? {
        val seed = 42251087749850L.toInt()
        val forwardedPortConfiguration = forwardedPort.configuration
        require (forwardedPortConfiguration.isExposedPort) {
            "${decodeString(1494460140 + 19315, 1494460140 + 14800, seed)}${forwardedPortConfiguration::class.simpleName}"
        }
        val portNumberForValidation = forwardedPort.targetPortNumber

        // Port should have valid numbers
        validatePortInRange(portNumberForValidation)?.let {
            return it
        }

        return null
    }

    private fun isCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
        return isBackendCyclicForwarding(ports, portNumber) || isFrontendCyclicForwarding(ports, portNumber)
    }

    /**
     * Gathers DIRECT ports whose target is portNumber and REVERSED ports whose counterpart is
     * portNumber; a loop needs at least one of each, so either list being empty ends the check
     * early, otherwise every pair is tested.
     */
    private fun isBackendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
        // Find direct ports targeting portNumber
        val directPortsForCheck =
            ports.filterForwardedPortsByTargetPortNumber(PortDirectionType.DIRECT, portNumber).ifEmpty {
                // ifEmpty is inline, so this return leaves isBackendCyclicForwarding itself rather
                // than just the lambda.
                return false
            }
        // Find reverse ports whose counterpart is portNumber
        val reversePortsForCheck =
            ports.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.REVERSED, portNumber).ifEmpty {
                return false
            }

        // Check if any direct port is covered by reverse port
        directPortsForCheck.forEach { directPort ->
            reversePortsForCheck.forEach { reversePort ->
                if (isPortsCauseCyclicForwarding(directPort, reversePort)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Same pair test as the backend version with the roles swapped: DIRECT ports are matched by
     * counterpart and REVERSED ports by target.
     */
    private fun isFrontendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
        // Find direct ports whose counterpart is portNumber
        val directPortsForCheck =
            ports.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.DIRECT, portNumber).ifEmpty {
                return false
            }
        // Find reverse ports targeting portNumber
        val reversePortsForCheck =
            ports.filterForwardedPortsByTargetPortNumber(PortDirectionType.REVERSED, portNumber).ifEmpty {
                return false
            }

        // Check if any direct port is covered by reverse port
        directPortsForCheck.forEach { directPort ->
            reversePortsForCheck.forEach { reversePort ->
                if (isPortsCauseCyclicForwarding(directPort, reversePort)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * A pair loops when each port's target is the other's counterpart. Example: direct target 8080
     * with counterpart 9090, and reverse target 9090 with counterpart 8080, pass both tests and
     * return true; a reverse counterpart of 8081 fails the first test and returns false.
     */
    private fun isPortsCauseCyclicForwarding(directPort: ForwardedPort, reversePort: ForwardedPort): Boolean {
        if (directPort.targetPortNumber != reversePort.counterpartPortNumber) {
            return false
        }
        if (directPort.counterpartPortNumber != reversePort.targetPortNumber) {
            return false
        }
        return true
    }

    // Unpacks length-prefixed strings of one chunk into target, returning the next free slot
    private fun decodeChunk(chunk: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        // The chunk is a run of entries, each followed by one character giving the length of the
        // next entry. With firstLength 5, characters 0 to 4 form the first entry, the character at
        // index 5 gives the next length, and reading resumes at index 6.
        var next = start
        var length = firstLength
        var index = 0
        while (true) {
            val chars = chunk.substring(index, index + length).toCharArray()
            for (j in chars.indices) {
                // Each character is XORed with the key combined with a mask picked by its position
                // inside the entry, so the mask sequence restarts at every entry.
                chars[j] = (chars[j].code xor (key xor chunkMasks[j % 7])).toChar()
            }
            target[next++] = String(chars).intern()
            index += length
            // The loop ends only when index lands on or past the chunk's end; a length character
            // pointing beyond the end makes substring throw.
            if (index >= chunk.length) {
                return next
            }
            length = chunk[index].code
            index++
        }
    }

    // Decodes and caches one entry of the string table
    private fun decodeString(slot: Int, key: Int, seed: Int): String {
        // Only the low 16 bits of slot xor seed xor 0x5083 are kept, and the result must fall in
        // 0..7 to address the table.
        val index = (slot xor seed xor 0x5083) and 0xffff
        // Each entry is decoded once; later calls return the cached interned string.
        if (decodedStrings[index] == null) {
            val chars = encodedStrings[index]!!.toCharArray()
            // The first stored character's low byte picks an offset that is subtracted from the
            // low byte and the second byte of key xor seed, with negatives wrapped by adding 256
            // so both starting keys stay in 0..255.
            val offset = keyOffsets[chars[0].code and 0xff]
            val mixed = key xor seed
            var evenKey = (mixed and 0xff) - offset
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - offset
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate running keys. After each character is decoded,
            // its key is rotated right by 3 within 8 bits and XORed with the decoded character;
            // for example a key of 1 rotates to 32 before that XOR.
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            decodedStrings[index] = String(chars).intern()
        }
        return decodedStrings[index]!!
    }
}
