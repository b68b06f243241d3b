/*
 * Stores ints in an array indexed through a bit mask and doubles the array when the write position
 * wraps. `elements` and `mask` must be set before any call, with the size a power of two and
 * `mask` equal to size minus one.
 */
package app.collections

class IntRingBuffer {
    lateinit var elements: IntArray
    var head: Int = 0
    var mask: Int = 0

    fun addLast(value: Int) {
        elements[head] = value
        head = (head + 1) and mask
        // Head wrapping to 0 means every slot has been written; for example, size 4 wraps after
        // four adds.
        if (head == 0) {
            val capacity = elements.size
            val newCap = capacity shl 1
            if (newCap < 0) throw RuntimeException("Max array capacity exceeded")
            val newElements = IntArray(newCap)
            elements.copyInto(newElements, 0, 0, capacity)
            elements.copyInto(newElements, capacity, 0, 0)
            elements = newElements
            head = capacity
            mask = newCap - 1
        }
    }

    operator fun get(i: Int): Int {
        if (i < 0 || i >= (head and mask)) throw ArrayIndexOutOfBoundsException()
        return elements[i and mask]
    }
}
