package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the operator's premium-SMS billing behind sms:// (MicroEmulator's Connector opens
 * org.microemu.cldc.SCHEME.Connection). It answers unpaid: send throws an IOException unless a
 * test's own call to deliver(true) lets it through. It keeps the last address and text it was
 * given.
 */
public class Connection implements ConnectionImplementation, MessageConnection
{
   private static boolean delivering = false;
   public static String   lastAddress;
   public static String   lastText;
   private String         address;

   public static void deliver(boolean on)
   {
      delivering = on;
   }

   public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
   {
      this.address = name.substring(name.indexOf("://") + 3);
      return this;
   }

   /**
    * Ignores type and always gives a TextMessage, unlike WMA's binary-message type.
    */
   public Message newMessage(String type)
   {
      return new TextMessage() {
         private String text;

         public String getPayloadText()
         {
            return this.text;
         }

         public void setPayloadText(String text)
         {
            this.text = text;
         }
      };
   }

   public void send(Message message) throws IOException
   {
      lastAddress = this.address;
      lastText = ((TextMessage)message).getPayloadText();
      // Fails every send until deliver(true), though the address and text are already stored.
      if (!delivering) {
         throw new IOException("unpaid");
      }
   }

   public void close()
   {
   }
}
