// Stand-in for the IDE's extended tool window (in Java, as the IDE's is): its decorator, decoration and sizing.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowType;
import com.intellij.openapi.wm.impl.InternalDecorator;

import javax.swing.*;
import java.awt.event.InputEvent;

public interface ToolWindowEx extends ToolWindow {
  InternalDecorator getDecorator();
  ToolWindowDecoration getDecoration();
  ToolWindowType getInternalType();
  void showContentPopup(InputEvent inputEvent);
  void stretchWidth(int value);
  void stretchHeight(int value);

  final class ToolWindowDecoration {
    public final Icon icon;
    public final ActionGroup actionGroup;

    public ToolWindowDecoration(Icon icon, ActionGroup actionGroup) {
      this.icon = icon;
      this.actionGroup = actionGroup;
    }
  }
}
