package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * One session with the OSCAR server: the socket, FLAP frames both ways, a reader thread that hands
 * each packet to the task waiting for it or else to the PacketHandler, and a thread running the
 * queued tasks in turn.
 */
public final class TaskQueue implements Runnable {
  private IcqAccount account;
  private final TaskRunner runner = new TaskRunner();
  private StreamConnection connection;
  private OutputStream output;
  private int sequence = PacketBuilder.random() & 0x7FFF;
  private boolean running = false;
  /** Held while a task executes and while a packet is dispatched, so a reply never overtakes its task. */
  private final Object turn = new Object();

  public TaskQueue () {}

  public final void attach (IcqAccount account) {
    this.account = account;
    this.runner.session = this;
    this.runner.handler = new PacketHandler(this);
  }

  public final IcqAccount getAccount () {
    return this.account;
  }

  public final void add (Task task) {
    task.queue = this;
    synchronized (this.runner.pending) {
      this.runner.pending.addElement(task);
      this.runner.pending.notify();
    }
  }

  public final void start () {
    this.running = true;
    new Thread(this).start();
  }

  public final void stop () {
    this.running = false;
    close();
    synchronized (this.runner.pending) {
      this.runner.pending.notify();
    }
  }

  public final boolean isRunning () {
    return this.running;
  }

  /** The task thread. */
  public final void run () {
    while (this.running) {
      synchronized (this.runner.pending) {
        if (this.runner.pending.isEmpty()) {
          try {
            this.runner.pending.wait();
          } catch (InterruptedException e) {
          }
          continue;
        }
      }
      synchronized (this.turn) {
        this.runner.runNext();
      }
    }
  }

  //###########################################################################
  //###  Connection
  //###########################################################################

  /** Connects to "host:port", closing the connection in use, and starts reading the new one. */
  public final void open (String address) throws ConnectionException {
    close();
    try {
      StreamConnection opened = (StreamConnection)Connector.open("socket://" + address);
      synchronized (this) {
        this.connection = opened;
        this.output = opened.openOutputStream();
      }
      new Thread(new Reader(opened, opened.openDataInputStream())).start();
    } catch (IOException e) {
      throw new ConnectionException(ConnectionException.NO_CONNECTION, 0);
    } catch (SecurityException e) {
      throw new ConnectionException(ConnectionException.NO_CONNECTION, 0);
    }
  }

  private synchronized void close () {
    try {
      if (null != this.output) this.output.close();
      if (null != this.connection) this.connection.close();
    } catch (IOException e) {
    }
    this.output = null;
    this.connection = null;
  }

  /** Sends the packet as one FLAP frame; a broken connection ends the session. */
  public final void send (ProtocolPacket packet) {
    byte [] payload = packet.toBytes();
    byte [] frame = new byte [6 + payload.length];
    try {
      synchronized (this) {
        if (null == this.output) return;
        frame[0] = 0x2A;
        frame[1] = (byte)packet.getChannel();
        PacketBuilder.putShort(frame, 2, this.sequence++);
        PacketBuilder.putShort(frame, 4, payload.length);
        System.arraycopy(payload, 0, frame, 6, payload.length);
        this.output.write(frame);
        this.output.flush();
      }
    } catch (IOException e) {
      fail(new ConnectionException(ConnectionException.NO_CONNECTION, 0));
    }
  }

  /** Ends the session once and lets the account show why. */
  private void fail (ConnectionException exception) {
    if (!this.running) return;
    stop();
    this.account.handleError(exception);
  }

  //###########################################################################
  //###  Receiving
  //###########################################################################

  /** The packet a frame carries: SNACs and meta replies on channel 2, errors on channel 4. */
  private static ProtocolPacket toPacket (int channel, byte [] payload) {
    if (ProtocolPacket.DATA == channel && payload.length >= 10) {
      Packet snac = Packet.parse(payload);
      if (0x15 == snac.getFamily() && 0x03 == snac.getSubtype()) return RelayPacket.parse(snac);
      return snac;
    }
    FlapPacket frame = new FlapPacket(channel, payload);
    if (ProtocolPacket.LOGOUT == channel) {
      byte [] code = frame.getTlv(0, 0x0008);
      if (null == code) code = frame.getTlv(0, 0x0009);
      if (null != code) return new ErrorPacket((int)PacketBuilder.toLong(code));
    }
    return frame;
  }

  /** Offers the packet to the waiting tasks, then to the PacketHandler. */
  private void dispatch (ProtocolPacket packet) throws ConnectionException {
    Vector waiting = this.runner.waiting;
    Task [] tasks;
    synchronized (waiting) {
      tasks = new Task [waiting.size()];
      waiting.copyInto(tasks);
    }
    for (int i = 0; i < tasks.length; i++) {
      boolean taken = tasks[i].handle(packet);
      if (tasks[i].isFinished() || tasks[i].isCancelled())
        waiting.removeElement(tasks[i]);
      if (taken) return;
    }
    this.runner.handler.handlePacket(packet);
  }

  /** Reads the frames of one connection until it closes. */
  private final class Reader implements Runnable {
    private final StreamConnection source;
    private final DataInputStream input;

    Reader (StreamConnection source, DataInputStream input) {
      this.source = source;
      this.input = input;
    }

    public final void run () {
      try {
        while (true) {
          if (0x2A != this.input.readUnsignedByte()) throw new IOException("not a frame");
          int channel = this.input.readUnsignedByte();
          this.input.readUnsignedShort();
          byte [] payload = new byte [this.input.readUnsignedShort()];
          this.input.readFully(payload);
          try {
            synchronized (turn) {
              dispatch(toPacket(channel, payload));
            }
          } catch (RuntimeException e) {
            //~  A packet that cannot be read is skipped
          }
        }
      } catch (ConnectionException e) {
        fail(e);
      } catch (IOException e) {
        //~  A connection the login left behind closes quietly
        if (this.source == connection) fail(new ConnectionException(ConnectionException.NO_CONNECTION, 0));
      }
      try {
        this.input.close();
      } catch (IOException e) {
      }
    }
  }
}
