package com.cleversolutions.basement

/**
 * Listeners as a linked list from [root]; a walk reads each node's [Node.next] before it calls
 * the listener, so listeners may remove themselves.
 */
class CASEvent<T> {
    class Node<T>(val value: T) {
        @Volatile
        var next: Node<T>? = null
            internal set
    }

    @Volatile
    var root: Node<T>? = null
        private set

    @Synchronized
    fun add(value: T) {
        val node = Node(value)
        var last = root ?: run {
            root = node
            return
        }
        while (true) {
            if (last.value == value) return
            last = last.next ?: break
        }
        last.next = node
    }

    @Synchronized
    fun remove(value: T) {
        var prev: Node<T>? = null
        var node = root
        while (node != null) {
            if (node.value == value) {
                if (prev == null) root = node.next else prev.next = node.next
                return
            }
            prev = node
            node = node.next
        }
    }

    @Synchronized
    fun clear() {
        root = null
    }
}
