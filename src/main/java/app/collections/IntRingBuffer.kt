package app.collections

class IntRingBuffer {
    lateinit var elements: IntArray
    var head: Int = 0
    var mask: Int = 0

    fun addLast(value: Int) {
        val a = elements
        a[head] = value
        head = (head + 1) and mask
        if (head == 0) {
            val r = a.size
            var newCap = r shl 1
            if (newCap < 0) throw RuntimeException("Max array capacity exceeded")
            val na = IntArray(newCap)
            a.copyInto(na, 0, 0, r)
            elements.copyInto(na, r, 0, 0)
            elements = na
            head = r
            mask = newCap - 1
        }
    }

    operator fun get(i: Int): Int {
        if (i < 0 || i >= (head and mask)) throw ArrayIndexOutOfBoundsException()
        return elements[i and mask]
    }
}
