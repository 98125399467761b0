/**
 * One flag per handset key.
 */
public final class KeyState
{
   public boolean up;
   public boolean down;
   public boolean left;
   public boolean right;
   public boolean fire;
   public boolean send;
   public boolean softLeft;
   public boolean softRight;
   public boolean num0;
   public boolean num1;
   public boolean num2;
   public boolean num3;
   public boolean num4;
   public boolean num5;
   public boolean num6;
   public boolean num7;
   public boolean num8;
   public boolean num9;
   public boolean star;
   public boolean pound;
   /**
    * Every flag starts false, so the first edgesFrom against a fresh state reports each key
    * already down as newly pressed.
    */
   public KeyState()
   {
   }

   /**
    * Writes this state's flags into target.
    */
   public final void copyTo(KeyState target)
   {
      // Copies field by field, so a saved previous state no longer follows the live one. A new
      // flag must be added here and in edgesFrom, or it is never copied or edged.
      target.up = this.up;
      target.down = this.down;
      target.left = this.left;
      target.right = this.right;
      target.fire = this.fire;
      target.send = this.send;
      target.softLeft = this.softLeft;
      target.softRight = this.softRight;
      target.num0 = this.num0;
      target.num1 = this.num1;
      target.num2 = this.num2;
      target.num3 = this.num3;
      target.num4 = this.num4;
      target.num5 = this.num5;
      target.num6 = this.num6;
      target.num7 = this.num7;
      target.num8 = this.num8;
      target.num9 = this.num9;
      target.star = this.star;
      target.pound = this.pound;
   }

   /**
    * Sets each flag of this state when the key is down in current and was not down in previous.
    */
   public final void edgesFrom(KeyState current, KeyState previous)
   {
      // A key reads true only on the first call after it goes down. With current.up true and
      // previous.up false, up is true; once previous has been refreshed with copyTo, the same held
      // key gives false. this may be current or previous itself, since each flag is read from both
      // before it is written.
      this.up = current.up && !previous.up;
      this.down = current.down && !previous.down;
      this.left = current.left && !previous.left;
      this.right = current.right && !previous.right;
      this.fire = current.fire && !previous.fire;
      this.send = current.send && !previous.send;
      this.softLeft = current.softLeft && !previous.softLeft;
      this.softRight = current.softRight && !previous.softRight;
      this.num0 = current.num0 && !previous.num0;
      this.num1 = current.num1 && !previous.num1;
      this.num2 = current.num2 && !previous.num2;
      this.num3 = current.num3 && !previous.num3;
      this.num4 = current.num4 && !previous.num4;
      this.num5 = current.num5 && !previous.num5;
      this.num6 = current.num6 && !previous.num6;
      this.num7 = current.num7 && !previous.num7;
      this.num8 = current.num8 && !previous.num8;
      this.num9 = current.num9 && !previous.num9;
      this.star = current.star && !previous.star;
      this.pound = current.pound && !previous.pound;
   }
}
