package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API, which no registry serves: a message carrying text.
 */
public interface TextMessage extends Message
{
   String getPayloadText();

   void setPayloadText(String text);
}
