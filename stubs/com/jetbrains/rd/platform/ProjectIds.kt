// Stand-in for the platform's project ids: a project's id is its name, found among the projects that the client sessions have open.
package com.jetbrains.rd.platform

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdProjectId

fun RdProjectId.toProject(): Project? =
  ClientSessionsManager.getAppSessions(ClientKind.ALL).flatMap { it.projectSessions }.map { it.project }.firstOrNull { it.name == value }

val Project.rdProjectId: RdProjectId get() = RdProjectId(name)
