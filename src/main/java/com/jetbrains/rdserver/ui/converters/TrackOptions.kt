package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession
import java.awt.Component

/**
 * How a converted control follows its component: [componentChangeTrack] carries Swing changes to the client,
 * [modelChangeTrack] carries the client's changes to Swing, between [beforeModelChange] and [afterModelChange],
 * into the component that [modelChangeComponentProvider] names, if it names one.
 */
class TrackOptions(
  val session: ClientAppSession,
  val componentChangeTrack: Boolean = true,
  val modelChangeTrack: Boolean = componentChangeTrack,
  val conversionContext: BeConversionContext = BeConversionContext.DEFAULT,
  val beforeModelChange: (() -> Unit)? = null,
  val afterModelChange: (() -> Unit)? = null,
  val modelChangeComponentProvider: (() -> Component?)? = null,
) {
  constructor(session: ClientAppSession, context: BeConversionContext) : this(session, conversionContext = context)
}
