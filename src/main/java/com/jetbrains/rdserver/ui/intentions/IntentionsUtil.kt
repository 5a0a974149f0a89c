package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import java.util.concurrent.atomic.AtomicInteger

internal val LOG = logger<AltEnterMenu>()

/** The ids of menu items, unique across the menus of all sessions. */
internal val idCounter = AtomicInteger()

/** The preview as the client shows it; null for a preview the client cannot show. */
internal fun IntentionPreviewInfo.toRd(): RdIntentionPreviewInfo? = when (this) {
  is IntentionPreviewInfo.Html -> RdIntentionPreviewInfo.Html(content)
  is IntentionPreviewInfo.CustomDiff -> RdIntentionPreviewInfo.Diff(originalText, modifiedText)
  else -> null
}

/** Marks the UI that an intention shows while a guest runs it. */
class IntentionActionFeelLuckyUiMarker private constructor(val action: IntentionAction) {
  companion object {
    fun createToken(action: IntentionAction): IntentionActionFeelLuckyUiMarker = IntentionActionFeelLuckyUiMarker(action)
  }
}
