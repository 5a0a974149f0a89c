package com.jetbrains.rdserver.build

/** The build tool window's host for guests; its name is the log category of the build models. */
class BuildHost
