package unnamed;

/**
 * The presence index of a status word: 0 offline, 1 free for chat, 2 away, 3 online, 4 at home,
 * 5 at work, 6 evil, 7 depression, 8 lunch, 9 not available, 10 occupied, 11 do not disturb,
 * 12 invisible, 13 invisible for all, 14 not in the list (the order ColumnMap sorts and names).
 */
public final class StatusCodes {
  private StatusCodes () {}

  public static byte fromFlags (int word, byte [] caps) {
    //~  A client like this one tells its status in the CLIENT_ID capability
    if (null != caps)
      for (int offset = 0; offset + 16 <= caps.length; offset += 16)
        if (Capability.CLIENT_ID.matches(caps, offset, 15) && 0 != caps[offset + 15])
          return caps[offset + 15];
    if (0 != (word & 0x0100)) return 12;
    switch (word & 0xF000) {
      case 0x2000: return 8;
      case 0x3000: return 6;
      case 0x4000: return 7;
      case 0x5000: return 4;
      case 0x6000: return 5;
    }
    if (0 != (word & 0x0020)) return 1;
    if (0 != (word & 0x0002)) return 11;
    if (0 != (word & 0x0010)) return 10;
    if (0 != (word & 0x0004)) return 9;
    if (0 != (word & 0x0001)) return 2;
    return 3;
  }
}
