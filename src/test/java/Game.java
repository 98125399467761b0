/*
 * Runs the MIDlet inside a test JVM and gives the tests helpers that press keys and wait on the
 * canvas's public fields. Every wait polls every 5 ms. Past its deadline, a wait fails with the
 * screen, menu, pause, menu row and frame values. The helpers build on each other: choose slides
 * with pick, pick waits with settle and then presses, and press holds and releases over frames.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

/**
 * Starts the real Midlet once per test JVM in MicroEmulator's headless mode and drives it as a
 * player would: key presses on the shown Displayable, with frames passing in between.
 */
public class Game
{
   /**
    * The negative codes are the device codes the game reads for the arrows, fire and soft keys.
    * STAR, POUND and NUM0 are the character codes of *, # and 0.
    */
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35, NUM0 = 48;

   public interface Condition
   {
      boolean holds() throws Exception;
   }

   public static RacingCanvas game;

   public static void launch() throws Exception
   {
      // display is set once the MIDlet runs, so later test classes in the same JVM reuse the
      // running game instead of launching it again.
      if (Midlet.display == null) {
         System.setProperty("java.awt.headless", "true");
         // The system class loader makes the game's classes the same ones the tests reference, so
         // Midlet and RacingCanvas statics are shared.
         org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Midlet"});
      }
      game = RacingCanvas.instance;
      waitFor(() -> Midlet.display != null && Midlet.display.getCurrent() == game, 10000);
   }

   /** Launches the game and waits past the splash for the first menu screen. */
   public static RacingCanvas start() throws Exception
   {
      launch();
      waitFor(() -> game.screenState == 1, 20000);
      return game;
   }

   public static void waitFor(Condition condition, long millis) throws Exception
   {
      long end = System.currentTimeMillis() + millis;
      while (!condition.holds()) {
         // The message is built on every poll, so game must already be set. The assertion fails
         // only once the deadline has passed.
         assertTrue("timed out: screen " + game.screenState + " menu " + game.menuState + " paused " + game.paused + " row " + game.lastMenuResult + " frame " + game.frameCount, System.currentTimeMillis() < end);
         Thread.sleep(5);
      }
   }

   /**
    * Waits for count frames, or until another screen replaces the game's; a race (re)start sets
    * frameCount back to 0.
    */
   public static void frames(int count) throws Exception
   {
      for (int i = 0; i < count; i++) {
         int frame = game.frameCount;
         // Compares with != rather than >, since frameCount can drop to 0. The screen check also
         // ends the wait when the form is shown.
         waitFor(() -> game.frameCount != frame || Midlet.display.getCurrent() != game, 5000);
      }
   }

   /** Presses a key on the shown screen. */
   public static void hold(int code) throws Exception
   {
      Displayable shown = Midlet.display.getCurrent();
      // getMethod finds only public methods, so the shown class must declare keyPressed public.
      // One call then reaches either the game or the activation form.
      shown.getClass().getMethod("keyPressed", int.class).invoke(shown, code);
   }

   public static void release(int code) throws Exception
   {
      // Releases go to the game canvas only, whatever is shown.
      game.keyReleased(code);
   }

   /** Presses and releases a key, each held over two frames. */
   public static void press(int code) throws Exception
   {
      hold(code);
      frames(2);
      release(code);
      frames(2);
   }

   /**
    * Waits for the menu row to settle, so that it takes the next key. The first of the two frames
    * may be one already painted; the second paints after the call, so lastMenuResult is not left
    * over from the screen before.
    */
   public static void settle() throws Exception
   {
      frames(2);
      // A lastMenuResult of 1 is the signal that the menu row takes keys again.
      waitFor(() -> game.lastMenuResult == 1, 10000);
   }

   /** Waits for the menu row to settle, then presses the key. */
   public static void pick(int code) throws Exception
   {
      settle();
      press(code);
   }

   /** Slides the menu row to the item and picks it with fire. */
   public static void choose(int item) throws Exception
   {
      // Moves only RIGHT and relies on wrap-around. A cursor that has not reached the item in 12
      // steps fails instead of looping.
      for (int i = 0; game.menuCursor != item; i++) {
         assertTrue("menu " + game.menuState + " cursor " + game.menuCursor + " items " + game.menuItemCount, i < 12);
         pick(RIGHT);
      }
      pick(FIRE);
   }

   /** Picks the open track on stage select and waits for the race to load. */
   public static void startRace() throws Exception
   {
      // unlockedRound counts from 1 and tracks from 0: round 2 picks track 1.
      startRace(game.unlockedRound - 1);
   }

   /** Picks the track on stage select and waits for the race to load. */
   public static void startRace(int track) throws Exception
   {
      choose(track);
      // screenState 2 with raceState 0 is a race that has loaded and is running.
      waitFor(() -> game.screenState == 2 && game.raceState == 0, 10000);
   }

   /** Holds the throttle until the race ends; returns the highest speed reached. */
   public static int drive() throws Exception
   {
      int top = 0;
      hold(UP);
      long end = System.currentTimeMillis() + 30000;
      while (game.raceState == 0) {
         assertTrue("race did not end", System.currentTimeMillis() < end);
         // speed has 8 fraction bits, so >> 8 gives whole units: 35000 reads as 136.
         top = Math.max(top, game.car.speed >> 8);
         Thread.sleep(5);
      }
      // Released so the next race does not begin with the throttle still down.
      release(UP);
      return top;
   }

   /** Waits for the results screen after a race. */
   public static void results() throws Exception
   {
      // menuState 4 on screenState 1 is the results screen.
      waitFor(() -> game.screenState == 1 && game.menuState == 4, 10000);
   }
}
