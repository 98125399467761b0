package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for Nokia UI's DirectUtils, which no registry serves. The flips are drawn with MIDP
 * 2.0's Graphics.drawRegion.
 */
public final class DirectUtils
{
   public static DirectGraphics getDirectGraphics(final Graphics graphics)
   {
      return new DirectGraphics() {
         public void drawImage(Image image, int x, int y, int anchor, int manipulation)
         {
            boolean horizontal = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean vertical = (manipulation & FLIP_VERTICAL) != 0;
            // Rotation bits in manipulation are ignored here, while Nokia's drawImage also applies
            // ROTATE_90, ROTATE_180 and ROTATE_270.
            int transform = horizontal ? (vertical ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (vertical ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
         }
      };
   }
}
