// Stand-in for the IDE's unique name generator: gives a name once, and later the same name with a number appended.
package com.intellij.util.text

class UniqueNameGenerator {
  private val names = HashSet<String>()

  fun generateUniqueName(name: String): String {
    var candidate = name
    var index = 1
    while (!names.add(candidate)) candidate = name + ++index
    return candidate
  }
}
