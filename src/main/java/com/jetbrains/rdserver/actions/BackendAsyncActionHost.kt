package com.jetbrains.rdserver.actions

/** The category of the action update host's log. */
class BackendAsyncActionHost
