package com.jetbrains.rdserver.ui.converters

/** Where a converted component is shown on the client. */
enum class BeConversionContext { DEFAULT, POPUP, TREE_GRID, SCROLL_PANE, LUX }
