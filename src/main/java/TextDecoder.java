/**
 * Stand-in for the decoder of the text that loadIndexConfig hides: it decodes nothing and hands
 * the text's bytes back unchanged.
 */
public final class TextDecoder
{
   public static byte[] decode(String text)
   {
      // getBytes uses the platform default charset, so non-ASCII text encodes per JVM setting.
      return text.getBytes();
   }
}
