/**
 * The player's car. Positions, velocities and speed are fixed point with 8 fraction bits; direction
 * is an 8-bit angle. damage holds how damaged each of the six parts is.
 */
public final class CarState
{
   /**
    * Fixed point with 8 fraction bits: pixel x is posX >> 8.
    */
   public int   posX;
   public int   posY;
   public int   direction;
   public int   speed;
   public int   velX;
   public int   velY;
   public int   gear;
   public int   rpm;
   public int   spinTicks;
   public int   spinStep;
   /**
    * The constructor leaves this null and every number zero, so the owner must create the
    * six-entry array before any part is read.
    */
   public int[] damage;
   public CarState()
   {
   }
}
