package unnamed;

/**
 * The session failed: the code tells how (0x64.. as PacketHandler maps the server's codes, 0x65
 * when the connection could not be opened or broke), the server code is the server's own.
 */
public final class ConnectionException extends Exception {
  /** The connection could not be opened or was lost. */
  public static final int NO_CONNECTION = 0x0065;

  private final int code;
  private final int serverCode;

  public ConnectionException (int code, int serverCode) {
    super("Connection error " + code + " (" + serverCode + ")");
    this.code = code;
    this.serverCode = serverCode;
  }

  public final int getCode () {
    return this.code;
  }

  public final int getServerCode () {
    return this.serverCode;
  }
}
