import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;

/**
 * Starts the real Midlet once per test JVM in MicroEmulator's headless mode and drives it as a
 * player would: key presses on the shown Displayable, with frames passing in between.
 */
public class Game
{
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, POUND = 35;

   public interface Condition
   {
      boolean holds() throws Exception;
   }

   public static RacingCanvas start() throws Exception
   {
      if (Midlet.display == null) {
         System.setProperty("java.awt.headless", "true");
         org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Midlet"});
      }
      waitFor(new Condition() {
         public boolean holds()
         {
            return RacingCanvas.instance != null && RacingCanvas.instance.screenState == 1;
         }
      }, 20000);
      return RacingCanvas.instance;
   }

   public static void waitFor(Condition condition, long millis) throws Exception
   {
      long end = System.currentTimeMillis() + millis;
      while (!condition.holds()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(10);
      }
   }

   public static void frames(final int count) throws Exception
   {
      final int start = RacingCanvas.instance.frameCount;
      waitFor(new Condition() {
         public boolean holds()
         {
            return RacingCanvas.instance.frameCount - start >= count;
         }
      }, 10000 + count * 200L);
   }

   private static void key(String name, int code) throws Exception
   {
      Displayable shown = Midlet.display.getCurrent();
      Method method = shown.getClass().getMethod(name, int.class);
      method.invoke(shown, code);
   }

   public static void hold(int code) throws Exception
   {
      key("keyPressed", code);
   }

   public static void release(int code) throws Exception
   {
      key("keyReleased", code);
   }

   /** Presses and releases a key on the game canvas, each held over two frames. */
   public static void press(int code) throws Exception
   {
      hold(code);
      frames(2);
      release(code);
      frames(2);
   }

   /** Waits for the menu row to settle, then presses the key. */
   public static void pick(int code) throws Exception
   {
      waitFor(new Condition() {
         public boolean holds()
         {
            return RacingCanvas.instance.lastMenuResult == 1;
         }
      }, 10000);
      press(code);
   }
}
