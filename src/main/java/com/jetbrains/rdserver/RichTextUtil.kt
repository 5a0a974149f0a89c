package com.jetbrains.rdserver

import com.jetbrains.ide.model.uiautomation.RichText
import java.awt.Color

/** This text as the client's rich text, without attributes of its own. */
fun String.toRichAttributedText(): RichText = toRichText()

/** This text as the client's rich text, in [foreground] where given, else in the client's own colour. */
fun String.toRichText(foreground: Color? = null): RichText = RichText(this, foreground)
