// Stand-in for the protocol's browser query models: a JavaScript query from a client's browser frame and its answer.
package com.jetbrains.rd.ide.model

class RdCefFrame(val identifier: String, val url: String)

class RdCefQuery(val queryId: Long, val request: String, val persistent: Boolean, val frame: RdCefFrame)

sealed class RdCefQueryResponse

data class RdCefQuerySuccess(val response: String) : RdCefQueryResponse()

data class RdCefQueryFailure(val errorCode: Int, val errorMessage: String?) : RdCefQueryResponse()
