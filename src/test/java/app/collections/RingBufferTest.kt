package app.collections

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RingBufferTest {
    @Test
    fun intRingBufferGrowsPastItsCapacity() {
        val buffer = IntRingBuffer().apply { elements = IntArray(4); mask = 3 }
        (1..6).forEach { buffer.addLast(it) }
        assertEquals((1..6).toList(), (0 until 6).map { buffer[it] })
        assertEquals(8, buffer.elements.size)
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { buffer[6] }
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { buffer[-1] }
    }

    /** a, b, c, d from index 6 of 8 slots, wrapping round to index 1. */
    private fun wrapped() = ObjectRingBuffer<String>().apply {
        elements = arrayOf("c", "d", null, null, null, null, "a", "b")
        head = 6
        tail = 2
        mask = 7
    }

    @Test
    fun objectRingBufferGrowsInOrderAcrossAWrap() {
        val full = ObjectRingBuffer<String>().apply { elements = arrayOf("c", "d", "a", "b"); head = 2; tail = 2; mask = 3 }
        full.grow()
        assertArrayEquals(arrayOf("a", "b", "c", "d", null, null, null, null), full.elements)
        assertEquals(4, full.size())
    }

    @Test
    fun objectRingBufferRemovesFromEitherEndAcrossTheWrap() {
        val last = wrapped().apply { removeLast(3) }
        assertEquals(listOf(6, 7, 1), listOf(last.head, last.tail, last.size()))
        assertArrayEquals(arrayOf(null, null, null, null, null, null, "a", null), last.elements)
        val first = wrapped().apply { removeFirst(3) }
        assertEquals(listOf(1, 2, 1), listOf(first.head, first.tail, first.size()))
        assertArrayEquals(arrayOf(null, "d", null, null, null, null, null, null), first.elements)
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { wrapped().removeFirst(5) }
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { wrapped().removeLast(5) }
    }
}
