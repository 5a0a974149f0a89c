package com.jetbrains.rdserver

import com.jetbrains.ide.model.uiautomation.RichText

/** This text as the client's rich text, without attributes of its own. */
fun String.toRichAttributedText(): RichText = RichText(this)
