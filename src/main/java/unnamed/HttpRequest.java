package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Fetches a buddy's picture over HTTP in its own thread; a picture that arrives is shown on the
 * details screen. A failed fetch leaves the details without one.
 */
public final class HttpRequest extends Thread {
  public final BuddyIcon details;
  public final String url;

  public HttpRequest (BuddyIcon details, String url) {
    this.details = details;
    this.url = url;
  }

  public final void run () {
    HttpConnection connection = null;
    try {
      connection = (HttpConnection)Connector.open(this.url);
      if (HttpConnection.HTTP_OK != connection.getResponseCode()) return;
      InputStream input = connection.openInputStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte [] buffer = new byte [1024];
      for (int count; (count = input.read(buffer)) > 0; )
        bytes.write(buffer, 0, count);
      input.close();
      byte [] data = bytes.toByteArray();
      this.details.picture = new Item(Image.createImage(data, 0, data.length));
      if (null != this.details.screen) this.details.showDetails();
    } catch (Exception e) {
    } finally {
      try {
        if (null != connection) connection.close();
      } catch (Exception e) {
      }
    }
  }
}
