/*
 * Builds version 1 UUIDs from a 100-nanosecond timestamp, a random 14-bit clock sequence and a
 * 48-bit node. The timestamp counter and clock sequence live in the companion, so all generators
 * in the process share them. Each instance fixes its own node, random or hashed from a name.
 */
package ru.ok.tracer.util

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

class TimeUUIDGenerator private constructor(val node: Long) {
    fun nextUUID() = composeUUID(currentTimestamp(), clockSequence, node)
    
    companion object {
        private const val START_EPOCH = -12219292800000L
        private val atomicTimestamp = AtomicLong()
        val clockSequence = Random.nextInt() and 0x3FFF

        // Milliseconds times 10000 give 100-nanosecond units. The compare-and-set loop keeps every
        // returned value above the last one across threads, so if 5000 was issued and the clock
        // still reads 5000, it returns 5001.
        private fun currentTimestamp(): Long {
            var prevTimestamp: Long
            var currentTimestamp: Long
            do {
                val systemTimestamp = (System.currentTimeMillis() - START_EPOCH) * 10000
                prevTimestamp = atomicTimestamp.get()
                currentTimestamp = if (systemTimestamp > prevTimestamp) {
                    systemTimestamp
                } else {
                    prevTimestamp + 1
                }
            } while (!atomicTimestamp.compareAndSet(prevTimestamp, currentTimestamp))
            return currentTimestamp
        }

        fun withRandomNode() = TimeUUIDGenerator(Random.nextLong() and 0x0000FFFFFFFFFFFFL)

        @JvmStatic
        fun withNamedNode(node: String) =
            TimeUUIDGenerator(getLongAt(md5(node.toByteArray()), 0) and 0x0000FFFFFFFFFFFFL)

        fun composeUUID(timestamp: Long, clockSequence: Int, node: Long): UUID {
            var msb: Long = 0
            // For timestamp 0x0123456789ABCDEF, msb becomes 0x89ABCDEF45671123. Bits 0-31 move to
            // the top, bits 32-47 to the middle, and bits 48-59 to the bottom, beside the version
            // bit.
            msb = msb or (0x00000000FFFFFFFFL and timestamp shl 32)
            msb = msb or (0x0000FFFF00000000L and timestamp shr 16)
            msb = msb or (0x0FFF000000000000L and timestamp shr 48)
            msb = msb or 0x0000000000001000L // sets the version to 1.
            var lsb: Long = 0
            lsb = lsb or Long.MIN_VALUE // sets the variant to 2.
            lsb = lsb or (0x3FFFL and clockSequence.toLong() shl 48)
            lsb = lsb or (0x0000FFFFFFFFFFFFL and node)
            return UUID(msb, lsb)
        }
    }
}

private fun md5(bytes: ByteArray): ByteArray = MessageDigest.getInstance("MD5").digest(bytes)

// Big-endian, as ByteBuffer reads by default.
private fun getLongAt(bytes: ByteArray, offset: Int): Long = ByteBuffer.wrap(bytes).getLong(offset)
