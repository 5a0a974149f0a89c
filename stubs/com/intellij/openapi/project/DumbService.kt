// Stand-in for the IDE's dumb mode service: tells what may run while indexes are being built.
package com.intellij.openapi.project

/** Marks what works while indexes are being built. */
interface DumbAware

class DumbService {
  companion object {
    @JvmStatic fun isDumbAware(o: Any?): Boolean = o is DumbAware
  }
}
