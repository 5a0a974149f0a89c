// Stand-in for the IDE's read actions: the stand-in model has no write lock, so the action just runs.
package com.intellij.openapi.application

suspend fun <T> readAction(action: () -> T): T = action()
