package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia UI's FullCanvas, which no registry serves: a Canvas that takes the whole
 * screen.
 */
public abstract class FullCanvas extends Canvas
{
   protected FullCanvas()
   {
      this.setFullScreenMode(true);
   }
}
