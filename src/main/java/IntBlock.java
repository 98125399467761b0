/**
 * Plain rectangle holder; width and height are stored fields, not derived from the edges.
 */
public final class IntBlock
{
   public int left;
   public int top;
   public int right;
   public int bottom;
   public int width;
   public int height;
   public int posX;
   public int posY;
   public int velX;
   public int velY;
   public IntBlock()
   {
   }
}
