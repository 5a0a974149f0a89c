// Stand-in for the IDE's browser binding (JCEF): the out parameters of a resource handler.
package org.cef.misc

class IntRef(private var value: Int = 0) {
  fun get(): Int = value
  fun set(value: Int) {
    this.value = value
  }
}

class StringRef
