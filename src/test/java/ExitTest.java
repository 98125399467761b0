/*
 * Launches afresh, keeps the name, wraps the main menu left to Exit, fires it and checks that the
 * MIDlet instance and game thread are both cleared.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Exit ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest
{
   @Test
   public void job18_exitDestroysTheMidlet() throws Exception
   {
      RacingCanvas game = Game.start();
      Game.pick(Game.FIRE); // keep the default name
      Game.pick(Game.LEFT); // the strip wraps round to Exit
      Game.settle();
      Game.hold(Game.FIRE); // no frame follows once the game has gone
      Game.waitFor(() -> Midlet.instance == null, 5000);
      assertNull(game.gameThread);
   }
}
