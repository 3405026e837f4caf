/*
 * Edits an account's extended status, chosen from up to 100 slots whose titles and texts are kept
 * per protocol in a record store named after the protocol plus "-xstatus". The constructor loads
 * both arrays. onMenuSelect asks for a slot's title, and onRequestDone or onFormSubmit hand the
 * result to saveStatus, which stores it, applies it to the account and refreshes the app.
 */
package unnamed;

import multime.MultiME;

/**
 * Объект StatusEditor позволяет изменить статус XStatus.
 */
public final class StatusEditor implements FormListener, SelectListener, RequestListener {
  public Account owner;
  public Menu menu;
  private int selectedIndex;
  private Request request;
  private String titles[];
  private String statusTexts[];

  static {
    MultiME.classLoaded("fz");
  }

  public StatusEditor(Account owner) {
    menu = new Menu();
    this.owner = owner;
    selectedIndex = owner.owner.mood;
    titles = new String[100];
    statusTexts = new String[100];
    RecordStore rs = null;
    try {
      rs = new RecordStore(protocolName() + "-xstatus");
      rs.open(false);
      rs.read(titles, statusTexts);
      rs.close();
    } catch (Exception e) {
      // On a failed load the arrays stay all null, and the store is closed if it was opened.
      if (rs != null) rs.close();
    }
  }

  public final void onMenuSelect(Screen src, Menu menu, int index) {
    selectedIndex = index;
    // Index -1 clears the status with empty strings and stores nothing.
    if (-1 == index) {
      saveStatus("", "");
      App.getInstance().back();
      return;
    }
    // The title limit is 32 characters for MrimAccount, 128 for IcqAccount and 512 otherwise.
    int length = 512;
    if (owner instanceof MrimAccount) length = 32;
    if (owner instanceof IcqAccount) length = 128;
    request = (new Request()).configure("l3", length);
    request.setText(titles[selectedIndex]);
    request.setListener(this);
    request.show();
  }

  private String protocolName() {
    if (owner instanceof IcqAccount) return "icq";
    if (owner instanceof MrimAccount) return "mrim";
    if (owner instanceof JabberAccount) return "jabber";
    return "";
  }

  private void saveStatus(String title, String text) {
    // The slot is stored encoded with Codec.encode, while the account gets the plain strings.
    if (selectedIndex >= 0) {
      titles[selectedIndex] = Codec.encode(title);
      statusTexts[selectedIndex] = Codec.encode(text);
      RecordStore rs = null;
      try {
        rs = new RecordStore(protocolName() + "-xstatus");
        rs.open(true);
        rs.write(titles, statusTexts);
        rs.close();
      } catch (Exception e) {
        if (rs != null) rs.close();
      }
    }
    owner.setStatus(selectedIndex, title, text);
    App.getInstance().refresh();
  }

  public final void onRequestDone(Request request, boolean success) {
    // Ignores results from any request other than the one opened here.
    if (this.request != request) return;
    if (success) {
      // Only the title was asked for, so the slot keeps its stored text.
      String text = statusTexts[selectedIndex];
      saveStatus(this.request.getText(), null == text ? "" : text);
      App.getInstance().back();
    }
  }

  public final void onFormSubmit(Form form, boolean save) {
    if (save) saveStatus(form.getValue(10), form.getValue(11));
    App.getInstance().back();
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("fz");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
