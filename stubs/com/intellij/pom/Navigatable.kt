// Stand-in for the IDE's Navigatable: something the IDE can navigate to.
package com.intellij.pom

interface Navigatable
