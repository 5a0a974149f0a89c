// Stand-in for the IDE's document markup models: one markup model of a document in each project.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import java.util.WeakHashMap

object DocumentMarkupModel {
  private val models = WeakHashMap<Document, HashMap<Project?, MarkupModel>>()

  @JvmStatic fun forDocument(document: Document, project: Project?, create: Boolean): MarkupModel? = synchronized(models) {
    val byProject = models.getOrPut(document) { HashMap() }
    if (create) byProject.getOrPut(project) { MarkupModel() } else byProject[project]
  }
}
