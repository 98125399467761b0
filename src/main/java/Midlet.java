/*
 * Starts the game when the platform starts the MIDlet. It stores the display and its own instance
 * in static fields, starts the game canvas thread and puts that canvas on screen. exitApp ends the
 * application through the stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet
{
   public static Midlet  instance = null;
   public static Display display  = null;

   public void startApp()
      throws MIDletStateChangeException
   {
      display = Display.getDisplay(this);
      instance = this;
      RacingCanvas.instance.startThread();
      display.setCurrent(RacingCanvas.instance);
   }

   public void destroyApp(boolean unconditional)
      throws MIDletStateChangeException
   {
   }

   public void pauseApp()
   {
   }

   /**
    * If destroyApp throws, only the message is printed and notifyDestroyed is not called.
    * Otherwise the platform is told the MIDlet is finished and instance becomes null.
    */
   public static void exitApp()
   {
      try {
         instance.destroyApp(true);
      } catch (Exception e) {
         System.out.println("Error: " + e.getMessage());
         return;
      }
      instance.notifyDestroyed();
      instance = null;
   }
}
