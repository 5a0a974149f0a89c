// Stand-in for the IDE's dumb mode service: tells what may run while indexes are being built.
package com.intellij.openapi.project

import com.intellij.openapi.components.service

/** Marks what works while indexes are being built. */
interface DumbAware

class DumbService {
  companion object {
    @JvmStatic fun isDumbAware(o: Any?): Boolean = o is DumbAware
    @JvmStatic fun getInstance(project: Project): DumbService = project.service()
  }

  /** Whether the project's indexes are being built; the host sets it. */
  @Volatile var isDumb: Boolean = false

  fun isUsableInCurrentContext(o: Any?): Boolean = !isDumb || isDumbAware(o)
}
