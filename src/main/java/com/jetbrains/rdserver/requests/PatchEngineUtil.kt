package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.requests.PatchEngine

/** The patch engine of this session's client. */
fun ClientAppSession.getEngine(): PatchEngine = service()
