/*
 * Checks the race rules two ways. The first two steps build track 1's TileMap directly for a 240
 * by 320 screen and query it. The later steps drive the launched game into a wall, through a slow
 * run and into a damage-out. Those steps share the static game, each starting where the one before
 * left it, so the name-ascending order must hold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the race rests on: the track's answers, checkpoint order, wall hits, a slow run and a
 * damage-out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest
{
   static RacingCanvas game;

   @BeforeClass
   public static void startGame() throws Exception
   {
      game = Game.start();
   }

   @Test
   public void step01_trackAnswersWallSlowingAndRoad() throws Exception
   {
      TileMap map = new TileMap(240, 320, 0); // track 1: tarmac, wall block at columns 3-4, rows 8-13
      // chooseDirection takes a pixel position and a unit direction. It gives 4, 8, 6 or 10 for a
      // wall ahead when moving up, down, right or left, 1 or 2 for the two slowing patches, and 0
      // for road or a wall out of reach.
      assertEquals(4, map.chooseDirection(56, 226, 0, -1)); // wall ahead, moving up
      assertEquals(8, map.chooseDirection(56, 120, 0, 1)); // moving down
      assertEquals(6, map.chooseDirection(40, 168, 1, 0)); // moving right
      assertEquals(10, map.chooseDirection(80, 168, -1, 0)); // moving left
      assertEquals(0, map.chooseDirection(88, 168, -1, 0)); // wall out of reach
      assertEquals(1, map.chooseDirection(88, 328, 0, -1)); // slowing patch, columns 5-6
      assertEquals(2, map.chooseDirection(232, 328, 0, -1)); // slowing patch, columns 14-15
      assertEquals(0, map.chooseDirection(160, 500, 0, -1)); // road
   }

   @Test
   public void step02_checkpointsCountOnlyInOrder() throws Exception
   {
      TileMap map = new TileMap(240, 320, 0); // checkpoints at pixel (160, 672) then (160, 336)
      // The second checkpoint is refused first, and the first one matches a few pixels off (170,
      // 680). A matched checkpoint never matches again, and targetIndex counts those passed.
      assertFalse(map.checkTarget(160, 336));
      assertTrue(map.checkTarget(170, 680));
      assertFalse(map.checkTarget(160, 672));
      assertTrue(map.checkTarget(160, 336));
      assertFalse(map.checkTarget(160, 336));
      assertEquals(2, map.targetIndex);
   }

   @Test
   public void step03_wallHitBouncesSpinsAndDamages() throws Exception
   {
      Game.pick(Game.FIRE);
      SmsFeeCanvas.saveCount("zhengban", 1); // the test's own activation
      Game.choose(0);
      Game.choose(0);
      Game.startRace();
      Game.hold(Game.UP);
      Game.hold(Game.RIGHT);
      // direction is an 8-bit angle, so 56 to 127 is roughly a quarter turn right. Releasing RIGHT
      // then drives straight into the wall.
      Game.waitFor(() -> game.car.direction >= 56 && game.car.direction < 128, 10000);
      Game.release(Game.RIGHT);
      // A negative speed is the bounce back off the wall.
      Game.waitFor(() -> game.car.speed < 0, 10000); // the right-hand wall
      Game.release(Game.UP);
      assertTrue(game.car.spinTicks > 0);
      int damage = 0;
      for (int i = 0; i < 6; i++) {
         damage += game.car.damage[i];
      }
      assertTrue(damage >= 3); // a hit above 70 costs three parts at least one each
   }

   @Test
   public void step04_slowRunMissesEveryRecord() throws Exception
   {
      Game.press(Game.SOFT_LEFT);
      Game.choose(2); // restart: damage back as it was before the race
      assertEquals(0, game.car.damage[0] + game.car.damage[2] + game.car.damage[4]);
      Game.waitFor(() -> game.raceTicks > 360, 30000); // slower than the fifth record, 350
      Game.drive();
      assertEquals(1, game.raceState);
      assertEquals(-1, game.highlightedRank);
      Game.results();
      Game.frames(2);
      // A run that misses every record offers two items and leaves round 1 as the open round.
      assertEquals(2, game.menuItemCount);
      assertEquals(1, game.unlockedRound);
      Game.choose(0); // retry
      assertEquals(2, game.menuState);
   }

   @Test
   public void step05_damageOutEndsTheRaceAndPutsThePartsBack() throws Exception
   {
      Game.startRace();
      game.car.damage[5] = 3; // damage the car took before this race
      Game.pick(Game.SOFT_LEFT);
      Game.choose(2); // restart takes the damage back to the race's start
      for (int i = 0; i < 6; i++) {
         // All six parts at 10 end the race with raceState 2, without crossing the finish.
         game.car.damage[i] = 10;
      }
      Game.waitFor(() -> game.raceState == 2, 5000);
      assertEquals(-1, game.highlightedRank);
      Game.results();
      assertEquals(0, game.car.damage[0]);
      // Part 5 reads 0, not the 3 written after the race began. The restart had already put the
      // start values back, and the damage-out restores them again.
      assertEquals(0, game.car.damage[5]);
   }
}
