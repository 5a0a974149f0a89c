// Stand-in for the IDE's write-intent read action: the stand-in application has no read/write lock, so the action just runs.
package com.intellij.openapi.application

inline fun <T> writeIntentReadAction(action: () -> T): T = action()
