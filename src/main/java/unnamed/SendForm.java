/*
 * Builds a form for a short text message and sends it on submit, either through a chosen
 * MrimAccount or as an SMS. The constructor pairs each choice in the '|'-separated choices string
 * with the same index in targets, where slot 0 holds a null target. show() lays out the recipient,
 * sender and body fields, and onFormSubmit reads them back to send.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import multime.MultiME;

/**
 * Форма SendForm отвечает за отправку кратких сообщений.
 */
public final class SendForm implements FormListener {
  private String address;
  private Form form;
  private String choices;
  private Vector targets;

  static {
    MultiME.classLoaded("fx");
  }

  public SendForm(Account ownerAccount, String recipient) {
    address = recipient;
    Account accounts[];
    if (ownerAccount == null) accounts = App.getInstance().getAccounts();
    else accounts = new Account[] {ownerAccount};
    targets = new Vector();
    choices = "";
    // The first choice stands for the null target, which onFormSubmit sends as an SMS.
    choices += "h2";
    targets.addElement(null);
    for (int i = 0; i < accounts.length; ++i) {
      if ((accounts[i] instanceof MrimAccount) && accounts[i].isEnabled()) {
        choices += '|';
        choices += accounts[i].name;
        targets.addElement(accounts[i]);
      }
    }
    if (choices.startsWith("|")) choices = choices.substring(1);
  }

  public final void show() {
    if (0 == choices.length()) return;
    form = new Form("T2", "Q2", "y", this);
    // Без заданного адреса номер вводится вручную, иначе выбирается из списка
    if (address == null) form.addTextField(0, "h2", "", 20, TextField.PHONENUMBER);
    else form.addPopup(0, "h2", address.replace(',', '|'), 0);
    // A '|' means there is more than one choice, so a sender popup is shown; otherwise the single
    // choice is only displayed.
    if (0 < choices.indexOf('|')) {
      form.addPopup(2, "U2", choices, 0);
    } else {
      form.addInfo("U2", StringUtil.cleanUp(choices));
    }
    form.addTextArea(1, "J1", "", 156);
    form.show();
  }

  public final void onFormSubmit(Form form, boolean save) {
    if (save) {

      final String body = form.getValue(1);
      String recipient = this.address;

      if (null == recipient) {
        recipient = this.form.getValue(0);
      } else {
        // With a preset address, the popup was built by turning commas into '|', so a
        // comma-separated address offers one recipient per entry.
        recipient = this.form.getChoiceValue(0);
      }

      // An empty body or recipient sends nothing, yet the form still closes.
      if ((0 < body.length()) && (0 < recipient.length())) {

        Account account = null;

        if (0 >= choices.indexOf('|')) {
          account = (Account)targets.elementAt(0);
        } else {
          // Popup positions match targets indexes because each name was appended together with its
          // account.
          account = (Account)targets.elementAt(form.getSelectedIndex(2));
        }

        if (account instanceof MrimAccount) {
          ((MrimAccount)account).sendMessage(recipient, body);
        } else {
          // Без аккаунта сообщение уходит как SMS
          try {
            // Numbers shorter than six characters are dropped without notice; an SMS failure is
            // shown over the form, which stays open.
            if (recipient.length() >= 6) {
              MessageConnection connection = (MessageConnection)Connector
                      .open("sms://" + recipient + ":5151");
              // finally closes the connection even when send throws, and the exception still
              // reaches the outer handler.
              try {
                TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(body);
                connection.send(message);
              } finally {
                connection.close();
              }
            }
          } catch (Exception e) {
            new MessageBox("error", e.toString()).show();
            return;
          }
        }
      }
    }
    // The form is closed whether or not it was submitted, unless the SMS failed.
    form.close();
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("fx");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
