// Stand-in for the IDE's intention preview: what an intention would do, as HTML or as a change of the file's text.
package com.intellij.codeInsight.intention.preview

interface IntentionPreviewInfo {
  object EMPTY : IntentionPreviewInfo

  class Html(val content: String) : IntentionPreviewInfo

  class CustomDiff(val originalText: String, val modifiedText: String) : IntentionPreviewInfo
}
