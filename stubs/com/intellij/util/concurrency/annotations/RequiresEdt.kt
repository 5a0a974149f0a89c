// Stand-in for the IDE's threading annotation: the function runs on the UI thread.
package com.intellij.util.concurrency.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class RequiresEdt
