// Stand-in for the platform's browser helpers: a request's post data as one byte array.
package com.jetbrains.rd.platform.codeWithMe.cef

import org.cef.network.CefPostData

/** The post data's elements joined, or null when there is no body. */
fun CefPostData?.asByteArray(): ByteArray? = this?.elements?.takeIf { it.isNotEmpty() }?.reduce(ByteArray::plus)
