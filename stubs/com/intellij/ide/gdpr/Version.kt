// Stand-in for the IDE's version of an agreement document: a major and a minor number, written "major.minor".
package com.intellij.ide.gdpr

data class Version(val major: Int, val minor: Int) {
  override fun toString() = "$major.$minor"
}
