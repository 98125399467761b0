/*
 * Shows a full-screen dialog that, once the user confirms, sends one text message over the
 * wireless messaging API and keeps a count of sent messages in a record store. create builds the
 * instance, the caller fills the public fields, and show puts it on screen in state 0. Key and
 * pointer input drive a small state machine: 0 prompt, 1 sending, 2 success, 3 failed with retry.
 * setState rewraps the text for each state. For state 1 it starts a thread that sends and then
 * moves to state 2 or 3. The listener gets the payload back on success, or regains the screen on
 * cancel.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsFeeCanvas extends Canvas
{
   private int                    width;
   private int                    height;
   /**
    * Key codes that keyPressed compares against; pointer taps on the labels are turned into these
    * same codes.
    */
   private int                    confirmKey;
   private int                    cancelKey;
   /**
    * When true, the confirm label sits bottom-right and cancel bottom-left; when false, the sides
    * are reversed, for both drawing and hit testing.
    */
   private boolean                swapSoftKeys;
   private Display                display;
   private MessageConnection      smsConnection;
   private Font                   font;
   /**
    * 0 prompt, 1 sending, 2 success, 3 send failed; set only through setState so lines always
    * matches the state.
    */
   private byte                   state;
   /**
    * Cap for sentCount after a successful send, and the base of the &send placeholder, which shows
    * maxSendCount minus sentCount but never below 0.
    */
   public int                     maxSendCount;
   public int                     sentCount;
   /**
    * May contain &send and &sent, which wrapText replaces with the remaining and sent counts each
    * time state 0 is entered.
    */
   public String                  promptText;
   public String                  smsAddress;
   public String                  smsPayload;
   /**
    * Wrapped text for the current state, rebuilt by setState and drawn centred by paint.
    */
   private String[]               lines;
   /**
    * Opaque value given to show and handed back unchanged to listener.onDialogResult after a
    * successful send.
    */
   private Object                 payload;
   public RacingCanvas            listener;
   private static SmsFeeCanvas    instance;

   /**
    * A null display is rejected before any field is set. sentCount starts from the "fee_sms_sent"
    * store, or 0 when that store has no record or cannot be read.
    */
   private SmsFeeCanvas(int width, int height, int confirmKey, int cancelKey, boolean swapSoftKeys, Display display)
   {
      if (display == null) {
         throw new NullPointerException();
      }
      this.setFullScreenMode(true);
      this.confirmKey = confirmKey;
      this.cancelKey = cancelKey;
      this.swapSoftKeys = swapSoftKeys;
      this.display = display;
      this.width = width;
      this.height = height;
      this.font = Font.getDefaultFont();
      this.sentCount = loadCount("fee_sms_sent");
   }

   /**
    * Entering state 0 here rewraps promptText, so changes to the public fields made before show
    * are picked up.
    */
   public final void show(Object payload)
   {
      this.payload = payload;
      this.setState((byte)0);
      this.display.setCurrent(this);
   }

   /**
    * Only the keys meaningful in the current state do anything. In 0 and 3, confirm starts a send
    * and cancel returns to the game canvas. In 1, cancel closes the connection. In 2, confirm
    * reports success.
    */
   public final void keyPressed(int keyCode)
   {
      switch (this.state) {
         case 0:
            if (keyCode != this.confirmKey) {
               if (keyCode != this.cancelKey) {
                  break;
               }
               if (this.listener != null) {
                  this.listener.showCanvas();
                  break;
               }
               break;
            }
            this.setState((byte)1);
            break;
         // Cancel while sending only closes the open connection; the state itself is left for the
         // sending thread to change.
         case 1:
            if (keyCode != this.cancelKey) {
               break;
            }
            this.closeConnection();
            break;
         case 2:
            if (keyCode != this.confirmKey) {
               break;
            }
            if (this.listener != null) {
               this.listener.onDialogResult(this.payload);
               break;
            }
            break;
         // The failure state offers the same choices as the prompt, so confirm sends again and
         // cancel leaves.
         case 3:
            if (keyCode != this.confirmKey) {
               if (keyCode != this.cancelKey) {
                  break;
               }
               if (this.listener != null) {
                  this.listener.showCanvas();
                  break;
               }
               break;
            }
            this.setState((byte)1);
            break;
      }
   }

   /**
    * Each label's hit box is its text width by the font height, 5 pixels in from the bottom
    * corner, with all bounds exclusive. For example, a label 24 pixels wide on a 176-pixel-wide
    * screen is hit at right for x from 148 to 170.
    */
   public final void pointerPressed(int x, int y)
   {
      if (this.swapSoftKeys) {
         if ((x > this.width - 5 - this.font.stringWidth("确定")) && (x < this.width - 5) && (y > this.height - 5 - this.font.getHeight()) && (y < this.height - 5)) {
            this.keyPressed(this.confirmKey);
            return;
         }
         if ((x > 5) && (x < 5 + this.font.stringWidth("取消")) && (y > this.height - 5 - this.font.getHeight()) && (y < this.height - 5)) {
            this.keyPressed(this.cancelKey);
            return;
         }
      }
      else {
         if ((x > this.width - 5 - this.font.stringWidth("取消")) && (x < this.width - 5) && (y > this.height - 5 - this.font.getHeight()) && (y < this.height - 5)) {
            this.keyPressed(this.cancelKey);
            return;
         }
         if ((x > 5) && (x < 5 + this.font.stringWidth("确定")) && (y > this.height - 5 - this.font.getHeight()) && (y < this.height - 5)) {
            this.keyPressed(this.confirmKey);
         }
      }
   }

   public final void showNotify()
   {
      this.repaint();
   }

   /**
    * Black background and white text. Which labels appear follows the state: both in 0 and 3, only
    * cancel while sending, only confirm after success.
    */
   public final void paint(Graphics graphics)
   {
      graphics.setFont(this.font);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.width, this.height);
      graphics.setColor(16777215);
      this.drawLines(graphics, this.lines, 3);
      switch (this.state) {
         case 0:
         case 3:
            this.drawConfirm(graphics);
            this.drawCancel(graphics);
            break;
         case 1:
            this.drawCancel(graphics);
            break;
         case 2:
            this.drawConfirm(graphics);
            break;
      }
   }

   /**
    * Close errors are ignored and the field is cleared either way, so later calls do nothing until
    * a new connection is opened.
    */
   private void closeConnection()
   {
      if (this.smsConnection != null) {
         try {
            ((Connection)(this.smsConnection)).close();
         } catch (IOException e) {}
         this.smsConnection = null;
      }
   }

   /**
    * Every state wraps its text to the width minus 20, leaving 10 pixels each side, and repaints
    * at the end.
    */
   private void setState(byte newState)
   {
      this.state = newState;
      switch (this.state) {
         case 0:
            this.lines = this.wrapText(this.promptText, this.width - 20);
            break;
         case 1:
            this.lines = this.wrapText("发送中...", this.width - 20);
            // The send runs on its own thread so the dialog can still repaint and take cancel
            // while the message is going out.
            new Thread(new Runnable() {
               public final void run()
               {
                  try {
                     SmsFeeCanvas.setSmsConnection(SmsFeeCanvas.this, (MessageConnection)Connector.open(new StringBuffer().append("sms://").append(SmsFeeCanvas.getSmsAddress(SmsFeeCanvas.this)).toString(), 2, true));
                     TextMessage message;
                     (message = (TextMessage)SmsFeeCanvas.getSmsConnection(SmsFeeCanvas.this).newMessage("text")).setPayloadText(SmsFeeCanvas.getSmsPayload(SmsFeeCanvas.this));
                     SmsFeeCanvas.getSmsConnection(SmsFeeCanvas.this).send(message);
                     SmsFeeCanvas.closeSmsConnection(SmsFeeCanvas.this);
                     // The count rises by one per successful send but stops at maxSendCount. With
                     // a max of 2 and 2 already sent, it stays 2.
                     if (SmsFeeCanvas.getSentCount(SmsFeeCanvas.this) < SmsFeeCanvas.getMaxCount(SmsFeeCanvas.this)) {
                        SmsFeeCanvas.setSentCount(SmsFeeCanvas.this, SmsFeeCanvas.getSentCount(SmsFeeCanvas.this) + 1);
                     }
                     // Both the success and the failure path close the connection, switch state
                     // and save the count, so the stored value always follows the in-memory one.
                     SmsFeeCanvas.applyState(SmsFeeCanvas.this, (byte)2);
                     SmsFeeCanvas.saveCount("fee_sms_sent", SmsFeeCanvas.getSentCount(SmsFeeCanvas.this));
                  } catch (Exception e) {
                     SmsFeeCanvas.closeSmsConnection(SmsFeeCanvas.this);
                     SmsFeeCanvas.applyState(SmsFeeCanvas.this, (byte)3);
                     try {
                        SmsFeeCanvas.saveCount("fee_sms_sent", SmsFeeCanvas.getSentCount(SmsFeeCanvas.this));
                     } catch (Exception e1) {
                        e1.printStackTrace();
                     }
                  }
               }
            }).start();
            break;
         case 2:
            this.lines = this.wrapText("操作成功", this.width - 20);
            break;
         case 3:
            this.lines = this.wrapText("发送失败，是否重试？", this.width - 20);
            break;
      }
      this.repaint();
   }

   /**
    * Anchor 40 is RIGHT|BOTTOM and 36 is LEFT|BOTTOM, so the text hangs up and inward from a point
    * 5 pixels from the corner. drawCancel mirrors this on the other side.
    */
   private void drawConfirm(Graphics graphics)
   {
      if (this.swapSoftKeys) {
         graphics.drawString("确定", this.width - 5, this.height - 5, 40);
         return;
      }
      graphics.drawString("确定", 5, this.height - 5, 36);
   }

   private void drawCancel(Graphics graphics)
   {
      if (this.swapSoftKeys) {
         graphics.drawString("取消", 5, this.height - 5, 36);
         return;
      }
      graphics.drawString("取消", this.width - 5, this.height - 5, 40);
   }

   /**
    * Expands the placeholders, then cuts the text into lines no wider than maxWidth pixels, also
    * breaking at each newline. A null text gives an empty array, so paint then draws no lines.
    */
   private String[] wrapText(String text, int maxWidth)
   {
      Vector lineList = new Vector();
      if (text != null) {
         // With maxSendCount 3 and sentCount 1, "&send left" becomes "2 left" and "&sent" becomes
         // "1".
         String expanded = replaceAll(replaceAll(text, "&send", String.valueOf(Math.max(this.maxSendCount - this.sentCount, 0))), "&sent", String.valueOf(this.sentCount));
         // set after a line was cut by width, so an immediately following newline adds no empty line
         boolean afterWrappedLine = false;
         int length = expanded.length();
         int count = 0;
         int start = 0;
         while (start < length) {
            // Grows count while one more character would still fit below maxWidth, so count ends
            // as the widest fitting prefix. At least one character is always taken, so each pass
            // moves forward.
            do {
               count++;
            } while (count + start < length && this.font.substringWidth(expanded, start, count + 1) < maxWidth);
            int end = length - start > count ? start + count : length;
            String line = expanded.substring(start, end);
            // 10 is the newline character.
            int newline = line.indexOf(10);
            if (newline == -1) {
               afterWrappedLine = true;
               lineList.addElement(line);
            }
            else {
               // The next line starts just after the newline. For a line "ab\ncd" taken from start
               // 0 to end 5, with the newline at 2, end becomes 5 - 3 + 1 = 3.
               end = end - (line.length() - newline) + 1;
               line = line.substring(0, newline);
               // A newline right after a width-cut line would only repeat that break, so the empty
               // piece is dropped. A newline after a newline still yields an empty line.
               if (afterWrappedLine && line.length() == 0) {
                  afterWrappedLine = false;
               }
               else {
                  afterWrappedLine = false;
                  lineList.addElement(line);
               }
            }
            start = end;
            count = 0;
         }
      }
      String[] result = new String[lineList.size()];
      lineList.copyInto(result);
      return result;
   }

   /**
    * Replaces each non-overlapping match left to right. "a&sentb&sent" with "&sent"→"2" gives
    * "a2b2". An empty target returns the source at once, because indexOf of "" would match at the
    * same position forever.
    */
   private static String replaceAll(String source, String target, String replacement)
   {
      if (target.length() == 0) {
         return source;
      }
      StringBuffer buffer = new StringBuffer(source.length());
      int position = 0;
      int found;
      while ((found = source.indexOf(target, position)) != -1) {
         buffer.append(source.substring(position, found));
         buffer.append(replacement);
         position = found + target.length();
      }
      buffer.append(source.substring(position));
      return buffer.toString();
   }

   /**
    * Centres the block vertically in the space above the label row. With a 12-pixel font, spacing
    * 3, two lines and height 208, the block is 2·15−3 = 27 tall, so top is (208−12−5−27)>>1 = 82.
    * Anchor 17 is HCENTER|TOP around the screen's middle.
    */
   private void drawLines(Graphics graphics, String[] textLines, int spacing)
   {
      int top = (this.height - this.font.getHeight() - 5 - (textLines.length * (this.font.getHeight() + spacing) - spacing) >> 1);
      for (int i = 0; i < textLines.length; i++) {
         graphics.drawString(textLines[i], this.width >> 1, top + i * (this.font.getHeight() + spacing), 17);
      }
   }

   /**
    * Each call builds a new dialog and replaces the stored instance; the new one reads its count
    * from the record store again.
    */
   public static SmsFeeCanvas create(int width, int height, int confirmKey, int cancelKey, boolean swapSoftKeys, Display display)
   {
      instance = new SmsFeeCanvas(width, height, confirmKey, cancelKey, swapSoftKeys, display);
      return instance;
   }

   /**
    * Keeps the count as a single 4-byte big-endian int record. Errors are printed and ignored, and
    * the finally block closes the stream and the store on every path.
    */
   public static void saveCount(String storeName, int count)
   {
      RecordStore store = null;
      ByteArrayOutputStream output = null;
      try {
         store = RecordStore.openRecordStore(storeName, true);
         output = new ByteArrayOutputStream();
         new DataOutputStream(output).writeInt(count);
         byte[] record = output.toByteArray();
         // A new store gets its first record added, which takes id 1; after that, record 1 is
         // overwritten so the store never grows past one record.
         if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
         }
         else {
            store.setRecord(1, record, 0, record.length);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (output != null) {
            try {
               output.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * Returns the int in record 1, or 0 when the store is empty or any step fails. The finally
    * block still closes the store after the early return.
    */
   public static int loadCount(String storeName)
   {
      RecordStore store = null;
      ByteArrayInputStream input = null;
      try {
         store = RecordStore.openRecordStore(storeName, true);
         if (store.getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            input = new ByteArrayInputStream(record);
            int count = new DataInputStream(input).readInt();
            return count;
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (input != null) {
            try {
               input.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
      return 0;
   }

   /**
    * Static access to the instance's fields and methods, through which the sending thread's
    * Runnable reads the address, payload and counts and changes the connection, count and state.
    */
   public static String getSmsAddress(SmsFeeCanvas canvas)
   {
      return canvas.smsAddress;
   }

   public static void setSmsConnection(SmsFeeCanvas canvas, MessageConnection connection)
   {
      canvas.smsConnection = connection;
   }

   public static MessageConnection getSmsConnection(SmsFeeCanvas canvas)
   {
      return canvas.smsConnection;
   }

   public static String getSmsPayload(SmsFeeCanvas canvas)
   {
      return canvas.smsPayload;
   }

   public static void closeSmsConnection(SmsFeeCanvas canvas)
   {
      canvas.closeConnection();
   }

   public static int getSentCount(SmsFeeCanvas canvas)
   {
      return canvas.sentCount;
   }

   public static int getMaxCount(SmsFeeCanvas canvas)
   {
      return canvas.maxSendCount;
   }

   public static void setSentCount(SmsFeeCanvas canvas, int count)
   {
      canvas.sentCount = count;
   }

   public static void applyState(SmsFeeCanvas canvas, byte newState)
   {
      canvas.setState(newState);
   }
}
