package com.jetbrains.rdserver.lux.adapter

import kotlin.reflect.KMutableProperty0

/** Runs [action] with this flag set, unless it is set already: what the action itself sets off is not sent back. */
inline fun KMutableProperty0<Boolean>.notReenter(action: (KMutableProperty0<Boolean>) -> Unit) {
  if (get()) return
  set(true)
  try {
    action(this)
  }
  finally {
    set(false)
  }
}
