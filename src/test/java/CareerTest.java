/*
 * Drives one career through the running game, from name entry to the second tier. Each step leaves
 * the canvas where the next one expects it, so the name-ascending method order must hold and no
 * step can run alone. The steps share the static game and firstRaceTicks, which carries a winning
 * race's time into later checks. Every step acts through Game's key helpers and then reads the
 * canvas's public fields. Several steps write those fields directly to set up a case.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One career played in order: each step starts where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest
{
   static RacingCanvas game;
   /**
    * Raw raceTicks of the last won race, set in step04 and step07, then compared with the rank
    * table and with the saved total.
    */
   static long firstRaceTicks;

   @BeforeClass
   public static void startGame() throws Exception
   {
      game = Game.start();
   }

   private static boolean hasSave() throws Exception
   {
      // listRecordStores gives null when the suite has no record stores at all, hence the null
      // check before the name lookup.
      String[] stores = RecordStore.listRecordStores();
      return stores != null && Arrays.asList(stores).contains("SaveGame");
   }

   @Test
   public void step01_job02_nameEntryKeepsTheTypedName() throws Exception
   {
      // A fresh launch opens on name entry, menuState 9, before the main menu.
      assertEquals(9, game.menuState);
      Game.pick(Game.UP);
      assertEquals("______", game.playerName);
      int[] steps = {2, 3, 4, 2, 3, 4}; // '_' stepped down to a, b, c
      // Each column is stepped DOWN steps[i] times, then RIGHT moves on, so the six passes fill
      // all six characters.
      for (int i = 0; i < 6; i++) {
         for (int j = 0; j < steps[i]; j++) {
            Game.pick(Game.DOWN);
         }
         Game.pick(Game.RIGHT);
      }
      // After two FIRE presses the menu is back at state 0 with the typed name kept.
      Game.pick(Game.FIRE);
      Game.pick(Game.FIRE);
      assertEquals("abcabc", game.playerName);
      assertEquals(0, game.menuState);
   }

   @Test
   public void step02_job05_newGameAsksBeforeDeletingTheSave() throws Exception
   {
      // With the count 1 stored under zhengban, New Game goes straight to car setup instead of the
      // activation form.
      SmsFeeCanvas.saveCount("zhengban", 1); // the test's own activation
      Game.choose(0);
      assertEquals(1, game.menuState);
      assertEquals(1, game.tier);
      Game.choose(2); // save and leave
      assertTrue(hasSave());
      // After saving, the main menu's cursor rests on item 1, Continue.
      assertEquals(1, game.menuCursor);
      Game.choose(0);
      // With a save present, New Game first asks in menuState 7: item 0 keeps the save, item 1
      // deletes it and reopens name entry.
      assertEquals(7, game.menuState);
      Game.choose(0); // no
      assertEquals(0, game.menuState);
      assertTrue(hasSave());
      Game.choose(0);
      Game.choose(1); // yes
      assertEquals(9, game.menuState);
      assertFalse(hasSave());
      // FIRE keeps the offered name, which shows name entry reopened with the earlier name.
      Game.pick(Game.FIRE);
      assertEquals("abcabc", game.playerName);
      Game.choose(0);
      assertEquals(1, game.menuState);
   }

   @Test
   public void step03_job07_carSetupBrowsesTheCars() throws Exception
   {
      Game.pick(Game.DOWN);
      // DOWN on car setup moves selectedCar to the next car.
      assertEquals(1, game.selectedCar);
      Game.pick(Game.FIRE); // car 1 is locked in tier 1
      assertEquals(1, game.menuState);
      Game.pick(Game.UP);
      assertEquals(0, game.selectedCar);
      Game.choose(1);
      assertEquals(3, game.menuState);
      Game.choose(1); // back to car setup
      assertEquals(1, game.menuState);
      Game.choose(0);
      assertEquals(2, game.menuState);
      Game.choose(5); // back, saving
      assertEquals(1, game.menuState);
      assertTrue(hasSave());
   }

   @Test
   public void step04_job08_topSpeedLevelsRaiseTheTopSpeed() throws Exception
   {
      Game.choose(1);
      assertEquals(3, game.menuState);
      Game.pick(Game.UP); // the top-speed row
      for (int i = 0; i < 11; i++) {
         Game.pick(Game.RIGHT);
      }
      // upgradeLevels is indexed by row, then car: [2][0] is car 0's top speed. Eleven presses
      // leave level 10, so one press counted nothing.
      assertEquals(10, game.upgradeLevels[2][0]);
      Game.pick(Game.UP); // acceleration: no points left
      Game.pick(Game.RIGHT);
      // The acceleration row stays at level 0 because no points are left to spend.
      assertEquals(0, game.upgradeLevels[1][0]);
      Game.pick(Game.DOWN);
      Game.pick(Game.DOWN);
      Game.choose(0);
      assertEquals(2, game.menuState);
      Game.startRace();
      // Without levels car 0 is capped at 135.
      assertTrue(Game.drive() > 135);
      // raceTicks at the finish is the time the results step expects in first rank and in
      // totalTime.
      firstRaceTicks = game.raceTicks;
   }

   @Test
   public void step05_job11_resultsRankTheWinAndOfferRetry() throws Exception
   {
      Game.results();
      // Rank 0 highlighted means the run beat every default record of track 1, pushing RACERA down
      // to second place.
      assertEquals(0, game.highlightedRank);
      assertEquals("abcabc", game.rankNames[0]);
      assertEquals(firstRaceTicks, game.rankTimes[0]);
      assertEquals("RACERA", game.rankNames[1]);
      assertEquals(firstRaceTicks, game.totalTime);
      assertEquals(2, game.unlockedRound);
      Game.choose(2); // retry
      assertEquals(2, game.menuState);
      // Here retry takes the opened round back to 1 and clears the total; step11 shows an earlier
      // car keeps the total instead.
      assertEquals(1, game.unlockedRound);
      assertEquals(0, game.totalTime);
   }

   @Test
   public void step06_job09_stageSelectLoadsTheOpenTrack() throws Exception
   {
      assertEquals(0, game.menuCursor);
      Game.pick(Game.RIGHT);
      Game.pick(Game.FIRE); // track 2 is locked
      assertEquals(2, game.menuState);
      Game.pick(Game.LEFT);
      Game.startRace();
      // Track 1 is 20 by 64 tiles. The car starts at pixel column 160, stored as 160 << 8 = 40960,
      // the same x as the first checkpoint.
      assertEquals(20, game.track.tileColumns);
      assertEquals(64, game.track.tileRows);
      assertEquals(160 << 8, game.car.posX);
      assertEquals(160, game.track.targetX[0]);
      assertEquals("RACERA", game.rankNames[0]);
      // The retry reloaded track 1's default records: RACERA at 270 ticks, with a lap limit of
      // 100.
      assertEquals(270, game.rankTimes[0]);
      assertEquals(100, game.lapLimits[0]);
   }

   @Test
   public void step07_job10_raceRunsThroughBothCheckpointsIntoTheFinish() throws Exception
   {
      // Each POUND press flips showHud.
      Game.press(Game.POUND);
      assertFalse(game.showHud);
      Game.press(Game.POUND);
      assertTrue(game.showHud);
      Game.hold(Game.UP);
      // Throttles until the car is above pixel row 900, that is posY below 900 << 8 = 230400.
      Game.waitFor(() -> game.car.posY < 900 << 8, 10000);
      Game.release(Game.UP);
      game.hideNotify(); // losing focus pauses
      assertTrue(game.paused);
      Game.choose(0); // continue
      assertFalse(game.paused);
      // SOFT_LEFT pauses as losing focus does. On the pause menu, item 0 continues and item 2
      // restarts.
      Game.press(Game.SOFT_LEFT);
      assertTrue(game.paused);
      Game.choose(2); // restart
      assertFalse(game.paused);
      // Restart returns the car to its start column and keeps track 1's records and lap limits.
      assertEquals(160 << 8, game.car.posX);
      assertEquals(270, game.rankTimes[0]); // still track 1's records
      assertEquals(100, game.lapLimits[0]);
      Game.drive();
      assertEquals(1, game.raceState);
      assertNotEquals(-1, game.lapTimes[0]);
      assertNotEquals(-1, game.lapTimes[1]);
      // An unreached lap time reads -1. The first two are set, and the three splits add up to the
      // whole raceTicks.
      assertEquals(game.raceTicks, game.lapTimes[0] + game.lapTimes[1] + game.lapTimes[2]);
      assertEquals(0, game.highlightedRank);
      firstRaceTicks = game.raceTicks;
   }

   @Test
   public void step08_job12_repairClearsThePartWhenGoingOn() throws Exception
   {
      Game.results();
      game.car.damage[1] = 4; // a damaged tyre
      Game.choose(0);
      assertEquals(5, game.menuState);
      // Winning track 1 leaves 30 points. One step of tyre repair costs 4, and LEFT refunds it:
      // 30, then 26, then 30.
      assertEquals(30, game.points);
      for (int i = 0; i < 5; i++) {
         Game.pick(Game.UP); // down the list to the tyre
      }
      // selectedItem 1 is the tyre, the same index as damage[1].
      assertEquals(1, game.selectedItem);
      Game.pick(Game.RIGHT);
      assertEquals(26, game.points);
      Game.pick(Game.LEFT);
      assertEquals(30, game.points);
      Game.pick(Game.RIGHT);
      for (int i = 0; i < 5; i++) {
         Game.pick(Game.DOWN);
      }
      // selectedItem -1 is the row past the list, from which choose(0) leaves the screen.
      assertEquals(-1, game.selectedItem);
      Game.choose(0); // back to the results, on next
      assertEquals(4, game.menuState);
      assertEquals(4, game.car.damage[1]);
      Game.choose(1);
      // The bought repair is applied only when going on. Damage stays 4 on the results screen and
      // clears on next, which opens stage select with the cursor on round 2.
      assertEquals(0, game.car.damage[1]);
      assertEquals(2, game.menuState);
      assertEquals(1, game.menuCursor);
   }

   @Test
   public void step09_job06_continueLoadsTheSavedCareer() throws Exception
   {
      Game.choose(5);
      game.car.damage[3] = 5;
      Game.choose(2); // save and leave
      assertEquals(0, game.menuState);
      // Overwrites every saved field in memory, so Continue can pass only by reading them back
      // from the record store.
      game.playerName = "zzzzzz";
      game.tier = 3;
      game.unlockedRound = 5;
      game.upgradeLevels[2][0] = 0;
      game.car.damage[3] = 0;
      game.totalTime = 0;
      Game.choose(1);
      assertEquals(1, game.menuState);
      assertEquals("abcabc", game.playerName);
      assertEquals(1, game.tier);
      assertEquals(2, game.unlockedRound);
      assertEquals(10, game.upgradeLevels[2][0]);
      assertEquals(5, game.car.damage[3]);
      assertEquals(firstRaceTicks, game.totalTime);
      // Clears the damage again so the championship races start undamaged.
      game.car.damage[3] = 0;
   }

   @Test
   public void step10_job13_championshipEntersTheTotalAndUnlocksTheNextCar() throws Exception
   {
      Game.choose(0);
      // Wins each open round in turn. loadedTrack 4 is the fifth track: there next is not chosen,
      // and the championship ends.
      while (game.unlockedRound <= 5) {
         Game.startRace();
         Game.drive();
         Game.results();
         assertEquals(0, game.highlightedRank);
         if (game.loadedTrack < 4) {
            Game.choose(1);
         }
      }
      Game.frames(2);
      // After the fifth win, the results screen offers a single item.
      assertEquals(1, game.menuItemCount);
      // Kept before FIRE so the stored table can be compared with it after the menu moves on.
      long total = game.totalTime;
      Game.pick(Game.FIRE);
      assertEquals(6, game.menuState);
      Game.pick(Game.FIRE);
      assertEquals(0, game.menuState);
      // The championship leads through menuState 6 back to the main menu, in tier 2 with round 1
      // open.
      assertEquals(2, game.tier);
      assertEquals(1, game.unlockedRound);
      Game.choose(3); // high scores, from the stored record now
      // The total now heads the stored table, and both neighbouring entries still hold the default
      // CHAMPA.
      assertEquals("abcabc", game.rankNameTable[0][0]);
      assertEquals(total, game.rankTimeTable[0][0]);
      assertEquals("CHAMPA", game.rankNameTable[1][0]);
      assertEquals("CHAMPA", game.rankNameTable[0][1]);
   }

   @Test
   public void step11_job11_retryWithAnEarlierCarKeepsTheRound() throws Exception
   {
      Game.pick(Game.FIRE); // back from the high scores
      Game.choose(1); // continue in tier 2
      // Continuing in tier 2 starts on car 0, an earlier car than the one just unlocked.
      assertEquals(0, game.selectedCar);
      Game.choose(0);
      Game.startRace();
      Game.drive();
      Game.results();
      assertEquals(0, game.highlightedRank);
      long total = game.totalTime;
      Game.choose(2); // retry
      assertEquals(2, game.menuState);
      assertEquals(1, game.unlockedRound);
      // With an earlier car, retry leaves round 1 open and the total unchanged, unlike step05.
      assertEquals(total, game.totalTime);
   }

   @Test
   public void step12_job11_lossOnTheFifthTrackWithAnEarlierCarOffersItsFourItems() throws Exception
   {
      Game.startRace(4); // any track is open to an earlier car
      // Waits until this run is slower than the track's fifth record, so the finish cannot enter
      // the table.
      Game.waitFor(() -> game.raceTicks > game.rankTimes[4], 60000);
      Game.drive();
      Game.results();
      assertEquals(-1, game.highlightedRank);
      Game.frames(2);
      // This loss offers four items, against two for the plain slow run in RulesTest.
      assertEquals(4, game.menuItemCount);
      Game.choose(0); // repair
      assertEquals(5, game.menuState);
      assertEquals(2, game.tier);
   }
}
