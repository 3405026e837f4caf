/*
 * Decodes packets received from the server and turns them into account updates, events and
 * replies. handlePacket dispatches first on the packet class. Error packets become a thrown
 * ConnectionException. Relay packets carry plain text messages or get an empty reply. Generic
 * packets are routed by family and subtype to presence, message, typing and contact-list handling.
 * For messages, handleMessage hands text to showMessage and acknowledges through sendMessageAck,
 * while buildAwayReply and extractTag deal with away requests and responses. All of this goes
 * through the TaskQueue given to the constructor: its account receives the updates and its send
 * carries the replies.
 */
package unnamed;

import multime.MultiME;

public final class PacketHandler {

  /**
   * Source of the account and the outgoing channel. It is set once by the constructor and used by
   * every handler, so it must not be null.
   */
  private TaskQueue session;

  /**
   * Address recorded by handleOffline for a buddy that was reported offline while already offline.
   * The next such notice is compared against it and then replaces it. Starts null.
   */
  private String lastContactId = null;

  //~  Tag names of the away message title and description
  private static String [] tagNames;

  static {
    MultiME.classLoaded("cd");
    // The split is expected to yield title at index 0 and desc at index 1, the indexes
    // buildAwayReply reads.
    tagNames = PacketBuilder.split("title|desc", '|');
  }
  
  public PacketHandler (TaskQueue session) {
    this.session = session;
  }
  
  private IcqAccount getAccount () {
    return this.session.getAccount();
  }
  
  private void send (ProtocolPacket packet) {
    this.session.send(packet);
  }

  //###########################################################################
  //###  Processing received packets
  //###########################################################################

  public final void handlePacket (ProtocolPacket packet) throws ConnectionException {
    // Checks ErrorPacket, then RelayPacket, then Packet, so the first matching class wins. Packets
    // of any other class, and families or subtypes not listed below, are ignored. Only the error
    // branch throws on purpose; parsing errors under family 4 subtype 7 are swallowed.
    if (packet instanceof ErrorPacket) {
      //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
      //~~~  Connection errors are mapped to error codes and thrown
      //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
      ErrorPacket error = (ErrorPacket)packet;
      // Fallback code for any server error not listed below. For example, server code 0x0004
      // becomes 0x006F, while 0x0002 stays 0x0064. The server's own code is passed as the second
      // constructor argument.
      int code = 0x0064;
      switch (error.getCode()) {
        case 0x0001: code = 0x006E;  break;
        case 0x0004: case 0x0005: code = 0x006F;  break;
        case 0x0007: case 0x0008: code = 0x0070;  break;
        case 0x0015: case 0x0016: code = 0x0071;  break;
        case 0x0018: case 0x001D: code = 0x0072;  break;
      }
      throw new ConnectionException(code, error.getCode());

    } else if (packet instanceof RelayPacket) {
      RelayPacket message = (RelayPacket)packet;
      // Type 0x41 data holds the contact number as a little-endian dword at 0, a word and four
      // bytes at 4 to 9 for the send time, a kind word at 10, a length word at 12 and the text
      // from 14. Anything shorter than 14 bytes is dropped.
      if (0x41 == message.getType()) {
        //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        //~  Plain text message
        //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        byte [] data = message.getData();
        if (data.length < 14) return;
        String contactId = String.valueOf(PacketBuilder.readDWordLE(data, 0));
        int length = PacketBuilder.readWordLE(data, 12);
        String text = null;
        // The text is decoded only when all declared bytes are present. For example, length 5
        // needs at least 19 bytes; otherwise text stays null and the message is dropped.
        if (data.length >= 14 + length)
          text = StringUtil.decodeText(data, 14, length);
        if (StringUtil.isEmpty(text)) return;
        //~  The timestamp is shifted by four hours
        long timestamp = PacketBuilder.toLocalTime(
          PacketBuilder.toTimestamp(
            PacketBuilder.readWordLE(data, 4), PacketBuilder.readByte(data, 6),
            PacketBuilder.readByte(data, 7), PacketBuilder.readByte(data, 8), PacketBuilder.readByte(data, 9)
          )
        ) + 4 * 60 * 60;
        //~  Only messages of type 1 are shown
        if (0x0001 == PacketBuilder.readWordLE(data, 10)) {
          if (! StringUtil.isEmpty(text)) {
            // Control characters are removed before cleanUp, and a text that ends up empty posts
            // nothing. The last argument is true here, whereas showMessage passes false.
            if (! StringUtil.isEmpty(text = StringUtil.cleanUp(StringUtil.stripControlChars(text))))
              this.session.getAccount().postEvent(new MessageEvent(contactId, this.session.getAccount(), timestamp, text, true));
          }
        }
      } else if (0x42 == message.getType()) {
        //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        //~  Answered with an empty reply
        //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        send(new ReplyPacket(this.session.getAccount().uin, 0x003E, new byte[0], new byte[0]));
      }

    } else if (packet instanceof Packet) {
      Packet snac = (Packet)packet;
      int family = snac.getFamily();
      int subtype = snac.getSubtype();
      if (0x0003 == family) {
        if (0x000B == subtype) {
          //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          //~  On-line notification
          //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          byte [] dcAddress = new byte [0x04];
          byte [] ip = new byte [0x04];
          int tcpVersion = 0;
          byte [] caps = new byte [0x00];
          byte [] shortCaps = null;
          String statusText = null;
          String moodText = null;
          byte [] buf = snac.getData();
          int length = PacketBuilder.readByte(buf, 0);
          String identifier = StringUtil.decodeAscii(buf, 0x01, length);
          int flags = 0;
          //~~~ Skip warn level
          int index = 1 + length + 2;
          int count = PacketBuilder.readWord(buf, index);
          index += 2;
          //~~~ Processing of the TLVs
          for (int i = 0; i < count; i++) {
            int tlvType = PacketBuilder.readWord(buf, index);
            byte [] tlvValue = PacketBuilder.readTlvValue(buf, index);
            if (0x0006 == tlvType && tlvValue.length >= 4) {
              flags = (int)PacketBuilder.readDWord(tlvValue, 0);
            } else if (0x000D == tlvType) {
              caps = tlvValue;
            } else if (0x0019 == tlvType) {
              shortCaps = tlvValue;
            } else if (0x000A == tlvType && tlvValue.length >= 4) {
              System.arraycopy(tlvValue, 0, ip, 0, 4);
            } else if (0x000C == tlvType && tlvValue.length >= 35) {
              System.arraycopy(tlvValue, 0, dcAddress, 0, 4);
              PacketBuilder.readDWord(tlvValue, 4);
              PacketBuilder.readByte(tlvValue, 8);
              // tcpVersion is the word at offset 9 of this block of at least 35 bytes; it is
              // passed to FlagState.update at the end.
              tcpVersion = PacketBuilder.readWord(tlvValue, 9);
              PacketBuilder.readDWord(tlvValue, 11);
              PacketBuilder.readDWord(tlvValue, 23);
              PacketBuilder.readDWord(tlvValue, 27);
              PacketBuilder.readDWord(tlvValue, 31);
            } else if (0x0003 == tlvType) {
              PacketBuilder.toLocalTime(PacketBuilder.toLong(tlvValue));
            } else if (0x0004 == tlvType) {
              PacketBuilder.toLong(tlvValue);
            } else if (0x000F == tlvType) {
              PacketBuilder.toLong(tlvValue);
            } else if (0x001D == tlvType) {
              //~~~ Entries: type (word), one byte, length (byte), value
              int capLength;
              // Walks entries made of a type word, one byte and a length byte, followed by the
              // value. k advances by the length plus the 4-byte header, so zero-length entries are
              // stepped over, and a value running past the end stops the walk. For example, an
              // entry 0x0002 of length 7 whose value is the word 5 followed by hello yields
              // statusText hello.
              for (int k = 0; k + 4 <= tlvValue.length; k += capLength + 4) {
                int capType = PacketBuilder.readWord(tlvValue, k);
                if (0 != (capLength = PacketBuilder.readByte(tlvValue, k + 3))) {
                  if (k + 4 + capLength > tlvValue.length)
                    break;
                  if (0x0E == capType) {
                    moodText = StringUtil.decodeUtf8(tlvValue, k + 4, capLength);
                  } else if (0x02 == capType && capLength >= 2) {
                    int textLength = PacketBuilder.readWord(tlvValue, k + 4);
                    if (k + 6 + textLength <= tlvValue.length)
                      statusText = StringUtil.decodeUtf8(tlvValue, k + 6, textLength);
                  }
                }
              }
            }
            // Each TLV takes a four-byte type and length header plus its value, so index moves
            // past the whole TLV whichever branch handled it.
            index += 4 + tlvValue.length;
          }
          //~~~ Update buddy item
          BuddyItem buddy = (BuddyItem)this.session.getAccount().findItem(identifier);
          if (null != buddy) {
            // The high word of flags. For example, flags 0x00080001 give userClass 0x0008, which
            // marks the icon below, while the low word 0x0001 goes to StatusCodes.fromFlags.
            int userClass = flags >> 16 & 0xFFFF;
            StatusTable statusTable = IcqAccount.statusTable;
            //~~~ Mood from its id, else from the capabilities
            byte mood = -1;
            boolean moodFound = false;
            // A mood text such as 0icqmood23 is parsed from offset 8 to the number 23, and the
            // index of that id in moodIds becomes the mood. A non-numeric tail gives the fallback
            // -1.
            if (null != moodText
            &&  moodText.startsWith("0icqmood")) {
              int moodId = PacketBuilder.parseInt(moodText.substring(8), -1);
              for (int k = 0x00; k < statusTable.moodIds.length; k++) {
                if (statusTable.moodIds[k] == moodId) {
                  mood = (byte)k;
                  moodFound = true;
                  break;
                }
              }
            }
            // When no id matched, each 16-byte block of caps is compared with each non-null mood
            // capability. m counts matching bytes, and reaching m 15 means all 16 bytes match, so
            // the first full match sets mood to that table index.
            if (! moodFound && null != caps) {
              search:
              for (int k = 0x00; k < statusTable.moodCapabilities.length; k++) {
                byte [] moodEntry = statusTable.moodCapabilities[k];
                if (null != moodEntry) {
                  for (int l = 0x00; l + 0x10 <= caps.length; l += 0x10) {
                    for (int m = 0x00; m < 0x10 && moodEntry[m] == caps[l + m]; m++) {
                      if (0x0F == m) {
                        mood = (byte)k;
                        break search;
                      }
                    }
                  }
                }
              }
            }
            // mood stays -1 when nothing matched, and that value decides below where statusText
            // goes.
            buddy.setMood(mood, null);
            String statusMessage = StringUtil.cleanUp(statusText);
            // With a mood set, the status text is stored as the away message and not passed to
            // updateStatus; without a mood it goes to updateStatus as the status message.
            if (! StringUtil.isEmpty(statusMessage) && -1 != buddy.getMood()) {
              buddy.setAwayMessage(statusMessage);
              statusMessage = null;
            }
            //~~~
            //~~~ Status change
            //~~~
            this.session.getAccount().updateStatus(buddy, StatusCodes.fromFlags(flags & 0xFFFF, caps), statusMessage);
            FlagState capabilityState = buddy.getFlagState();
            // A buddy still holding the shared FlagState.instance gets a FlagState of its own
            // before reset and update are called on it.
            if (FlagState.instance == capabilityState) {
              capabilityState = new FlagState();
              buddy.setFlagState(capabilityState);
            }
            capabilityState.reset();
            //~~~
            //~~~ Contact icon
            //~~~
            Icon contactIcon = buddy.icon;
            if (null == contactIcon)
              contactIcon = new Icon();
            // Marked when userClass bit 0x8 is set or the mobile capability appears. This check
            // sees caps before the short capabilities are merged in below.
            contactIcon.marked = (userClass & 8) != 0
                          ||  Capability.mobileCapability.matches(caps);
            //~~~
            //~~~ Short capabilities with the marker 0x13 become full ones
            //~~~
            if (null != shortCaps) {
              // Example: 32 bytes of caps and shortCaps 0x13 0x4E 0x09 0x01 give shortCount 1 and
              // a 48-byte array. The template is copied to offset 32 and its bytes 2 and 3 become
              // 0x13 0x4E, while the pair 0x09 0x01 is left out. The copy loop assumes a 16-byte
              // template, matching the shortCount << 4 sizing.
              int shortCount = 0;
              for (int i = 0; i + 1 < shortCaps.length; i += 2)
                if (0x13 == shortCaps[i]) shortCount++;
              if (shortCount != 0) {
                byte [] expanded = new byte [(null == caps ? 0 : caps.length) + (shortCount << 4)];
                int capBound = 0;
                if (null != caps && 0x00 < caps.length) {
                  capBound = caps.length;
                  System.arraycopy(caps, 0x00, expanded, 0x00, capBound);
                }
                byte [] template = Capability.shortCapabilityTemplate.getBytes();
                for (int i = 0; i + 1 < shortCaps.length; i += 2) {
                  if (0x13 == shortCaps[i]) {
                    System.arraycopy(template, 0x00, expanded, capBound, template.length);
                    System.arraycopy(shortCaps, i, expanded, capBound + 2, 2);
                    capBound += 16;
                  }
                }
                caps = expanded;
              }
            }
            //~~~
            capabilityState.update(caps, tcpVersion);
            buddy.icon = contactIcon;
            this.session.getAccount().contactUpdated(buddy);
          }
        } else if (0x000C == subtype) {
          //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          //~  Off-line notification
          //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          this.handleOffline(snac);
        } else if (0x001F == subtype) {
          //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          //~  Verification request
          //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          EventLog.add(this.session.getAccount(),
            "1",
            "Verification"
          );
        }

      } else if (0x0004 == family) {
        if (0x000B == subtype) {
          // Auto-response SNACs go to handleAutoResponse without the try block used for subtype 7,
          // so its exceptions leave handlePacket.
          this.handleAutoResponse(snac.getData());

        } else if (0x0007 == subtype) {
          //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          //~  Incoming messages
          //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          try {
            // Any exception from parsing a malformed message is swallowed here, so one bad message
            // does not end handlePacket with an error.
            this.handleMessage(snac.getData());
          } catch (Exception exc) {
          }

        } else if (0x0014 == subtype) {
          //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          //~  Receiving typing notifications
          //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          byte [] data = snac.getData();
          // The sender length byte sits at offset 10 and the identifier starts at 0x0B, followed
          // by a word where 0x0002 means typing and any other value means stopped. Nothing is set
          // unless setting 88 is positive.
          int length = PacketBuilder.readByte(data, 10);
          String identifier = StringUtil.decodeAscii(data, 0x0B, length);
          int type = PacketBuilder.readWord(data, 0x0B + length);
          if (FlagSettings.get(88) > 0)
            this.session.getAccount().setTyping(identifier, 0x0002 == type);
        }

      } else if (0x0013 == family) {
        if (0x001C == subtype) {
          //~~-~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          //~  Contact list update: contact added someone
          //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          byte [] data = snac.getData();
          // Data starts with a length byte and the identifier; a type 1 ContactEvent is posted
          // with no message.
          int length = PacketBuilder.readByte(data, 0);
          String identifier = StringUtil.decodeAscii(data, 0x01, length);
          ContactEvent event = new ContactEvent(this.session.getAccount(), 1, identifier, null);
          this.session.getAccount().postContactEvent(event);

        } else if (0x0015 == subtype) {
          //~~-~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          //~  Contact list update: authorization granted
          //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          byte [] data = snac.getData();
          int length = PacketBuilder.readByte(data, 0);
          String identifier = StringUtil.decodeAscii(data, 0x01, length);
          // readString yields null on short data, so the event may carry no message.
          String message = readString(data, 0x01 + length);
          this.session.getAccount().setAuthorized(identifier, true);
          this.session.getAccount().postContactEvent(new ContactEvent(this.session.getAccount(),
            7, identifier, message));

        } else if (0x0019 == subtype) {
          //~~-~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          //~  Contact list update: received authorization request
          //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          byte [] data = snac.getData();
          int length = PacketBuilder.readByte(data, 0);
          String identifier = StringUtil.decodeAscii(data, 0x01, length);
          String message = readString(data, 0x01 + length);
          this.session.getAccount().postContactEvent(new ContactEvent(this.session.getAccount(),
            3, identifier, message));

        } else if (0x001B == subtype) {
          //~~-~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          //~  Contact list update: authorization reply with a flag
          //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          byte [] data = snac.getData();
          int length = PacketBuilder.readByte(data, 0);
          String identifier = StringUtil.decodeAscii(data, 0x01, length);
          int index = 1 + length;
          // The byte after the identifier is the grant flag. Only 0x01 counts as granted, which
          // marks the contact authorized and posts nothing; any other value posts a type 2 event
          // with the reason text.
          boolean granted = 0x01 == PacketBuilder.readByte(data, index++);
          String message = readString(data, index++);
          if (granted) {
            this.session.getAccount().setAuthorized(identifier, true);
          } else {
            ContactEvent event = new ContactEvent(this.getAccount(), 2, identifier, message);
            this.session.getAccount().postContactEvent(event);
          }

        } else if (0x000A == subtype) {
          //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          //~  Contact list update: entry removed
          //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
          byte [] data = snac.getData();
          // This subtype uses a word length, so the identifier starts at offset 2, and the word at
          // offset 6 plus length must be zero.
          int length = PacketBuilder.readWord(data, 0);
          String identifier = StringUtil.decodeAscii(data, 0x02, length);
          ListItem contact;
          // The isRemoved check keeps a repeated notice from marking the contact again or posting
          // and logging a second time.
          if (0 == PacketBuilder.readWord(data, 0x06 + length)
          &&  null != (contact = this.getAccount().findItem(identifier))
          &&  ! contact.isRemoved()) {
            contact.setRemoved(true);
            String text = Text.get("o0");
            if (contact.hasNotification())
              this.getAccount().postContactEvent(new ContactEvent(this.getAccount(), 9, identifier, text));
            EventLog.add(this.getAccount(), identifier, text);
          }
        }
      }
    }
  }

  /**
   * Read a string prefixed by its length (word), null on failure.
   */
  private static String readString (byte [] data, int index) {
    // Any exception from reading or decoding is caught and leaves token null. For example, a
    // length word of 3 at index 10 decodes bytes 12 to 14.
    String token = null;
    try {
      int length = PacketBuilder.readWord(data, index);
      index += 2;
      token = StringUtil.decodeText(data, index, length);
    } catch (Exception e) {
    }
    return token;
  }

  //###########################################################################
  //###  Processing of message SNACs
  //###########################################################################

  private void handleAutoResponse (byte [] buf) {
    // The sender length byte is at offset 10 and the identifier starts at 0x0B. The block is used
    // only when at least senderLength + 66 bytes exist, e.g. 75 bytes for a 9-byte identifier. The
    // text code and text length are little-endian words at senderLength + 58 and + 64, and the
    // text starts at senderLength + 66.
    int senderLength = PacketBuilder.readByte(buf, 10);
    if (senderLength + 66 <= buf.length) {
      int textCode = PacketBuilder.readWordLE(buf, senderLength + 58);
      int textLength = PacketBuilder.readWordLE(buf, senderLength + 64);
      String contactId = StringUtil.decodeAscii(buf, 0x0B, senderLength);
      // Codes 0x03E8 to 0x03EC store the text as the buddy's status text when the full text is
      // present and the buddy is known, and return either way.
      if (0x03E8 <= textCode
       && textCode <= 0x03EC) {
        BuddyItem buddy = null;
        if (senderLength + 66 + textLength <= buf.length
        &&  null != (buddy = (BuddyItem)this.session.getAccount().findItem(contactId)))
          buddy.setStatusText(StringUtil.decodeAscii(buf, senderLength + 66, textLength));
        return;
      }
      AwayReply reply = null;
      // Code 0x1A hands the bytes after the text to buildAwayReply, and a reply is sent only when
      // one is returned.
      if (textCode == 0x1A
      &&  (reply = this.buildAwayReply(buf, senderLength + 66 + textLength, contactId)) != null)
        reply.send(this.session.getAccount());
    }
  }

  private void showMessage (String contactId, String text) {
    if (StringUtil.isEmpty(text)) return;
    // Text starting with <HTML> loses every tag, and a tag beginning with br or BR becomes a
    // newline, so <HTML>Hi<br>there</HTML> becomes Hi, a newline, then there. Entities are decoded
    // only after tags are dropped, so an encoded < in the text is not taken for a tag.
    if (text.startsWith("<HTML>")) {
      //~  Tags are dropped, line breaks become new lines
      StringBuffer buffer = new StringBuffer();
      int index = 0;
      boolean tagMode = false;
      while (index < text.length()) {
        char c = text.charAt(index);
        if (tagMode) { if ('>' == c) tagMode = false; }
        else if ('<' == c) {
          tagMode = true;
          if (text.startsWith("br", index + 1)
          ||  text.startsWith("BR", index + 1)) buffer.append("\n");
        } else
          buffer.append(c);
        index++;
      }
      text = buffer.toString();
      text = PacketBuilder.decodeEntities(text);
    }
    // The timestamp is the time of arrival, not one read from the packet.
    if (!StringUtil.isEmpty(text = StringUtil.cleanUp(StringUtil.stripControlChars(text))))
      this.session.getAccount().postEvent(new MessageEvent(
        contactId,
        this.session.getAccount(),
        PacketBuilder.currentTime(false),
        text,
        false
      ));
  }

  private void sendMessageAck(byte [] buf, String identifier, byte [] extension) {
    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    //~  SNAC 0x0004/0x000B message
    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    PacketBuilder writer = new PacketBuilder();
    // The acknowledgement starts with the first 8 bytes of the received SNAC data, then the
    // channel word 0x0002, the identifier and the word 0x0003.
    writer.writeBytes(buf, 0, 0x08);
    writer.writeShort(0x0002);
    writer.writeString(identifier);
    writer.writeShort(0x0003);
    // With an extension, its first 0x33 bytes are echoed, so it must hold at least that many, and
    // a fixed tail follows. Without one, as for channel 1, a fixed default block is written
    // instead.
    if (null != extension) {
      writer.writeBytes(extension, 0, 0x33);
      writer.writeWordLE(0x01);
      writer.writeByte(0x00);
    } else {
      writer.writeWordLE(0x001B);
      writer.writeWordLE(0x0008);
      writer.writeDWordLE(0L);
      writer.writeDWordLE(0L);
      writer.writeDWordLE(0L);
      writer.writeDWordLE(0L);
      writer.writeWordLE(0x00);
      writer.writeDWordLE(3L);
      writer.writeByte(0x00);
      writer.writeWordLE(0xFFFE);
      writer.writeWordLE(0x000E);
      writer.writeWordLE(0xFFFE);
      writer.writeDWordLE(0L);
      writer.writeDWordLE(0L);
      writer.writeDWordLE(0L);
      writer.writeDWordLE(1L);
      writer.writeWordLE(0x01);
      writer.writeWordLE(0x01);
      writer.writeByte(0x00);
    }
    this.send(new Packet(0x0004, 0x000B, 0x0000000000000000L, writer.toByteArray()));
  }

  private void handleMessage(byte [] data) {
    // Layout: channel word at 8, sender length byte at 0x0A and the identifier from 0x0B, then a
    // two-byte warning level, a TLV count word and that many user TLVs, which are skipped.
    int channel = PacketBuilder.readWord(data, 0x08);
    int length = PacketBuilder.readByte(data, 0x0A);
    String contactId = StringUtil.decodeAscii(data, 0x0B, length);
    int index = 0x0B + length;
    //~  Warning level
    index += 2;
    //~  User TLV count
    int count = PacketBuilder.readWord(data, index);
    index += 2;
    for (int i = 0; i < count; i++) {
      byte [] tlvValue = null;
      tlvValue = PacketBuilder.readTlvValue(data, index);
      index += tlvValue.length + 4;
    }
    byte [] info = null;
    int dataType = 0;
    // TLVs after the user block are read until one of type 0x0002 or 0x0005. Its value, info,
    // holds the message body for all three channels, and index restarts at 0 within it.
    do {
      info = PacketBuilder.readTlvValue(data, index);
      dataType = PacketBuilder.readWord(data, index);
      index += info.length + 4;
    } while (!(0x0002 == dataType ||
               0x0005 == dataType));
    index = 0;
    if (0x0001 == channel) {
      byte [] message = null;
      int type = 0;
      // Channel 1: the inner TLV of type 0x0101 holds the text, and a later one replaces an
      // earlier one.
      while (index < info.length) {
        byte [] tlvValue = null;
        tlvValue = PacketBuilder.readTlvValue(info, index);
        type = PacketBuilder.readWord(
          info,
          index
        );
        index += tlvValue.length + 4;
        switch (type) {
          case 0x0101: {
            message = tlvValue;
          }
          break;
        }
      }
      if (null != message) {
        // A first word of 2 selects UTF-16 and anything else ASCII; the text starts after a
        // four-byte header. The acknowledgement is sent whenever such a TLV was found.
        boolean unicode = 2 == PacketBuilder.readWord(message, 0);
        String plainMessage = unicode
                            ? StringUtil.decodeUtf16(message, 4, message.length - 4)
                            : StringUtil.decodeAscii(message, 4, message.length - 4);
        this.showMessage(contactId, plainMessage);
        this.sendMessageAck(data, contactId, null);
      }
    } else if (0x0002 == channel) {
      // Channel 2 continues only when the leading word is 0. That word, an 8-byte field and a
      // 16-byte field are skipped before the TLVs, and TLV 0x2711 becomes the extension; without
      // it nothing happens.
      if (0 != PacketBuilder.readWord(info, 0))
        return;
      index += 2;
      index += 8;
      index += 16;
      byte [] extension = null;
      do {
        byte [] tlvValue = PacketBuilder.readTlvValue(info, index);
        int type = PacketBuilder.readWord(info, index);
        if (0x00002711 == type)
          extension = tlvValue;
        index += tlvValue.length + 4;
      } while (index < info.length);
      if (null == extension)
        return;
      index = 0x00;
      //~ Data block #1
      int byteCount = PacketBuilder.readWordLE(extension, index);
      index += byteCount + 2;
      //~ Data block #2
      byteCount = PacketBuilder.readWordLE(extension, index);
      index += byteCount + 2;
      int eventType = PacketBuilder.readWordLE(extension, index);
      if (0x0001 == eventType
      ||  0x0004 == eventType
      ||  0x001A == eventType
      || (0x03E8 <= eventType && eventType <= 0x03EC)) {
        byte [] textBytes = null;
        // Three words after the event type are skipped. A little-endian length word then gives the
        // text size, and that many bytes are copied out, leaving index just past them.
        index += 2;
        index += 2;
        index += 2;
        textBytes = new byte [PacketBuilder.readWordLE(extension, index)];
        index += 2;
        System.arraycopy(extension, index, textBytes, 0x00, textBytes.length);
        index += textBytes.length;
        // Event 1 ignores empty text. Eight bytes after the text are skipped; if a dword equal to
        // 0x26 follows with the GUID string shown, the text is decoded as UTF-8, otherwise with
        // the default decoding. The acknowledgement echoes the extension.
        if (0x0001 == eventType) {
          if (textBytes.length == 0)
            return;
          index += 8;
          int encoding = 0x03;
          if (extension.length >= 4 + index) {
            int guidLength = (int)PacketBuilder.readDWordLE(extension, index);
            if (0x26 == guidLength) {
              String guid = StringUtil.decodeAscii(extension, index + 4, guidLength);
              if ("{0946134E-4C7F-11D1-8222-444553540000}".equals(guid))
                encoding = 0x01;
            }
          }
          String message = null;
          if (0x01 == encoding)
            message = StringUtil.decodeUtf8(textBytes, 0x00, textBytes.length);
          else
            message = StringUtil.decodeDefault(textBytes);
          this.showMessage(contactId, message);
          this.sendMessageAck(data, contactId, extension);
        } else if (0x0004 == eventType) {
          //~  Nothing to do
        } else if (0x001A == eventType) {
          //~  Away message request
          AwayReply reply = this.buildAwayReply(extension, index, contactId);
          if (null != reply) {
            reply.setCookie(PacketBuilder.readDWord(data, 0x00), PacketBuilder.readDWord(data, 0x04));
            reply.send(this.session.getAccount());
          }
        } else if (0x03e8 <= eventType
                && eventType <= 0x03ec) {
          //~  Auto-reply request: answered with the own status text
          EventLog.add(this.session.getAccount(),
            contactId,
            "A4"
          );
          // Nothing is sent for an unknown buddy or one that shouldNotify rejects, though the A4
          // log entry above is still added.
          BuddyItem buddy = (BuddyItem)this.session.getAccount().findItem(contactId);
          if (null == buddy
          || !this.session.getAccount().shouldNotify(buddy))
            return;
          // The reply text is the owner title, a space and the owner message, trimmed; with an
          // empty title it is empty. For example, title Busy and message in a meeting give Busy in
          // a meeting.
          String nick = this.session.getAccount().owner.title;
          String last = "";
          if (! StringUtil.isEmpty(nick))
            last = new StringBuffer().
              append(nick).
              append(" ").
              append(this.session.getAccount().owner.message).
              toString().
              trim();
          byte [] encodedText = StringUtil.encode(last);
          PacketBuilder writer = new PacketBuilder();
          // The reply copies the first 10 data bytes, so the 8-byte prefix and the channel word
          // match the request. It then echoes the extension with bytes 2 and 3 replaced by 0x0800,
          // so the extension needs 51 bytes, and ends with a length counting the text plus its
          // trailing zero byte.
          writer.writeBytes(data, 0, 10);
          writer.writeString(contactId);
          writer.writeShort(0x0003);
          writer.writeBytes(extension, 0, 2);
          writer.writeShort(0x0800);
          writer.writeBytes(extension, 4, 47);
          writer.writeWordLE(1 + encodedText.length);
          writer.write(encodedText);
          writer.writeByte(0x00);
          this.send(new Packet(0x0004, 0x000B, 0x0000000000000000L, writer.toByteArray()));
        }
      }
    } else if (0x0004 == channel) {
      // Channel 4 requires the word at 4 to be 1; the length word at 6 gives the ASCII text
      // starting at offset 8.
      if (PacketBuilder.readWordLE(info, 4) != 1)
        return;
      this.showMessage(contactId, StringUtil.decodeAscii(info, 8, PacketBuilder.readWordLE(info, 6)));
    }
  }

  private void handleOffline (Packet snac) {
    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    //~  SNAC 0x0003/0x000C
    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    int index = 0x00;
    // Unknown identifiers are ignored. A notice for a buddy already offline while connected is
    // logged with z4 only when its address is the same reference (==) as the one recorded last; it
    // then replaces lastContactId and nothing else happens. A buddy still online is reset and
    // passed to contactUpdated.
    byte [] data = snac.getData();
    int length = PacketBuilder.readByte(data, index++);
    String identifier = StringUtil.decodeAscii(data, index, length);
    BuddyItem buddy = null;
    if (null != (buddy = (BuddyItem)this.session.getAccount().findItem(identifier))) {
      boolean offline = ! buddy.isOnline();
      if (this.session.getAccount().isConnected() && offline) {
        if (buddy.getAddress() == this.lastContactId)
          EventLog.add(this.session.getAccount(), this.lastContactId, "z4");
        this.lastContactId = buddy.getAddress();
      }
      if (offline) return;
      buddy.reset();
      this.session.getAccount().contactUpdated(buddy);
    }
  }

  /**
   * Prepare away message reply
   * @param data is relevant data packet
   * @param position where the data starts
   */
  private AwayReply buildAwayReply (byte [] data, int position, String contactId) {
    String message = null;
    String text = null;
    // At least 20 bytes from position are needed: the length word, the 16-byte GUID and the word
    // after it. A negative position also gives null.
    if (position < 0 || position + 20 > data.length)
      return null;
    //~  Length-prefixed block, the GUID follows the length
    int dataPosition = position + 2 + PacketBuilder.readWordLE(data, position);
    position += 2;
    int guidPosition = position;
    position += 16;
    PacketBuilder.readWordLE(data, position);
    if (! AwayReply.capability.matches(data, guidPosition, 16))
      return null;
    IcqAccount account = this.session.getAccount();
    BuddyItem buddy = (BuddyItem)account.findItem(contactId);
    // Four more bytes are skipped, then a little-endian dword gives the text length, clamped to
    // what remains. For example, 100 bytes with dataPosition 60 and a declared length of 500
    // decode 36 bytes starting at 64.
    dataPosition += 0x04;
    if (dataPosition + 0x04 > data.length)
      return null;
    text = StringUtil.decodeUtf8(data, dataPosition + 0x04, (int)Math.min(PacketBuilder.readDWordLE(data, dataPosition), data.length - dataPosition - 0x04));
    // The B4 log entry is added before the null buddy check, so it is added even for a sender not
    // in the list.
    if (text.startsWith("<N>"))
      EventLog.add(account, contactId, "B4");
    if (null == buddy)
      return null;
    // A response wrapped in <NR> has its RES content split into title and desc, joined by a space
    // and trimmed (title Away with an empty desc gives Away), and stored as the buddy's away
    // message. tagNames must be set for this branch.
    if (text.startsWith("<NR>")) {
      //Extract answer message
      text = extractTag(text, "RES");
      String title = StringUtil.unescape(extractTag(text, tagNames[0])).trim();
      String desc = StringUtil.unescape(extractTag(text, tagNames[1])).trim();
      message = new StringBuffer().append(title).append(' ').append(desc).toString().trim();
      //Update buddy level away message
      buddy.setAwayMessage(message);
      this.session.getAccount().awayMessageUpdated(buddy);
    } else {
      byte mood;
      // A request starting with <N> is answered only when shouldNotify accepts the buddy and the
      // owner mood is 0 or more, with the owner title and message as title and desc. The whole
      // element is escaped once more so it sits as text inside <RES>, and &apos; is turned back
      // into an apostrophe.
      if (text.startsWith("<N>")
      &&  account.shouldNotify(buddy)
      &&  (mood = account.owner.mood) >= 0) {
        message = account.owner.title;
        text = account.owner.message;
        //Prepare response
        text = PacketBuilder.replaceAll(PacketBuilder.escapeXml(new StringBuffer().
                              append("<ret event='OnRemoteNotification'><srv><id>cAwaySrv</id><val srv_id='cAwaySrv'><Root><CASXtraSetAwayMessage></CASXtraSetAwayMessage><uin>").
                              append(account.uin).
                              append("</uin>").
                              append("<index>").
                              append(mood).
                              append("</index>").
                              append("<title>").
                              append(PacketBuilder.escapeXml(message)).
                              append("</title>").
                              append("<desc>").
                              append(PacketBuilder.escapeXml(text)).
                              append("</desc>").
                              append("</Root></val></srv></ret>").
                              toString()), "&apos;", "'");
        return new AwayReply(buddy, new StringBuffer().append("<NR><RES>").append(text).append("</RES></NR>").toString());
      }
    }
    return null;
  }

  /**
   * Extract information between xml tags.
   * @param xml is XML information
   * @param tag is tag string
   */
  private static String extractTag (String xml, String tag) {
    // Uses the first opening and the first closing tag; a missing tag, or a close before the open,
    // gives an empty string. The content starts tag length plus 2 after the open, so extractTag of
    // <a><title>Hi &amp; bye</title></a> with title returns Hi & bye.
    int beginPosition = xml.indexOf(new StringBuffer().append("<").append(tag).append(">").toString());
    int endPosition = xml.indexOf(new StringBuffer().append("</").append(tag).append(">").toString());
    return (beginPosition < 0 || endPosition <= beginPosition)
           ? ""
           : PacketBuilder.decodeEntities(xml.substring(beginPosition + tag.length() + 2, endPosition));
  }

  /**
   * Repeats the static initializer's steps, so tagNames is set again.
   */
  public static void staticClinitSuperClone () {
    MultiME.classLoaded("cd");
    tagNames = PacketBuilder.split("title|desc", '|');
  }

  /**
   * Clears tagNames; until staticClinitSuperClone runs again, the <NR> branch of buildAwayReply
   * cannot read the tag names.
   */
  public static void staticSuperCleaningRoutine () {
    tagNames = null;
  }
}
