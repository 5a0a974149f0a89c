// Stand-in for the protocol's Lux control: a client control that shows a mirrored window's panel, found by its Lux id.
package com.jetbrains.ide.model.uiautomation

class BeLuxComponent(val luxId: Int) : BeControl()
