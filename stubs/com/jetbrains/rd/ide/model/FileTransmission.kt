// Stand-in for the protocol's project id and file transmission request models.
package com.jetbrains.rd.ide.model

import java.util.UUID

data class RdProjectId(val value: String)

/** A file passed between the back end and a client, by its name and id. */
data class FileTransmissionRequest(val name: String, val uuid: UUID)
