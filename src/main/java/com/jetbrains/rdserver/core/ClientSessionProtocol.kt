package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.Key
import com.jetbrains.rd.framework.IProtocol

private val PROTOCOL_KEY = Key.create<IProtocol>("rdserver.client.protocol")

/** The protocol through which this session's client is connected; set when the client connects. */
var ClientAppSession.protocol: IProtocol
  get() = getUserData(PROTOCOL_KEY) ?: error("$this has no protocol")
  set(value) = putUserData(PROTOCOL_KEY, value)
