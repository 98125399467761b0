/*
 * Declares only the two flips and drawImage, whereas Nokia's interface also has rotations and
 * pixel methods.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia UI's DirectGraphics, which no registry serves: image drawing with flips.
 */
public interface DirectGraphics
{
   int FLIP_HORIZONTAL = 0x2000;
   int FLIP_VERTICAL = 0x4000;

   void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
