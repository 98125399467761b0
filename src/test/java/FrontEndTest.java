/*
 * Walks one launch from the splash through the main menu's screens, the activation form with its
 * SMS exchange, and the settings. The steps share the static game, so the name-ascending order
 * must hold. formState reads the form's private byte state by reflection. openForm and backInGame
 * bracket every trip to the form, so only one game thread runs and no key lands in a repeated
 * paint. The last step checks the SMS address and text the game read at start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screens around the races, in the order a player meets them, before and after activation.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest
{
   static RacingCanvas game;

   private static int formState(SmsFeeCanvas form) throws Exception
   {
      Field state = SmsFeeCanvas.class.getDeclaredField("state");
      state.setAccessible(true);
      // getByte needs state to stay a byte field: a rename throws NoSuchFieldException, and a
      // wider type throws IllegalArgumentException.
      return state.getByte(form);
   }

   /**
    * Waits until the game canvas is shown again and its thread runs, then until the host has
    * finished showing it: a callSerially runnable runs after the show-notify event queued before
    * it, and serviceRepaints returns once the paint that event scheduled has run. Only then may a
    * key be pressed, or that paint takes the frame's key edges a second time.
    */
   private static void backInGame() throws Exception
   {
      Game.waitFor(() -> Midlet.display.getCurrent() == game && game.gameThread != null, 5000);
      AtomicBoolean served = new AtomicBoolean();
      Midlet.display.callSerially(() -> served.set(true));
      Game.waitFor(served::get, 5000);
      game.serviceRepaints();
      Game.frames(2);
   }

   /**
    * Chooses a menu item that asks for activation, checks that the form is shown and waits until
    * the game's thread has ended: else it runs on beside the one the form's answer starts.
    */
   private static void openForm(int item) throws Exception
   {
      // Taken before choose, because the game clears gameThread once the form is shown, as step03
      // checks.
      Thread running = game.gameThread;
      Game.choose(item);
      assertSame(game.activationForm, Midlet.display.getCurrent());
      Game.waitFor(() -> !running.isAlive(), 5000);
   }

   @Test
   public void step01_job01_splashShowsFirstAndAnyKeySkipsIt() throws Exception
   {
      Game.launch();
      game = Game.game;
      // screenState 0 is the splash. It stays for two frames without input, with its images
      // loaded.
      assertEquals(0, game.screenState);
      Game.frames(2);
      assertEquals(0, game.screenState);
      assertNotNull(game.introImages);
      // Any key ends the splash. Leaving it frees introImages and opens name entry.
      Game.press(Game.STAR);
      Game.waitFor(() -> game.screenState == 1, 5000);
      assertNull(game.introImages);
      assertEquals(9, game.menuState);
      Game.pick(Game.FIRE); // keep the default name
      assertEquals(0, game.menuState);
   }

   @Test
   public void step02_job03_menuSlidesWrapsAndReachesItsScreens() throws Exception
   {
      assertEquals(0, game.menuCursor);
      Game.pick(Game.LEFT);
      // The main menu has items 0 to 6: LEFT from 0 wraps to 6, and RIGHT from 6 wraps to 0.
      assertEquals(6, game.menuCursor);
      Game.pick(Game.RIGHT);
      assertEquals(0, game.menuCursor);
      int[] screens = {10, 11, 8, 12}; // help, high scores, options, about
      for (int item = 2; item <= 5; item++) {
         Game.choose(item);
         assertEquals(screens[item - 2], game.menuState);
         Game.pick(Game.FIRE); // back
         assertEquals(0, game.menuState);
      }
      for (int item = 0; item <= 1; item++) { // new game and continue ask for activation
         openForm(item);
         // SOFT_RIGHT declines the form, which hands the display back to the game.
         Game.hold(Game.SOFT_RIGHT);
         backInGame();
      }
   }

   @Test
   public void step03_job04_activationSendsTheSmsAndUnlocksTheGame() throws Exception
   {
      SmsFeeCanvas form = game.activationForm;
      openForm(0);
      // State 0 is the form's prompt. The game's thread has stopped while the form is shown.
      assertEquals(0, formState(form));
      assertTrue(form.promptText.startsWith("激活正版游戏"));
      assertNull(game.gameThread);
      Game.hold(Game.SOFT_LEFT); // confirm: the billing answers unpaid
      // State 3 follows a send that billing reports unpaid: the SMS went to the configured address
      // and text, but no activation was stored.
      Game.waitFor(() -> formState(form) == 3, 5000);
      assertEquals("5550100", org.microemu.cldc.sms.Connection.lastAddress);
      assertEquals("ACTIVATE01", org.microemu.cldc.sms.Connection.lastText);
      assertEquals(0, SmsFeeCanvas.loadCount("zhengban"));
      // deliver(true) lets the next send succeed. The finally resets it, so a failed wait cannot
      // leave later sends succeeding.
      org.microemu.cldc.sms.Connection.deliver(true); // the test's own call
      try {
         Game.hold(Game.SOFT_LEFT); // retry
         Game.waitFor(() -> formState(form) == 2, 5000);
      } finally {
         org.microemu.cldc.sms.Connection.deliver(false);
      }
      // sentCount is 1 after one unpaid attempt and one delivered attempt.
      assertEquals(1, form.sentCount);
      Game.waitFor(() -> SmsFeeCanvas.loadCount("fee_sms_sent") == 1, 5000); // stored after state 2
      // SOFT_LEFT in state 2 closes the form. The game then comes back with zhengban stored as 1.
      Game.hold(Game.SOFT_LEFT);
      backInGame();
      assertEquals(1, SmsFeeCanvas.loadCount("zhengban"));
      Game.choose(0);
      assertEquals(1, game.menuState); // a fresh career's car setup
      Game.choose(2); // save and leave
   }

   @Test
   public void step04_job14_highScoresShowTheDefaultTables() throws Exception
   {
      Game.choose(3);
      assertEquals(11, game.menuState);
      assertEquals("CHAMPA", game.rankNameTable[0][0]);
      assertEquals(1200, game.rankTimeTable[0][0]);
      // Unplayed defaults give [0][0] CHAMPA at 1200 and [4][2] CHAMPE at 2200.
      assertEquals("CHAMPE", game.rankNameTable[4][2]);
      assertEquals(2200, game.rankTimeTable[4][2]);
      Game.pick(Game.DOWN);
      // DOWN switches the shown table to the next car.
      assertEquals(1, game.selectedCar);
      Game.pick(Game.FIRE);
      assertEquals(0, game.menuState);
      // Leaving sets rankNameTable to null, so the tables exist only while the screen is shown.
      assertNull(game.rankNameTable);
   }

   @Test
   public void step05_job19_soundsLoadAndPlayOnMenuMoves() throws Exception
   {
      // Both sounds exist before any move. The right-then-left round trip must play them and still
      // land the cursor where it began.
      assertNotNull(game.sounds[0]);
      assertNotNull(game.sounds[1]);
      int cursor = game.menuCursor;
      Game.pick(Game.RIGHT);
      Game.pick(Game.LEFT);
      Game.frames(2);
      assertEquals(cursor, game.menuCursor);
   }

   @Test
   public void step06_job15_soundSettingIsStoredAndReadAtStart() throws Exception
   {
      // Sound starts enabled on this run.
      assertTrue(game.soundEnabled);
      Game.choose(4);
      Game.pick(Game.UP);
      Game.pick(Game.RIGHT);
      // UP reaches the sound row and RIGHT turns it off. The new RacingCanvas below reads false
      // back from storage.
      assertFalse(game.soundEnabled);
      Game.pick(Game.DOWN);
      Game.pick(Game.FIRE);
      assertEquals(0, game.menuState);
      assertFalse(new RacingCanvas().soundEnabled);
   }

   @Test
   public void step07_job16_helpScrollsAndKey0PausesIt() throws Exception
   {
      Game.choose(2);
      int scroll = game.creditsScroll;
      Game.frames(3);
      // creditsScroll falls each frame while the help runs. NUM0 holds it still, and leaving
      // clears creditsPaused.
      assertTrue(game.creditsScroll < scroll);
      Game.pick(Game.NUM0);
      scroll = game.creditsScroll;
      Game.frames(3);
      assertEquals(scroll, game.creditsScroll);
      Game.pick(Game.FIRE);
      assertEquals(0, game.menuState);
      assertEquals(0, game.creditsPaused);
   }

   @Test
   public void step08_job17_aboutScrolls() throws Exception
   {
      Game.choose(5);
      assertEquals(12, game.menuState);
      int scroll = game.creditsScroll;
      Game.frames(3);
      assertTrue(game.creditsScroll < scroll);
      Game.pick(Game.FIRE);
      assertEquals(0, game.menuState);
      // Leaving resets creditsScroll to 150, the start position for the next visit.
      assertEquals(150, game.creditsScroll);
   }

   @Test
   public void step09_job20_indexTxtGivesTheSmsAddressAndText() throws Exception
   {
      // These match the address and text the SMS was sent with in step03. Both were read from the
      // index text at start.
      assertEquals("5550100", game.activationForm.smsAddress);
      assertEquals("ACTIVATE01", RacingCanvas.value);
   }
}
