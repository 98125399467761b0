import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest
{
   @Test
   public void startsHeadlessAndReachesNameEntry() throws Exception
   {
      RacingCanvas game = Game.start();
      assertSame(game, Midlet.display.getCurrent());
      assertEquals(1, game.screenState);
      assertEquals(9, game.menuState);
   }
}
