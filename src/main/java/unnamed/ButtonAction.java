/*
 * Sets the bound account's status to the index picked in a menu, then returns to the previous
 * screen.
 */
package unnamed;

import multime.MultiME;

/**
 * Объект ButtonAction устанавливает статус аккаунта, выбранный в меню.
 */
public final class ButtonAction implements SelectListener {
  public Account account;

  static {
    MultiME.classLoaded("fy");
  }

  public ButtonAction(Account account) {
    this.account = account;
  }

  public final void onMenuSelect(Screen src, Menu menu, int index) {
    // The menu index is passed straight through as the status number, with null as the second
    // argument.
    account.setStatus(index, null);
    App.getInstance().back();
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("fy");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
