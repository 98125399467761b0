/**
 * One particle: position and velocity in 1/256 pixel, the frames it has left (0 when the slot is
 * free) and its effect image. The four edge fields are not used.
 */
public final class IntBlock
{
   public int left;
   public int top;
   public int right;
   public int bottom;
   public int life;
   public int effect;
   public int posX;
   public int posY;
   public int velX;
   public int velY;
   public IntBlock()
   {
   }
}
