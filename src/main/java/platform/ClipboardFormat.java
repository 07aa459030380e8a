/*
 * Maps a MIME type to its clipboard format: only "text/plain" yields PLAIN_TEXT, and anything else
 * throws NoSuchFieldException.
 */
package platform;


public enum ClipboardFormat {
  PLAIN_TEXT;

  public static ClipboardFormat ofMimeType(String mimeType) throws NoSuchFieldException {
    for (ClipboardFormat format : ClipboardFormat.values()) {
      if ("text/plain".equals(mimeType)) {
        return format;
      }
    }
    throw new NoSuchFieldException("No such ClipboardContentFormat: " + mimeType);
  }
}
