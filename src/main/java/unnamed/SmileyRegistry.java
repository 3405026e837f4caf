/*
 * Loads smiley definitions from "/smiles.txt", whose first line is a decimal count passed to the
 * image set loaded from "/smiles.png". The rest of the file is parsed into parallel static arrays.
 * Each definition line gives one image and any number of text tokens, and that line's index
 * selects the image. paintWithSmileys repeatedly finds the earliest token in the text, draws the
 * plain text before it and then the image for its line. All state is static: the shared instance
 * serves only loadSmileys, and the picker is built from the loaded arrays on first use.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import multime.MultiME;

/** Loads smiley definitions and renders text with smileys. */
public final class SmileyRegistry {
  /** Custom set of smiley images. */
  private static SmileyImageSet smileyImageSet;
  /** Indexed smiley occurences. */
  private static Vector matches;
  /** Code arrays. */
  private static int[] smileyCodes;
  /** Text arrays. */
  private static String[] smileyTexts;
  /** Name arrays. */  
  private static String[] smileyNames;
  /** Needle/code arrays. */
  private static int[] smileyIndices;
  /** Search needle arrays. */
  private static String[] searchTokens;
  /** Search progress control array. */
  private static boolean[] tokenActive;
  /** Shared instance. */
  public static SmileyRegistry instance;
  /** Lazily created smiley picker. */
  private static SmileyPicker smileyPicker;

  static {
    MultiME.classLoaded("dj");
    matches = new Vector();
    instance = new SmileyRegistry();
  }

  /** Singleton, no instances here. */
  private SmileyRegistry() {
  }

  /** Parses smiley list to match up images to their searchable representation.
   * @param text definition
   */
  private static void parseSmileyList(String text, Vector searchList, Vector smileyList) {
    // Example line "happy :-),:)": "happy" is not an integer, so it becomes the image name and
    // state 5 starts. The comma emits ":-)" as the line's smiley entry and search token, and the
    // newline adds ":)" as a search token only; lineIndex becomes 1.
    int lineIndex = 0;
    int tokenStart = 0;
    String image = "";
    /*
       0=begin token
       1=1st character parsed
       2=skipped 1st space, pos=beginning of image
       3=reading image token
       4=reading quoted image token
       5=reading first search token
       6=reading more tokens in current image
     */
    int state = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (state) {
        case 0:
                if (c == '\"') {
                  state = 4;
                  tokenStart = i + 1;
                } else if (c != ' ') {
                  state = 1;
                  tokenStart = i;
                }
                break;
        case 1:
                if (c == ' ') {
                  state = 2;
                  // A leading integer is only validated and then discarded, and the next token,
                  // plain or quoted, becomes the image name.
                  image = text.substring(tokenStart, i).trim();
                  tokenStart = i + 1;
                  // check whether integer
                  try {
                    Integer.parseInt(image);
                  } catch (Exception e) {
                    state = 5;
                  }
                }
                break;
        case 2:
                if (c == '\"') {
                  state = 4;
                  tokenStart = i + 1;
                } else if (c != ' ') {
                  state = 3;
                  tokenStart = i;
                }
                break;
        case 4:
                if (c == '\"') {
                  state = 5;
                  image = text.substring(tokenStart, i).trim();
                  tokenStart = i + 1;
                }
                break;
        case 3:
                if (c == ' ') {
                  state = 5;
                  image = text.substring(tokenStart, i).trim();
                  tokenStart = i + 1;
                }
                break;
        case 5:
                switch (c) {
                  case ',':
                          String token = text.substring(tokenStart, i).trim();
                          if (0 != token.length()) {
                            state = 6;
                            // Only the first token of a line becomes a smiley entry; an empty
                            // image name falls back to that token.
                            smileyList.addElement(new Object[]{new Integer(lineIndex), token, image});
                            searchList.addElement(new Object[]{token, new Integer(lineIndex)});
                            if (0 == image.length()) {
                              image = token;
                            }
                          }
                          tokenStart = i + 1;
                          break;
                  case '\n':
                          // Tokens are emitted only at a comma or newline, so a line's last token
                          // depends on the trailing newline that loadSmileys appends.
                          state = 0;
                          token = text.substring(tokenStart, i).trim();
                          if (0 != token.length()) {
                            smileyList.addElement(new Object[]{new Integer(lineIndex), token, image});
                            searchList.addElement(new Object[]{token, new Integer(lineIndex)});
                            if (0 == image.length()) {
                              image = token;
                            }
                          }
                          lineIndex++;
                          break;
                }
                break;
        case 6:
                switch (c) {
                  case ',':
                          String token = text.substring(tokenStart, i).trim();
                          if (0 != token.length()) {
                            searchList.addElement(new Object[]{token, new Integer(lineIndex)});
                          }
                          tokenStart = i + 1;
                          break;
                  case '\n':
                          state = 0;
                          token = text.substring(tokenStart, i).trim();
                          if (0 != token.length()) {
                            searchList.addElement(new Object[]{token, new Integer(lineIndex)});
                          }
                          lineIndex++;
                          break;
                }
                break;
      }
    }
  }

  /** Loads smileys from one image or one set of images. */
  public final void loadSmileys() {
    Vector searchList = new Vector();
    Vector smileyList = new Vector();
    System.gc();
    long prevFreeMemory = Runtime.getRuntime().freeMemory();
    InputStream is;
    // Without the resource the method returns early, leaving the registry unloaded.
    if (null == (is = MultiME.getResourceAsStream(getClass(), "/smiles.txt", "dj"))) {
      return;
    }
    int smileyCount;
    try {
      DataInputStream dis;
      smileyCount = readDecimal(dis = new DataInputStream(is));
      smileyImageSet = new SmileyImageSet();
      smileyImageSet.load("/smiles.png", smileyCount, smileyCount);
      if (0 == smileyImageSet.getSize()) {
        // An empty image set is turned into an exception so the catch below clears smileyImageSet
        // and isLoaded stays false.
        throw new Exception();
      }
      // trim white space on both sides and terminate with a newline
      byte[] bytes = new byte[dis.available()];
      dis.read(bytes);
      // Trimming and then appending one newline makes the last definition line end like the
      // others.
      parseSmileyList(new StringBuffer().append(StringUtil.decodeText(bytes, 0, bytes.length).trim()).append('\n').toString(), searchList, smileyList);
      dis.close();
    } catch (Exception e) {
      smileyImageSet = null;
      try {
        is.close();
      } catch (Exception e2) {
      }
      return;
    }
    try {
      is.close();
    } catch (Exception e) {
    }
    // Rebinds smileyCount from the header value to the number of parsed definitions.
    smileyCount = smileyList.size();
    smileyCodes = new int[smileyCount];
    smileyTexts = new String[smileyCount];
    smileyNames = new String[smileyCount];
    for (int i = 0; i < smileyCount; i++) {
      Object[] o = (Object[])smileyList.elementAt(i);
      smileyCodes[i] = ((Integer)o[0]).intValue();
      smileyTexts[i] = (String)o[1];
      smileyNames[i] = (String)o[2];
    }
    int searchCount = searchList.size();
    searchTokens = new String[searchCount];
    smileyIndices = new int[searchCount];
    tokenActive = new boolean[searchCount];
    for (int i = 0; i < searchCount; i++) {
      Object[] o = (Object[])searchList.elementAt(i);
      searchTokens[i] = (String)o[0];
      smileyIndices[i] = ((Integer)o[1]).intValue();
    }
    // Both debug lines log the free memory lost since loading began, before and after the
    // temporary vectors are emptied.
    Log.debug(new StringBuffer().append("Emotions used (full): ").append(prevFreeMemory - Runtime.getRuntime().freeMemory()).toString());
    smileyList.removeAllElements();
    searchList.removeAllElements();
    System.gc();
    Log.debug(new StringBuffer().append("Emotions used: ").append(prevFreeMemory - Runtime.getRuntime().freeMemory()).toString());
    System.gc();
  }
  
  /** @return <code>true</code> if smileys can be rendered */
  public static boolean isLoaded() {
    return (null != smileyImageSet);
  }

  /** Reads a decimal number and skips the rest of the line.
   * @param dis stream
   * @return corresponding integer
   * @throws IOException if reading from stream fails
   */
  private static int readDecimal(DataInputStream dis) throws IOException {
    int value = 0;
    byte theChar = dis.readByte();
    // Example: bytes "12\r\n" give 12 and consume the whole line; a line starting with a non-digit
    // gives 0. Reaching the stream end throws EOFException from readByte.
    while (theChar >= '0' && theChar <= '9') {
      value = value * 10 + (theChar - '0');
      theChar = dis.readByte();
    }
    while (theChar != '\n') {
      theChar = dis.readByte();
    }
    return value;
  }

  /** Renders text, replacing known smiley tokens with their images; one text at a time (the search state is shared).
   * @param screen screen to render on
   * @param renderer where to render to
   * @param text to render
   * @param textStyle style of plain text parts
   * @param joinFlags not used
   * @param offset passed on to the renderer
   */
  public static synchronized void paintWithSmileys(ListScreen screen, TextRenderer renderer, String text, byte textStyle, int joinFlags, int offset) {
    // Smileys are drawn only when settings flag 141 is set and an image set is loaded; otherwise
    // the text is drawn plainly.
    if (FlagSettings.getFlag(141) && isLoaded()) {
      for (int i = tokenActive.length - 1; i >= 0; i--) {
        tokenActive[i] = true;
      }
      int textIndex = 0;
      while (true) {
        // collect the next occurrence of every token still found in the text
        matches.removeAllElements();
        int tokenCount = searchTokens.length;
        for (int i = 0; i < tokenCount; i++) {
          if (tokenActive[i]) {
            String token = searchTokens[i];
            int found = text.indexOf(token, textIndex);
            if (found == -1) {
              tokenActive[i] = false;
            } else {
              matches.addElement(new int[]{found, token.length(), smileyIndices[i]});
            }
          }
        }
        if (matches.isEmpty()) {
          break;
        }
        int bestIndex = 100000;
        int[] bestMatch = null;
        // find the occurrence closest to the current position
        for (int i = 0, size = matches.size(); i < size; i++) {
          int[] match = (int[])matches.elementAt(i);
          if (match[0] < bestIndex) {
            bestIndex = match[0];
            bestMatch = match;
          }
        }
        // draw text from current textIndex, bestIndex
        if (textIndex != bestIndex) {
          renderer.drawText(screen, text.substring(textIndex, bestIndex), textStyle, 0, offset);
        }
        // draw smiley at position
        SmileyImage image = smileyImageSet.getImage(bestMatch[2]);
        renderer.drawSmiley(screen, image, text.substring(bestIndex, bestIndex + bestMatch[1]), image.width, image.height, offset);
        // put cursor after identified smiley
        textIndex = bestIndex + bestMatch[1];
      }
      // print remaining text
      int length = text.length();
      // Draws whatever follows the last smiley, or the whole text when none matched.
      if (length != textIndex) {
        renderer.drawText(screen, text.substring(textIndex, length), textStyle, 0, offset);
      }
      return;
    }
    // fallback, just go through
    renderer.drawText(screen, text, textStyle, 0, offset);
  }

  /** Opens emotions selector.
   * @param callback to send results to when user decided to select*/
  public static void showSmileyPicker(SmileyCallback callback) {
    if (!isLoaded()) {
      return;
    }
    if (null == smileyPicker) {
      // Built once from the arrays present at that moment; later calls only swap the callback.
      smileyPicker = new SmileyPicker(smileyImageSet, smileyNames, smileyTexts);
    }
    smileyPicker.callback = callback;
    smileyPicker.show();
  }

  public static void staticClinitSuperClone() {
    // Restores the same state as the static initializer.
    MultiME.classLoaded("dj");
    matches = new Vector();
    instance = new SmileyRegistry();
  }

  public static void staticSuperCleaningRoutine() {
    // After this, isLoaded returns false and the picker is rebuilt on its next use.
    smileyImageSet = null;
    matches = null;
    smileyCodes = null;
    smileyTexts = null;
    smileyNames = null;
    smileyIndices = null;
    searchTokens = null;
    tokenActive = null;
    smileyPicker = null;
  }
}
