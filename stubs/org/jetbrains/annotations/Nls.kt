// Stand-in for the IDE's annotation of texts shown to the user.
package org.jetbrains.annotations

@Retention(AnnotationRetention.SOURCE)
annotation class Nls
