package app.collections

class ObjectRingBuffer<E> {
    lateinit var elements: Array<E?>
    var head: Int = 0
    var tail: Int = 0
    var mask: Int = 0

    fun grow() {
        val a = elements
        val r = a.size
        val rem = r - head
        var newCap = r shl 1
        if (newCap < 0) throw RuntimeException("Max array capacity exceeded")

        val na = arrayOfNulls<Any>(newCap) as Array<E?>

        a.copyInto(na, 0, head, r)
        elements.copyInto(na, rem, 0, head)

        elements = na
        head = 0
        tail = r
        mask = newCap - 1
    }

    fun removeLast(from: Int) {
        if (from <= 0) return
        if (from > size()) throw ArrayIndexOutOfBoundsException()
        val end = tail
        val begin = if (from < end) end - from else 0
        for (i in begin until end) elements[i] = null
        val count = end - begin
        val w = from - count
        tail = end - count
        if (w > 0) {
            val e = elements.size
            tail = e
            val b = e - w
            for (i in b until e) elements[i] = null
            tail = b
        }
    }

    fun removeFirst(to: Int) {
        if (to <= 0) return
        if (to > size()) throw ArrayIndexOutOfBoundsException()
        val a = elements
        val end = a.size
        val begin = head
        val e = if (to < end - begin) begin + to else end
        for (i in begin until e) a[i] = null
        val count = e - begin
        val w = to - count
        head = (begin + count) and mask
        if (w > 0) {
            for (i in 0 until w) a[i] = null
            head = w
        }
    }

    fun size(): Int = (tail - head) and mask
}
