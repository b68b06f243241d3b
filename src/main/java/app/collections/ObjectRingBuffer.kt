/*
 * Holds objects in a circular power-of-two array, running from `head` (the first element) to
 * `tail` (one past the last). `grow` unrolls the contents into a doubled array. The remove methods
 * null out the cleared slots, so those references are dropped. `elements` and `mask` must be set
 * before use.
 */
package app.collections

class ObjectRingBuffer<E> {
    lateinit var elements: Array<E?>
    var head: Int = 0
    var tail: Int = 0
    var mask: Int = 0

    /**
     * Treats the buffer as full, since `tail` becomes the old capacity. For example, with capacity
     * 4 and head 2, slots 2..3 move to 0..1 and slots 0..1 move to 2..3.
     */
    fun grow() {
        val capacity = elements.size
        val rem = capacity - head
        val newCap = capacity shl 1
        if (newCap < 0) throw RuntimeException("Max array capacity exceeded")

        val newElements = arrayOfNulls<Any>(newCap) as Array<E?>

        elements.copyInto(newElements, 0, head, capacity)
        elements.copyInto(newElements, rem, 0, head)

        elements = newElements
        head = 0
        tail = capacity
        mask = newCap - 1
    }

    fun removeLast(count: Int) {
        if (count <= 0) return
        if (count > size()) throw ArrayIndexOutOfBoundsException()
        val end = tail
        // Clears backward from `tail` and wraps to the top of the array for the rest. For example,
        // with tail 1, count 3 and capacity 8, it clears slot 0, then slots 6..7, leaving tail 6.
        val begin = if (count < end) end - count else 0
        for (i in begin until end) elements[i] = null
        val cleared = end - begin
        val wrapped = count - cleared
        tail = end - cleared
        if (wrapped > 0) {
            val capacity = elements.size
            val wrapStart = capacity - wrapped
            for (i in wrapStart until capacity) elements[i] = null
            tail = wrapStart
        }
    }

    fun removeFirst(count: Int) {
        if (count <= 0) return
        if (count > size()) throw ArrayIndexOutOfBoundsException()
        val a = elements
        val end = a.size
        val begin = head
        val stop = if (count < end - begin) begin + count else end
        for (i in begin until stop) a[i] = null
        val cleared = stop - begin
        val wrapped = count - cleared
        head = (begin + cleared) and mask
        if (wrapped > 0) {
            for (i in 0 until wrapped) a[i] = null
            head = wrapped
        }
    }

    /**
     * Masking turns a negative difference into the wrapped count; for example, head 6, tail 2 and
     * mask 7 give 4.
     */
    fun size(): Int = (tail - head) and mask
}
