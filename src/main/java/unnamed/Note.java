/*
 * Holds one message's fields and, on first use, caches a short one-line preview of its body.
 */
package unnamed;

import multime.MultiME;

/**
 * Объект Note инкапсулирует одно сообщение.
 */
public final class Note {

  private String preview;
  public String body;
  public String subject;
  public String sender;
  public byte kind;

  static {
    MultiME.classLoaded("ga");
  }

  public final String getPreview() {
    if (preview != null) return preview;
    preview = body;
    // A body over 20 characters keeps 20 of them plus "...", so 25 characters become 23; body must
    // be set before the first call.
    if (body.length() > 20) preview = body.substring(0, 20) + "...";
    preview = preview.replace('\n', ' ').replace('\r', ' ');
    return preview;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ga");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
