package com.jetbrains.rdserver.cef

/** Names the log category of the back end's browser resource loading. */
class BackendCefResourceRequestHandler
