/*
 * Wraps one value whose type is picked by an integer kind: a counter, an ArraySet, a HashMap, a
 * MutableScatterMap, an ArrayDeque or a String label. Most methods cast value to MutableScatterMap
 * and work directly on its internal metadata, keys and values arrays, which the file-level
 * suppression makes reachable. Each key maps either to a single scope object or to a
 * MutableScatterSet of scopes. remove and removeValue take scopes out and drop keys left with
 * nothing, and clear empties the table in place.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.tasks

import androidx.collection.AllEmpty
import androidx.collection.ArraySet
import androidx.collection.BitmaskLsb
import androidx.collection.BitmaskMsb
import androidx.collection.EmptyGroup
import androidx.collection.MutableScatterMap
import androidx.collection.MutableScatterSet
import androidx.collection.MurmurHashC1
import androidx.collection.Sentinel
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicInteger

class MultiContainer private constructor(val kind: Int, val value: Any) {
    constructor() : this(1, AtomicInteger(0))
    /**
     * Kinds 3, 4 and 2 get an ArraySet, a HashMap or a MutableScatterMap of initial capacity 6;
     * every other kind, including 1 and 7, gets an ArrayDeque.
     */
    constructor(kind: Int) : this(kind,
        when (kind) {
            3 -> ArraySet<Any?>()
            4 -> hashMapOf<Any, Any>()
            2 -> MutableScatterMap<Any?, Any?>(6)
            else -> ArrayDeque<Any>()
        }
    )
    constructor(label: String) : this(7, label)

    /**
     * Only valid for kind 2; any other value makes the cast throw ClassCastException.
     */
    fun contains(key: Any?): Boolean = (value as MutableScatterMap<Any?, Any?>).containsKey(key)

    fun container(): ArraySet<Any?> = value as ArraySet<Any?>

    // Removes scope from the value stored under key; drops the key once nothing is left
    fun remove(key: Any?, scope: Any?): Boolean {
        val map = value as MutableScatterMap<Any?, Any?>
        val lookup = map.get(key) ?: return false
        if (lookup is MutableScatterSet<*>) {
            val set = lookup
            // The set's own hash: a null scope hashes to 0, the Murmur constant scrambles it and
            // the xor folds the low 16 bits into the high ones before the low 7 bits become the tag.
            val hashCode = (scope?.hashCode() ?: 0) * MurmurHashC1
            val hash = hashCode xor (hashCode shl 16)
            val h2 = hash and 0x7f
            val capacity = set._capacity
            var probeOffset = (hash ushr 7) and capacity
            var probeIndex = 0
            while (true) {
                val metadata = set.metadata
                val wordIndex = probeOffset shr 3
                val shift = (probeOffset and 7) shl 3
                // Reads the 8 metadata bytes starting at probeOffset, which can straddle two
                // longs: probeOffset 10 gives word 1 and shift 16. When shift is 0 the sign mask
                // is 0 and drops the second word, because a 64-bit shift would leave it unchanged.
                val group = ((-shift.toLong() shr 63) and (metadata[wordIndex + 1] shl (64 - shift))) or (metadata[wordIndex] ushr shift)
                val candidates = (h2 * BitmaskLsb) xor group
                // Xoring with h2 copied into every byte turns matching tag bytes into zero, and
                // this expression sets the top bit of each zero byte, marking a candidate slot.
                var matches = candidates.inv() and (candidates - BitmaskLsb) and BitmaskMsb
                while (true) {
                    val slot: Int
                    if (matches != 0L) {
                        // The lowest marked byte's index is added to probeOffset and wrapped by
                        // capacity; a candidate whose element is not equal to scope is cleared
                        // from matches and the next one is tried.
                        slot = ((java.lang.Long.numberOfTrailingZeros(matches) shr 3) + probeOffset) and capacity
                        if (set.elements[slot] != scope) {
                            matches = matches and (matches - 1L)
                            continue
                        }
                    } else {
                        // With no candidate left, an empty byte in the group means scope is
                        // absent, giving slot -1 and false. Otherwise probing moves on by steps of
                        // 8, 16, 24 and so on.
                        if ((group and (group.inv() shl 6) and BitmaskMsb) == 0L) {
                            probeIndex += 8
                            probeOffset = (probeOffset + probeIndex) and capacity
                            break
                        }
                        slot = -1
                    }
                    val removed = slot >= 0
                    if (removed) {
                        set.removeElementAt(slot)
                    }
                    if (removed && set.isEmpty()) {
                        map.remove(key)
                    }
                    return removed
                }
            }
        }
        return if (lookup == scope) {
            map.remove(key)
            true
        } else false
    }

    // Removes scope from every entry, dropping entries that end up empty
    fun removeValue(scope: Any?) {
        val map = value as MutableScatterMap<Any?, Any?>
        val metadata = map.metadata
        val lastIndex = metadata.size - 2
        if (lastIndex >= 0) {
            var index = 0
            while (true) {
                var slots = metadata[index]
                // Skips a group when all 8 bytes have the top bit set; a full slot's byte is below
                // 128.
                if (((slots.inv() shl 7) and slots and BitmaskMsb) != BitmaskMsb) {
                    // count is 8 for every group before lastIndex and 7 for the last: at index ==
                    // lastIndex, 0.inv() is -1 and ushr 31 gives 1. A short group also ends the
                    // scan.
                    val count = 8 - ((index - lastIndex).inv() ushr 31)
                    for (offset in 0 until count) {
                        if ((slots and 0xffL) < 128L) {
                            val slot = (index shl 3) + offset
                            val entryValue = map.values[slot]
                            if (entryValue is MutableScatterSet<*>) {
                                val elements = entryValue.elements
                                val setMetadata = entryValue.metadata
                                val setLastIndex = setMetadata.size - 2
                                if (setLastIndex >= 0) {
                                    var setIndex = 0
                                    while (true) {
                                        var setSlots = setMetadata[setIndex]
                                        if (((setSlots.inv() shl 7) and setSlots and BitmaskMsb) != BitmaskMsb) {
                                            val setCount = 8 - ((setIndex - setLastIndex).inv() ushr 31)
                                            for (setOffset in 0 until setCount) {
                                                if ((setSlots and 0xffL) < 128L) {
                                                    val elementIndex = (setIndex shl 3) + setOffset
                                                    // Set elements are matched by identity here, while
                                                    // remove matches by equality.
                                                    if (elements[elementIndex] === scope) {
                                                        entryValue.removeElementAt(elementIndex)
                                                    }
                                                }
                                                setSlots = setSlots shr 8
                                            }
                                            if (setCount != 8) {
                                                break
                                            }
                                        }
                                        if (setIndex == setLastIndex) {
                                            break
                                        }
                                        setIndex++
                                    }
                                }
                                // A set emptied by this pass, or already empty, takes its map
                                // entry with it.
                                if (entryValue.isEmpty()) {
                                    map.removeValueAt(slot)
                                }
                            } else {
                                if ((entryValue as Any) === scope) {
                                    map.removeValueAt(slot)
                                }
                            }
                        }
                        slots = slots shr 8
                    }
                    if (count != 8) {
                        return
                    }
                }
                if (index == lastIndex) {
                    return
                }
                index++
            }
        }
    }

    fun clear() {
        val map = value as MutableScatterMap<Any?, Any?>
        map._size = 0
        val metadata = map.metadata
        // When metadata is the shared EmptyGroup array, it is never written.
        if (metadata !== EmptyGroup) {
            metadata.fill(AllEmpty)
            val groups = map.metadata
            val capacity = map._capacity
            val index = capacity shr 3
            // Marks the sentinel byte that ends the table
            val sentinel = Sentinel shl ((capacity and 7) shl 3)
            groups[index] = groups[index] and sentinel.inv() or sentinel
        }
        // Only the first capacity slots of keys and values are nulled, releasing the references
        // they held.
        map.values.fill(null, 0, map._capacity)
        map.keys.fill(null, 0, map._capacity)
    }

    /**
     * Kind 7 prints its label in angle brackets, so label x gives <x>; other kinds use the default
     * Object form.
     */
    override fun toString(): String = when (kind) {
        7 -> "<" + (value as String) + ">"
        else -> super.toString()
    }
}
