/*
 * Scans CSS text into typed tokens, parses stylesheets and style attributes into tables of
 * property values, and offers static lookups that turn stored values into color, font size,
 * weight, alignment and border data. readChar pulls characters through a Reader into tokenBuffer,
 * and nextTokenType classifies the look-ahead and sets tokenStart and tokenEnd so tokenText can
 * slice out the token's text. advanceToken and advanceSkipSpace compact the buffer before each
 * token, so only the look-ahead and the new token are kept. The parse methods share the token
 * field as their cursor, and addRules files each rule under a string key that lookupProperty and
 * findMatchingRules later query.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import multime.MultiME;

/**
 * Stateful scanner and parser for a subset of CSS. It keeps a one-character look-ahead in
 * currentChar and the token text in tokenBuffer, so an instance handles one parse at a time.
 * Stylesheet rules are collected in rulesBySelector, keyed by selector.
 */
public final class CssParser {

  /**
   * Reader over the text of the current parse; setInput replaces it, so starting a new parse
   * abandons any parse still in progress.
   */
  private Reader input;
  /**
   * Look-ahead character, or -1 at end of input; when it is not -1 it is also the last char in
   * tokenBuffer.
   */
  private int currentChar;
  /**
   * Holds the chars read since the last compactBuffer call; readChar grows it by half plus one
   * when full, so 128 becomes 193.
   */
  private char[] tokenBuffer = new char[128];
  /**
   * Number of chars used in tokenBuffer; nextTokenType slices the current token relative to this
   * count.
   */
  private int bufferLength;
  /**
   * Type set by the last nextTokenType call; currentToken reads it directly, while the parser
   * mostly uses token.
   */
  private int tokenType;
  /**
   * Inclusive start of the token text in tokenBuffer; scanners move it past leading delimiters
   * such as '#', '@' or an opening quote.
   */
  private int tokenStart;
  /**
   * Exclusive end of the token text, computed from bufferLength once the token is scanned.
   */
  private int tokenEnd;
  /**
   * Extra chars cut from the end of a URI token, namely the closing quote and ')' and any
   * whitespace before the ')'; it is reset for every token.
   */
  private int tokenOffset;
  /**
   * Each of these tables is a 128-bit set for ASCII chars: char >> 5 picks one of the four ints
   * and char & 31 picks the bit inside it; chars from 128 up are handled by each lookup method on
   * its own.
   */
  private int[] nameStartBits = { 0, 0, -2013265922, 134217726 };
  private int[] nameBits = { 0, 67051520, -2013265922, 134217726 };
  private int[] hexDigitBits = { 0, 67043328, 126, 126 };
  /**
   * Used only by readString to accept ordinary ASCII chars inside a quoted string.
   */
  private int[] stringCharBits = { 512, -133, -1, 2147483647 };
  private int[] urlCharBits = { 0, -902, -1, 2147483647 };
  /**
   * Token type codes; CssValue stores one of them, cast to short, as its type, so parseBorderSide
   * and getColorValue switch on these same numbers.
   */
  private static final int EOF = 0;
  private static final int LBRACE = 1;
  private static final int RBRACE = 2;
  private static final int EQUALS = 3;
  private static final int PLUS = 4;
  private static final int MINUS = 5;
  private static final int COMMA = 6;
  private static final int DOT = 7;
  private static final int SEMICOLON = 8;
  private static final int GREATER = 9;
  private static final int SLASH = 10;
  private static final int LBRACKET = 11;
  private static final int RBRACKET = 12;
  private static final int STAR = 13;
  private static final int LPAREN = 14;
  private static final int RPAREN = 15;
  private static final int COLON = 16;
  private static final int SPACE = 17;
  private static final int COMMENT = 18;
  private static final int STRING = 19;
  private static final int IDENTIFIER = 20;
  private static final int CDO = 21;
  private static final int CDC = 22;
  private static final int IMPORTANT = 23;
  private static final int INTEGER = 24;
  private static final int DASHMATCH = 25;
  private static final int INCLUDES = 26;
  private static final int HASH = 27;
  private static final int AT_KEYWORD = 29;
  private static final int DIMENSION = 34;
  private static final int PERCENTAGE = 42;
  private static final int URI = 51;
  private static final int FUNCTION = 52;
  private static final int NUMBER = 54;
  private static final int COLOR = 56;
  /**
   * Selector kinds stored in CssSelector.type; addRules builds keys only from the element, pseudo,
   * ID, class and two-part descendant kinds.
   */
  private static final short SELECTOR_ELEMENT = 1;
  private static final short SELECTOR_DESCENDANT = 3;
  private static final short SELECTOR_CHILD = 4;
  private static final short SELECTOR_ADJACENT = 5;
  private static final short SELECTOR_ATTRIBUTE = 6;
  private static final short SELECTOR_ID = 7;
  private static final short SELECTOR_CLASS = 8;
  private static final short SELECTOR_PSEUDO = 9;
  /**
   * Current token the parser is looking at; advanceToken, advanceSkipSpace and currentToken keep
   * it in step with tokenType.
   */
  private int token;
  /**
   * Outer table maps a selector key to an inner table of property name to CssValue; it stays null
   * until a caller assigns it.
   */
  Hashtable rulesBySelector = null;

  static {
    MultiME.classLoaded( "ab" );
  }

  /**
   * Accepts only space, tab, CR, LF and FF; the range check keeps the shift inside the 64-bit
   * mask.
   */
  private static boolean isWhitespace( char anyChar ) {
    boolean result = false;
    if( anyChar >= 0 && anyChar <= 32 ) {
      // 0x0020 0x0009 0x000d 0x000a 0x000c
      long isSpace = 1L << ' ' | 1L << '\t' | 1L << '\r' | 1L << '\n' | 1L << '\f';
      // For '\n', which is 10, bit 10 of the mask is set, so the result is true.
      result = ( ( 1L << anyChar ) & isSpace ) != 0;
    }
    return result;
  }

  /**
   * Looks up the char's bit in nameStartBits; for 'a', which is 97, the index is 3 and the bit is
   * 1.
   */
  private boolean isNameStart( char anyChar ) {
    if( anyChar < 128 ) {
      int index = anyChar >> 5;
      int bit = anyChar & 0x1F;
      return ( nameStartBits[ index ] & 1 << bit ) != 0;
    }
    // Any char from 128 up counts as a name start, so non-ASCII letters can begin identifiers.
    return true;
  }

  private boolean isNameChar( char anyChar ) {
    if( anyChar < 128 ) {
      int index = anyChar >> 5;
      int bit = anyChar & 0x1F;
      return ( nameBits[ index ] & 1 << bit ) != 0;
    }
    return true;
  }

  /**
   * Unlike the name and URL tests, non-ASCII chars are never hex digits here.
   */
  private boolean isHexDigit( char anyChar ) {
    boolean result = false;
    if( anyChar < 128 ) {
      int index = anyChar >> 5;
      int bit = anyChar & 0x1F;
      result = ( hexDigitBits[ index ] & 1 << bit ) != 0;
    }
    return result;
  }

  private boolean isUrlChar( char anyChar ) {
    if( anyChar < 128 ) {
      int index = anyChar >> 5;
      int bit = anyChar & 0x1F;
      return ( urlCharBits[ index ] & 1 << bit ) != 0;
    }
    return true;
  }

  /**
   * Encodes with the platform default charset and decodes with the same default, so the text
   * round-trips for characters that charset can represent.
   */
  private void setInput( String style ) {
    input = new InputStreamReader( new ByteArrayInputStream( style.getBytes() ) );
    // Primes the one-char look-ahead so nextTokenType can switch on currentChar at once.
    currentChar = readChar();
  }

  /**
   * Drops everything but the look-ahead, which becomes index 0, so the next token's first char
   * sits at the start of the buffer.
   */
  private void compactBuffer() {
    if( bufferLength <= 0 ) {
      bufferLength = 0;
    } else {
      // The last buffered char is the look-ahead already read but not yet consumed by any token.
      tokenBuffer[ 0 ] = tokenBuffer[ bufferLength - 1 ];
      bufferLength = 1;
    }
  }

  /**
   * Valid only right after nextTokenType, because the next compactBuffer call moves the chars this
   * slice points at.
   */
  private String tokenText() {
    return new String( tokenBuffer, tokenStart, tokenEnd - tokenStart );
  }

  /**
   * Consumes one token starting at currentChar and leaves currentChar on the char after it; the
   * type is both returned and stored in tokenType.
   */
  private int nextTokenType() {
    tokenOffset = 0;
    // The look-ahead is the last buffered char and the first char of the new token.
    tokenStart = bufferLength - 1;
    try {
      // An IllegalStateException or IOException from inside this switch is caught right after it,
      // so a malformed token ends scanning early and tokenEnd is still computed.
      scan:
      switch( currentChar ) {
        // At end of input readChar appended nothing, so the slice below uses no trailing char.
        case -1:
          tokenType = EOF;
          break;
        case 9:
        case 10:
        case 12:
        case 13:
        case 32:
          // WS
          skipSpaceRun();
          // A whitespace run of any length gives a single SPACE token.
          tokenType = SPACE;
          break;
        case 35:
          // HASH
          readChar();
          if( isNameChar( ( char )currentChar ) ) {
            // Moves the start past '#', so HASH text is the bare name and parseValue adds the '#'
            // back for colors.
            tokenStart = bufferLength - 1;
            skipIdentifier();
            tokenType = HASH;
            break;
          }
        case 64:
          // @{identifier}
          readChar();
          if( isNameStart( ( char )currentChar ) ) {
            // The text of an at-keyword leaves out the '@'.
            tokenStart = bufferLength - 1;
            skipIdentifier();
            tokenType = AT_KEYWORD;
            break;
          }
        case 33:
          // IMPORTANT_SYM: '!'{w}'important'
          skipSpaceRun();
          // readChar returns the newly read char, so this chain compares the letters of
          // "important" one at a time and stops at the first mismatch.
          boolean matches = currentChar == 'i' && readChar() == 'm' && readChar() == 'p'
                            && readChar() == 'o' && readChar() == 'r' && readChar() == 't'
                            && readChar() == 'a' && readChar() == 'n' && readChar() == 't';
          if( matches ) {
            readChar();
            tokenType = IMPORTANT;
            break;
          }
          // anything else is scanned like a number
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
          // number
          for( ;; ) {
            // continue applies to the enclosing for loop, so each digit reads one more char; the
            // break after this switch leaves the loop once a type has been set.
            switch( readChar() ) {
              case 48:
              case 49:
              case 50:
              case 51:
              case 52:
              case 53:
              case 54:
              case 55:
              case 56:
              case 57:
                continue;

              case 46:
                // A '.' makes the number fractional only when a digit follows it; then readNumber
                // reads the rest and the type becomes NUMBER unless a unit or '%' follows.
                int next = readChar();
                if( next >= '0' && next <= '9' ) {
                  tokenType = readNumber();
                  break;
                }
              default:
                tokenType = readNumberSuffix( true );
                break;
            }
            break;
          }
          break;
        // readString moves tokenStart past the opening quote and consumes the closing quote; the
        // STRING case below cuts that quote off the text.
        case 34:
          // double quoted string
          tokenType = readString( false );
          break;
        case 39:
          // single quoted string
          tokenType = readString( true );
          break;
        case 40:
          // (
          readChar();
          tokenType = LPAREN;
          break;
        case 41:
          // )
          readChar();
          tokenType = RPAREN;
          break;
        case 42:
          // *
          readChar();
          tokenType = STAR;
          break;
        case 43:
          // +
          readChar();
          tokenType = PLUS;
          break;
        case 44:
          // ,
          readChar();
          tokenType = COMMA;
          break;
        case 60:
          // <!--
          readChar();
          // Any char other than those of "<!--" makes requireChar throw, which the catch after the
          // switch absorbs.
          requireChar( '!' );
          readChar();
          requireChar( '-' );
          readChar();
          if( currentChar == '-' ) {
            readChar();
            tokenType = CDO;
            break;
          }
        case 45:
          // -
          readChar();
          // "--" must be followed by '>' to form CDC; a single '-' gives MINUS.
          if( currentChar == '-' ) {
            readChar();
            requireChar( '>' );
            readChar();
            tokenType = CDC;
          } else {
            tokenType = MINUS;
          }
          break;
        // A digit right after '.' starts a number such as .5; otherwise the '.' is a
        // class-selector DOT.
        case 46:
          // .
          switch( readChar() ) {
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
              tokenType = readNumber();
              break;
            default:
              tokenType = DOT;
              break;
          }
          break;
        case 47:
          // '/'
          readChar();
          if( currentChar == '*' ) {
            // C-style comment
            readChar();
            tokenStart = bufferLength - 1;
            for( ; ; ) {
              // Skips to the next '*' or to end of input.
              for( ; currentChar != -1 && currentChar != '*'; readChar() ) {
              }
              for( readChar(); currentChar != -1 && currentChar == '*'; readChar() ) {
              }
              if( currentChar == -1 || currentChar == '/' ) {
                break;
              }
            }
            readChar();
            tokenType = COMMENT;
            break;
          }
          tokenType = SLASH;
          break;
        case 58:
          // :
          readChar();
          tokenType = COLON;
          break;
        case 59:
          // ;
          readChar();
          tokenType = SEMICOLON;
          break;
        case 61:
          // =
          readChar();
          tokenType = EQUALS;
          break;
        case 62:
          // >
          readChar();
          tokenType = GREATER;
          break;
        case 91:
          // [
          readChar();
          tokenType = LBRACKET;
          break;
        case 93:
          // ]
          readChar();
          tokenType = RBRACKET;
          break;
        // "url(" in any letter case starts a URI; when the letters stop matching, the nested
        // switches fall through to the identifier scan below.
        case 85:
        case 117:
          // U
          readChar();
          switch( currentChar ) {
            case 82:
            case 114:
              // r
              readChar();
              switch( currentChar ) {
                case 76:
                case 108:
                  // l
                  readChar();
                  switch( currentChar ) {
                    case 40:
                      // URI: {w}"url("{w}{string}{w}")"
                      // URI: {w}"url("{w}{url_char}*{w}")"
                      skipSpaceRun();
                      switch( currentChar ) {
                        case 34:
                        case 39:
                          // STRING
                          if( currentChar == '"' ) {
                            readString( false );
                          } else {
                            readString( true );
                          }
                          // Covers the closing quote and ')'. For url("a") followed by ';' the
                          // buffer is url("a"); with length 9, tokenStart 5 and tokenEnd 9 - (1 +
                          // 2) = 6, so the text is "a".
                          tokenOffset = tokenOffset + 2;
                          skipWhitespace();
                          requireCloseParen();
                          readChar();
                          tokenType = URI;
                          break scan;
                        case 41:
                          throw new IllegalStateException( "character" );
                        default:
                          // An unquoted URL starts at the current char; tokenOffset 1 covers the
                          // ')' and skipWhitespace adds one for each space before it.
                          if( isUrlChar( ( char )currentChar ) ) {
                            tokenStart = bufferLength - 1;
                            skipUrlChars();
                            tokenOffset = tokenOffset + 1;
                            skipWhitespace();
                            requireCloseParen();
                            readChar();
                            tokenType = URI;
                          } else {
                            throw new IllegalStateException( "character" );
                          }
                          break scan;
                      }
                  }
              }
          }
          // identifier or function
          skipNameChars();
          // Reached for words that start with 'u' or 'U' but are not a complete "url("; a '('
          // right after the name makes the token a FUNCTION.
          if( currentChar == '(' ) {
            readChar();
            tokenType = FUNCTION;
          } else {
            tokenType = IDENTIFIER;
          }
          break;
        case 123:
          // {
          readChar();
          tokenType = LBRACE;
          break;
        case 124:
          // |=
          readChar();
          requireChar( '=' );
          readChar();
          tokenType = DASHMATCH;
          break;
        case 125:
          // }
          readChar();
          tokenType = RBRACE;
          break;
        case 126:
          // ~=
          readChar();
          requireChar( '=' );
          readChar();
          tokenType = INCLUDES;
          break;
        default:
          // A backslash escape may start an identifier; after each escape another backslash
          // continues the escape run.
          if( currentChar == '\\' ) {
            for( ;; ) {
              readChar();
              readEscape();
              if( currentChar != '\\' ) {
                break;
              }
            }
          } else if( !isNameStart( ( char )currentChar ) ) {
            // Consumes the bad char before throwing, so the next call starts after it instead of
            // meeting it again.
            readChar();
            throw new IllegalStateException( "identifier.character" );
          }
          // Escapes are allowed after any name char, as in skipIdentifier.
          while( currentChar != -1 && isNameChar( ( char )currentChar ) ) {
            readChar();
            while( currentChar == '\\' ) {
              readChar();
              readEscape();
            }
          }
          if( currentChar == '(' ) {
            readChar();
            tokenType = FUNCTION;
          } else {
            tokenType = IDENTIFIER;
          }
      }
    } catch( IllegalStateException | IOException e ) {
    }

    // the current look-ahead character and token delimiters are not part of the token text
    int trailingLength = currentChar == -1 ? 0 : 1;
    // STRING, PERCENTAGE and FUNCTION each drop one more delimiter: the closing quote, the '%' or
    // the '('. For "50%;" the buffer holds 4 chars and the trailing length is 2, so the text is
    // "50".
    switch( tokenType ) {
      case STRING:
      case PERCENTAGE:
      case FUNCTION:
        trailingLength++;
        break;

      case COMMENT:
        trailingLength += 2;
        break;
    }
    // Subtracts the look-ahead, the type's delimiters and any URI offset from the buffer length.
    tokenEnd = bufferLength - ( trailingLength + tokenOffset );
    return tokenType;
  }

  /**
   * Compares without consuming; callers call readChar afterwards themselves.
   */
  private void requireChar( int requiredChar ) {
    if( currentChar != requiredChar ) {
      throw new IllegalStateException( "require char:" + requiredChar );
    }
  }

  private void requireCloseParen() {
    if( currentChar == -1 ) {
      throw new IllegalStateException( "eof" );
    } else if( currentChar != ')' ) {
      throw new IllegalStateException( "character" );
    }
  }

  /**
   * Each skipped char is counted into tokenOffset, so spaces before a URI's ')' are left out of
   * its text.
   */
  private void skipWhitespace() {
    while( currentChar != -1 && isWhitespace( ( char )currentChar ) ) {
      tokenOffset++;
      readChar();
    }
  }

  private void skipNameChars() {
    while( currentChar != -1 && isNameChar( ( char )currentChar ) ) {
      readChar();
    }
  }

  /**
   * Reads first, since the caller has already checked the current char; stops at the first char
   * that is not a URL char.
   */
  private void skipUrlChars() {
    do {
      readChar();
    } while( currentChar != -1 && isUrlChar( ( char )currentChar ) );
  }

  /**
   * Always consumes the current char before testing, which after '!' steps past the '!' itself.
   */
  private void skipSpaceRun() {
    do {
      readChar();
    } while( currentChar != -1 && isWhitespace( ( char )currentChar ) );
  }

  /**
   * Like skipNameChars, but consumes the current char first and handles backslash escapes after
   * any name char.
   */
  private void skipIdentifier() {
    do {
      readChar();
      while( currentChar == '\\' ) {
        readChar();
        readEscape();
      }
    } while( currentChar != -1 && isNameChar( ( char )currentChar ) );
  }

  /**
   * Reads up to and including the matching quote and returns with the char after it as the
   * look-ahead; end of input or a char not allowed in strings throws IOException.
   */
  private int readString( boolean singleQuote ) throws IOException {
    // bufferLength points just past the opening quote, which is the last buffered char.
    tokenStart = bufferLength;
    for( ;; ) {
      switch( readChar() ) {
        case -1:
          throw new IOException("eof");
        case 34:
          if( !singleQuote ) {
            readChar();
            return STRING;
          }
          break;
        case 39:
          if( singleQuote ) {
            readChar();
            return STRING;
          }
          break;
        case 92:
          // A backslash before LF or FF is consumed as a line continuation; any other escape goes
          // through readEscape.
          switch( readChar() ) {
            case 10:
            case 12:
              break;
            default:
              readEscape();
          }
          break;
        default:
          char value = ( char )currentChar;
          // Chars from 128 up are always allowed; ASCII chars must be marked in stringCharBits.
          boolean marked = value >= 128 || ( stringCharBits[ value >> 5 ] & 1 << ( value & 0x1F ) ) != 0;
          if( !marked ) {
            throw new IOException("character");
          }
      }
    }
  }

  /**
   * Reads the fractional digits after the first one and always passes false, so a unit-less result
   * is NUMBER.
   */
  private int readNumber() {
    for( ;; ) {
      switch( readChar() ) {
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
          continue;
      }
      return readNumberSuffix( false );
    }
  }

  /**
   * integer is true for digits-only numbers, giving INTEGER when no unit follows, and false
   * after a fraction, giving NUMBER. A unit makes a DIMENSION that keeps the unit in its text, as
   * in 10px. A '%' makes a PERCENTAGE whose text has the '%' cut off.
   */
  private int readNumberSuffix( boolean integer ) {
    switch( currentChar ) {
      // % mark for percentage
      case '%':
        readChar();
        return PERCENTAGE;
    }
    // Any name-start char after the digits begins a unit; the unit runs on over name chars and
    // stays in the token text.
    if( currentChar != -1 && isNameStart( ( char )currentChar ) ) {
      do {
        readChar();
      } while( currentChar != -1 && isNameChar( ( char )currentChar ) );
      return DIMENSION;
    }
    // Example: "12" followed by ';' gives INTEGER, while "1.5" followed by ';' gives NUMBER.
    if( integer ) {
      return INTEGER;
    }
    return NUMBER;
  }

  /**
   * Consumes the body of a backslash escape, the backslash already being consumed: up to six hex
   * digits plus one whitespace terminator, or else a single printable or non-ASCII char.
   */
  private void readEscape() {
    boolean isHex = isHexDigit( ( char )currentChar );
    if( isHex ) {
      // The current char is the first hex digit and this loop reads up to five more; after six,
      // the sixth is still current and the printable-char step below consumes it.
      for( int i = 0; i < 5; i++ ) {
        readChar();
        isHex = isHexDigit( ( char )currentChar );
        if( !isHex ) {
          if( isWhitespace( ( char )currentChar ) ) {
            readChar();
          }
          return;
        }
      }
    }
    // Covers a non-hex escaped char and the sixth hex digit; control chars are left unconsumed.
    if( ( currentChar >= ' ' && currentChar <= '~' ) || currentChar >= 128 ) {
      readChar();
      return;
    }
  }

  /**
   * Returns the char just read, or -1 at end; only real chars are appended to tokenBuffer.
   */
  private int readChar() {
    int result;
    try {
      currentChar = input.read();
      if( currentChar == -1 ) {
        result = currentChar;
      } else {
        if( bufferLength == tokenBuffer.length ) {
          // Grows to 1 + n + n/2, so a full buffer of 128 becomes 193 chars.
          char[] newBuffer = new char[ 1 + bufferLength + bufferLength / 2 ];
          System.arraycopy( tokenBuffer, 0, newBuffer, 0, bufferLength );
          tokenBuffer = newBuffer;
        }
        tokenBuffer[ bufferLength++ ] = ( char )currentChar;
        // The returned value equals currentChar; it is taken from the buffer after the append.
        result = tokenBuffer[ bufferLength - 1 ];
      }
    } catch( Throwable thr ) {
      // rethrow passes the throwable on without wrapping it, so an IOException from the Reader
      // reaches callers as itself.
      throw rethrow( thr );
    }
    return result;
  }

  /**
   * Builds combinators from left to right, so "a b > c" becomes ((a b) > c); a comma, '{' or any
   * other token ends the group.
   */
  private CssSelector parseSelectorGroup() {
    CssSelector left = parseSimpleSelector();
    for( ;; ) {
      switch( token ) {
        case PLUS:
          advanceSkipSpace();
          left = new CssSelector( left, parseSimpleSelector(), SELECTOR_ADJACENT );
          break;
        case DOT:
        case LBRACKET:
        case STAR:
        case COLON:
        case IDENTIFIER:
        case HASH:
          // Spaces were skipped by currentToken, so a selector token after whitespace means a
          // descendant; "div p" gives a DESCENDANT node with div on the left.
          left = new CssSelector( left, parseSimpleSelector(), SELECTOR_DESCENDANT );
          break;
        case GREATER:
          advanceSkipSpace();
          left = new CssSelector( left, parseSimpleSelector(), SELECTOR_CHILD );
          break;
        default:
          return left;
      }
    }
  }

  /**
   * Reads an optional element name and then qualifiers; every qualifier replaces the result, so
   * "div.a#b" ends as the ID selector "div#b".
   */
  private CssSelector parseSimpleSelector() {
    CssSelector result = null;
    String simpleName = null;
    switch( token ) {
      case STAR:
        simpleName = tokenText();
        if( "*".equals( simpleName ) ) {
          // A STAR token becomes an element selector named "*".
          result = new CssSelector( simpleName, SELECTOR_ELEMENT );
        }
        advanceToken();
        break;
      case IDENTIFIER:
        simpleName = tokenText();
        result = new CssSelector( simpleName, SELECTOR_ELEMENT );
        advanceToken();
        break;
      default:
        // With no name, as in ".x", an empty element is the starting result, and the qualifiers
        // that follow replace it.
        result = new CssSelector( "", SELECTOR_ELEMENT );
    }

    for( ;; ) {
      switch( token ) {
        case DOT:
          // A DOT must be followed directly by an identifier; "div.x" gives class value "div.x"
          // and ".x" gives "x".
          if( advanceToken() != IDENTIFIER ) {
            throw new IllegalStateException( "identifier" );
          }
          String clazz = tokenText();
          if( simpleName != null ) {
            clazz = simpleName + "." + clazz;
          }
          result = new CssSelector( clazz, SELECTOR_CLASS );
          advanceToken();
          break;
        case LBRACKET:
          if( advanceSkipSpace() != IDENTIFIER ) {
            throw new IllegalStateException( "identifier" );
          }
          String key = tokenText();
          String value = "";
          // "[href]" keeps value "" and gives "href:"; "[href=x]" skips the '=' token and gives
          // "href:x".
          if( advanceSkipSpace() != RBRACKET ) {
            // Skips the operator (=, ~= or |=) to reach the value.
            advanceSkipSpace();
            value = tokenText();
            advanceSkipSpace();
          }
          result = new CssSelector( key + ":" + value, SELECTOR_ATTRIBUTE );
          if( token != RBRACKET ) {
            throw new IllegalStateException( "right.bracket" );
          }
          advanceToken();
          break;
        case COLON:
          advanceSkipSpace();
          // "a:hover" gives "a:hover" and ":hover" gives ":hover"; no check is made that the token
          // after ':' is an identifier.
          result = new CssSelector( ( simpleName == null ? "" : simpleName ) + ":" + tokenText(), SELECTOR_PSEUDO );
          advanceToken();
          break;
        case HASH:
          // HASH text has no '#', so "div#x" is rebuilt here and a bare "#x" is stored as "x".
          String idName = tokenText();
          if( simpleName != null ) {
            idName = simpleName + "#" + idName;
          }
          result = new CssSelector( idName, SELECTOR_ID );
          advanceToken();
          break;
        default:
          // Skips any SPACE so the caller's switch sees the token after the whitespace.
          currentToken();
          return result;
      }
    }
  }

  /**
   * inRule is true inside a rule block, which must end with '}' (consumed here) and fails at EOF.
   * It is false for a style attribute, which ends at EOF and fails on '}'.
   */
  private void parseDeclarations( boolean inRule, Hashtable declarations ) {
    // Each pass handles one declaration, a stray ';' or the end; parseTerms stops on ';', '}',
    // '!important' or EOF without consuming it, so this loop sees that token next.
    for( ;; ) {
      switch( token ) {
        case EOF:
          if( inRule ) {
            throw new IllegalStateException( "eof" );
          }
          return;
        case RBRACE:
          if( inRule ) {
            advanceSkipSpace();
            return;
          }
          throw new IllegalStateException( "eof.expected" );
        case SEMICOLON:
          advanceSkipSpace();
          break;
        case IDENTIFIER:
          String name = tokenText();
          if( advanceSkipSpace() != COLON ) {
            throw new IllegalStateException( "colon" );
          }
          advanceSkipSpace();
          Vector values = parseTerms( false );
          if( values != null && values.size() > 0 ) {
            // "!important" is consumed here, and the declaration is stored the same way as without
            // it.
            if( token == IMPORTANT ) {
              advanceSkipSpace();
            }
            // putDeclaration may still drop the declaration, because it keeps only certain
            // property names.
            putDeclaration( name, values, declarations );
          }
          break;
        default:
          throw new IllegalStateException( "identifier" );
      }
    }
  }

  /**
   * isExpression is true inside a function's parentheses, where ')' ends the list and is left for
   * parseRgb to consume; otherwise the end of a declaration ends it.
   */
  private Vector parseTerms( boolean isExpression ) {
    Vector result = new Vector();
    result.addElement( parseValue() );
    for( ;; ) {
      boolean separatorFound = false;
      switch( token ) {
        case COMMA:
          // Commas and slashes are consumed and not stored, so "a, b" and "a b" give the same
          // two-value list.
          separatorFound = true;
          advanceSkipSpace();
          break;
        case SLASH:
          separatorFound = true;
          advanceSkipSpace();
          break;

      }
      if( isExpression ) {
        // A separator right before ')' as in "rgb(1,2,)" throws; ')' right after a value ends the
        // list.
        if( token == RPAREN ) {
          if( separatorFound ) {
            throw new IllegalStateException( "token" );
          }
          break;
        }
        result.addElement( parseValue() );
      } else {
        switch( token ) {
          case EOF:
          case RBRACE:
          case SEMICOLON:
          case IMPORTANT:
            // A trailing separator as in "a, ;" throws instead of returning.
            if( separatorFound ) {
              throw new IllegalStateException( "token" );
            }
            return result;
          default:
            result.addElement( parseValue() );
        }
      }
    }
    return result;
  }

  /**
   * Reads one term with an optional leading sign and leaves the parser on the next non-space
   * token.
   */
  private CssValue parseValue() {
    boolean plus = true;
    boolean sign = false;
    switch( token ) {
      case MINUS:
        plus = false;
      case PLUS:
        advanceToken();
        sign = true;
        break;
    }
    switch( token ) {
      case INTEGER:
        String number = tokenText();
        if( !plus ) {
          // The sign goes into the text, so '-' followed by 5 gives INTEGER "-5".
          number = "-" + number;
        }
        advanceSkipSpace();
        return new CssValue( ( short )INTEGER, number );
      case DIMENSION:
        String dimension = tokenText();
        advanceSkipSpace();
        return new CssValue( ( short )DIMENSION, dimension );
      case PERCENTAGE:
      case NUMBER:
        // readInteger parses the token text as an int and applies the sign, so "-20%" gives
        // PERCENTAGE "-20".
        return new CssValue( ( short )token, String.valueOf( readInteger( plus ) ) );
      case FUNCTION:
        return parseRgb();
    }

    // A sign is allowed only before the numeric kinds and functions handled above.
    if( sign ) {
      throw new IllegalStateException( "token" );
    }
    switch( token ) {
      case STRING:
        String str = tokenText();
        advanceSkipSpace();
        return new CssValue( ( short )STRING, str );
      case IDENTIFIER:
        String ident = tokenText();
        advanceSkipSpace();
        return new CssValue( ( short )IDENTIFIER, ident );
      case HASH:
        // A hash value becomes a COLOR whose text starts with '#', which parseColor expects.
        String hex = "#" + tokenText();
        advanceSkipSpace();
        return new CssValue( ( short )COLOR, hex );
      case URI:
        String uri = tokenText();
        advanceSkipSpace();
        return new CssValue( ( short )URI, uri );
    }
    throw new IllegalStateException( "token" );
  }

  /**
   * Parses a function call whose name token is current; only rgb with exactly three arguments
   * becomes a COLOR, and any other call keeps only its name.
   */
  private CssValue parseRgb() {
    // FUNCTION text leaves out the '(', so "rgb(" gives "rgb".
    String functionName = tokenText();
    advanceSkipSpace();
    Vector values = parseTerms( true );
    if( token == RPAREN ) {
      advanceSkipSpace();
    } else {
      throw new IllegalStateException( "token" );
    }
    if( functionName.toLowerCase().equals( "rgb" ) ) {
      if( values.size() == 3 ) {
        // Each argument's text is parsed as an int and shifted into its byte; rgb(255, 0, 0) gives
        // 0xFF0000.
        int sum = ( Integer.parseInt( ( ( CssValue )values.elementAt( 0 ) ).text ) << 16 )
                  + ( Integer.parseInt( ( ( CssValue )values.elementAt( 1 ) ).text ) << 8 )
                  + Integer.parseInt( ( ( CssValue )values.elementAt( 2 ) ).text );
        String hex = Integer.toHexString( sum );
        StringBuffer buff = new StringBuffer();
        buff.append( '#' );
        // Pads to six hex digits: rgb(0, 0, 255) gives "ff", which becomes "#0000ff".
        if( hex.length() < 6 ) {
          int n = 6 - hex.length();
          for( int i = 0; i < n; i++ ) {
            buff.append( '0' );
          }
        }
        buff.append( hex );
        return new CssValue( ( short )COLOR, buff.toString() );
      }
    }
    // For other functions or argument counts the arguments are dropped and the value is the
    // function name alone.
    return new CssValue( ( short )FUNCTION, functionName );
  }

  /**
   * Returns 0xRRGGBB for a '#' hex form or one of the listed names, in any letter case, and -1
   * otherwise; -1 stays distinct from black, which is 0.
   */
  public static int parseColor( String name ) {
    String lowerName = name.toLowerCase();
    int clr = -1;

    if( lowerName.startsWith( "#" ) ) {
      lowerName = lowerName.substring( 1, lowerName.length() );
      boolean allHex = false;
      if( !NetUtil.isEmpty( lowerName ) ) {
        int len = lowerName.length();
        allHex = true;
        for( int i = 0; i < len; i++ ) {
          char c = lowerName.charAt( i );
          if( !( ( c >= '0' && c <= '9' )
                 || ( c >= 'a' && c <= 'f' ) ) ) {
            allHex = false;
            break;
          }
        }
      }
      if( allHex ) {
        switch( lowerName.length() ) {
          case 3:

            // Three digits are each doubled, so "#abc" gives 0xAABBCC.
            clr = ( hexValue( lowerName.charAt( 0 ) ) << 4 | hexValue( lowerName.charAt( 0 ) ) ) << 16
                  | ( hexValue( lowerName.charAt( 1 ) ) << 4 | hexValue( lowerName.charAt( 1 ) ) ) << 8
                  | ( hexValue( lowerName.charAt( 2 ) ) << 4 | hexValue( lowerName.charAt( 2 ) ) );

            break;
          case 6:

            // Six digits are read as pairs, so "#1a2b3c" gives 0x1A2B3C; other lengths leave -1.
            clr = ( hexValue( lowerName.charAt( 0 ) ) << 4 | hexValue( lowerName.charAt( 1 ) ) ) << 16
                  | ( hexValue( lowerName.charAt( 2 ) ) << 4 | hexValue( lowerName.charAt( 3 ) ) ) << 8
                  | ( hexValue( lowerName.charAt( 4 ) ) << 4 | hexValue( lowerName.charAt( 5 ) ) );

            break;
        }
      }
    } else {
      // Names must match exactly after lower-casing; an unknown name leaves -1.
      if( "maroon".equals( lowerName ) ) {
        clr = 0x00800000;
      } else if( "red".equals( lowerName ) ) {
        clr = 0x00FF0000;
      } else if( "orange".equals( lowerName ) ) {
        clr = 0x00FFA500;
      } else if( "yellow".equals( lowerName ) ) {
        clr = 0x00FFFF00;
      } else if( "olive".equals( lowerName ) ) {
        clr = 0x00808000;
      } else if( "purple".equals( lowerName ) ) {
        clr = 0x00800080;
      } else if( "fuchsia".equals( lowerName ) ) {
        clr = 0x00FF00FF;
      } else if( "white".equals( lowerName ) ) {
        clr = 0x00FFFFFF;
      } else if( "lime".equals( lowerName ) ) {
        clr = 0x0000FF00;
      } else if( "green".equals( lowerName ) ) {
        clr = 0x00008000;
      } else if( "navy".equals( lowerName ) ) {
        clr = 0x00000080;
      } else if( "blue".equals( lowerName ) ) {
        clr = 0x000000FF;
      } else if( "aqua".equals( lowerName ) ) {
        clr = 0x0000FFFF;
      } else if( "teal".equals( lowerName ) ) {
        clr = 0x00008080;
      } else if( "black".equals( lowerName ) ) {
        clr = 0x000000000;
      } else if( "silver".equals( lowerName ) ) {
        clr = 0x00C0C0C0;
      } else if( "gray".equals( lowerName ) ) {
        clr = 0x00808080;
      }
    }
    return clr;
  }

  /**
   * Maps a font-size text to 8, 0 or 16, or -1 when it cannot be read.
   */
  private static int fontSizeIndex( String size ) {
    if( size == null ) {
      return -1;
    }
    int result = -1;
    // Matches substrings in this order, so "x-small" and "smaller" give 8 and "larger" gives 16.
    if( size.indexOf( "small" ) != -1 ) {
      result = 8;
    } else if( size.indexOf( "medium" ) != -1 ) {
      result = 0;
    } else if( size.indexOf( "large" ) != -1 ) {
      result = 16;
    }
    if( result == -1 && ( size.endsWith( "px" ) || size.endsWith( "pt" ) ) ) {
      String fontValue = size.substring( 0, size.length() - 2 );
      int fontInt = -1;
      try {
        fontInt = Integer.parseInt( fontValue );
      } catch( Exception ignored ) {
      }

      // Whole px or pt sizes: "12px" gives 8, "18pt" gives 0 and "24px" gives 16; "1.5px" fails
      // parseInt and stays -1.
      if( fontInt > 0 && fontInt <= 15 ) {
        result = 8;
      } else if( fontInt > 15 && fontInt <= 20 ) {
        result = 0;
      } else if( fontInt >= 21 ) {
        result = 16;
      }
    }

    return result;
  }

  /**
   * Assumes a hex digit, which parseColor checks first; 'C' is lowered to 'c' and gives 12.
   */
  private static int hexValue( char anyChar ) {
    if( anyChar >= 'A' && anyChar <= 'Z' ) {
      anyChar = ( char )( anyChar + ( 'a' - 'A' ) );
    }
    int result;
    if( anyChar >= '0' && anyChar <= '9' ) {
      result = anyChar - '0';
    } else {
      result = 10 + ( anyChar - 'a' );
    }
    return result;
  }

  /**
   * Starts from the last scanned type and advances past SPACE tokens, leaving token on the first
   * other token.
   */
  private int currentToken() {
    int result;
    for( result = tokenType; result == SPACE; result = advanceToken() ) {
    }
    return result;
  }

  /**
   * Used between top-level rules, where whitespace, comments and the "<!--" and "-->" markers
   * carry no meaning.
   */
  private int skipSeparators() {
    for( ;; ) {
      switch( token ) {
        case SPACE:
        case COMMENT:
        case CDO:
        case CDC:
          compactBuffer();
          advanceToken();
          break;
        default:
          return token;
      }
    }
  }

  /**
   * Consumes the numeric token; text that is not a plain int, such as a fraction, gives 0.
   */
  private int readInteger( boolean positive ) {
    int result = positive ? 1 : -1;
    String intText = tokenText();
    advanceSkipSpace();
    try {
      result *= Integer.parseInt( intText );
    } catch( NumberFormatException e ) {
      result = 0;
    }
    return result;
  }

  /**
   * Skips comments but keeps SPACE tokens, which selectors use to detect descendants.
   */
  private int advanceToken() {
    try {
      do {
        compactBuffer();
        token = nextTokenType();
      } while( token == COMMENT );
    } catch( Exception e ) {
      e.getMessage();
      // On an exception, skips ahead to the end of the current statement or block so parsing can
      // resume.
      skipBlock();
    }

    return token;
  }

  /**
   * Skips both comments and whitespace; an exception here is ignored and token keeps its last
   * value.
   */
  private int advanceSkipSpace() {
    try {
      do {
        compactBuffer();
        token = nextTokenType();
      } while( token == COMMENT || token == SPACE );
    } catch( Exception e ) {
    }
    return token;
  }

  /**
   * Skips forward, counting each '{' as one level deeper and each '}' as one level back. Returns
   * at EOF, or after a ';' outside any braces, the '}' that closes the first block, or a '}' with
   * no block open, leaving token on what follows.
   */
  private void skipBlock() {
    // For "@media x { a { } } b" the block count goes 2, 3, 2, then the last '}' reaches 1, so the
    // parse resumes at b.
    for( int block = 1;; ) {
      switch( token ) {
        case EOF:
          return;
        // Falls into the SEMICOLON case, so a '}' that brings the depth down to 1 also ends the
        // skip.
        case RBRACE:
          block--;
        case SEMICOLON:
          if( block <= 1 ) {
            advanceSkipSpace();
            return;
          }
          break;
        case LBRACE:
          block++;
      }
      advanceSkipSpace();
    }
  }

  /**
   * rulesBySelector must be set before this call, because addRules adds to it without a null
   * check. At-rules are skipped entirely.
   */
  public final void parseStylesheet( String style ) {
    // Errors inside a rule are absorbed by the catch below, so one bad rule does not stop the rest
    // of the sheet.
    setInput( style );
    token = nextTokenType();
    skipSeparators();
    for( ;; ) {
      switch( token ) {
        case EOF:
          return;
        // The at-keyword, its prelude and any following block are all skipped.
        case AT_KEYWORD:
          advanceSkipSpace();
          skipBlock();
          break;
        default:
          Vector selectorGroup = new Vector();
          Hashtable declaration = new Hashtable();
          try {
            selectorGroup.addElement( parseSelectorGroup() );
            while( token == COMMA ) {
              advanceSkipSpace();
              selectorGroup.addElement( parseSelectorGroup() );
            }
            // A selector not followed by '{' skips to the end of its statement, and its rule is
            // discarded because no declarations were read.
            if( token != LBRACE ) {
              skipBlock();
              if( token == RBRACE ) {
                advanceSkipSpace();
              }
            } else {
              advanceSkipSpace();
              parseDeclarations( true, declaration );
            }
          } catch( Exception e ) {
          } finally {
            // Runs even after an exception, so declarations read before an error are still stored.
            addRules( selectorGroup, declaration );
          }
      }
      skipSeparators();
    }
  }

  /**
   * Returns a new table of a style attribute's declarations; it is not merged into
   * rulesBySelector.
   */
  public final Hashtable parseStyleAttribute( String style ) {
    // Unlike parseStylesheet there is no catch, so a malformed attribute such as "color red"
    // throws IllegalStateException to the caller.
    setInput( style );
    Hashtable result = new Hashtable();
    advanceSkipSpace();
    parseDeclarations( false, result );
    return result;
  }

  /**
   * Stores the declarations under one key per selector in rulesBySelector. An existing table is
   * merged into, so later rules override earlier ones property by property. The keys are:
   */
  private void addRules( Vector selectors, Hashtable declarations ) {
    // A rule with no selectors or no kept declarations adds nothing.
    if( selectors == null || selectors.size() == 0 || declarations == null || declarations.size() == 0 ) {
      return;
    }
    int i = 0;
    String key;
    for( ; i < selectors.size(); i++ ) {
      key = null;
      CssSelector selector = ( CssSelector )selectors.elementAt( i );
      // Pseudo and element selectors use their value as the key, as in "a:hover" or "div".
      if( selector.type == SELECTOR_PSEUDO ) {
        key = selector.value;
      } else if( selector.type == SELECTOR_ELEMENT ) {
        key = selector.value;
      } else if( selector.type == SELECTOR_ID ) {
        if( selector.value.indexOf( '#' ) != -1 ) {
          key = selector.value;
        } else {
          key = "#" + selector.value;
        }
      } else if( selector.type == SELECTOR_CLASS ) {
        if( selector.value.indexOf( '.' ) != -1 ) {
          key = selector.value;
        } else {
          key = "." + selector.value;
        }
      } else if( selector.type == SELECTOR_DESCENDANT && selector.left.left == null ) {
        StringBuffer buff = new StringBuffer();
        if( selector.left.type == SELECTOR_ID ) {
          buff.append( '#' );
        } else if( selector.left.type == SELECTOR_CLASS ) {
          buff.append( '.' );
        }
        buff.append( selector.left.value );
        buff.append( '-' );
        if( selector.right.type == SELECTOR_ID ) {
          buff.append( '#' );
        } else if( selector.right.type == SELECTOR_CLASS ) {
          buff.append( '.' );
        }
        buff.append( selector.right.value );
        key = buff.toString();
      }
      // Every selector in a group shares the same CssValue objects as its values.
      if( key != null ) {
        Enumeration declEnum = declarations.keys();
        // Merges into an existing table, so a later rule overrides an earlier one property by
        // property and keeps the other properties.
        if( rulesBySelector.containsKey( key ) ) {
          Hashtable destinationTable = ( Hashtable )rulesBySelector.get( key );
          while( declEnum.hasMoreElements() ) {
            String decl = ( String )declEnum.nextElement();
            destinationTable.put( decl, declarations.get( decl ) );
          }
        } else {
          Hashtable destinationTable = new Hashtable( 5 );
          while( declEnum.hasMoreElements() ) {
            String decl = ( String )declEnum.nextElement();
            destinationTable.put( decl, declarations.get( decl ) );
          }
          rulesBySelector.put( key, destinationTable );
        }
      }
    }
  }

  /**
   * Keeps a single value only for the listed properties and a multi-value list only for border,
   * border-top, border-bottom and background; all others are dropped.
   */
  private static void putDeclaration( String name, Vector values, Hashtable declarations ) {
    if( values.size() == 1 ) {
      CssValue result = ( CssValue )values.elementAt( 0 );
      if( "color".equals( name )
          || "background".equals( name )
          || "background-color".equals( name )
          || "text-align".equals( name )
          || "font-size".equals( name )
          || "border-color".equals( name )
          || "uc-border-style".equals( name )
          || "font-weight".equals( name ) ) {
        declarations.put( name, result );
      }
    } else {
      CssValue result = null;
      CssValue last = null;
      // Links the values in order through next, so "border: 1px solid red" becomes 1px, then
      // solid, then red.
      for( int i = 0; i < values.size(); i++ ) {
        CssValue value = ( CssValue )values.elementAt( i );
        if( result == null ) {
          result = value;
        }
        if( last == null ) {
          last = value;
        } else {
          last.next = value;
          last = value;
        }
      }
      // A single-value border is not stored, so "border: none" leaves no entry.
      if( "border".equals( name )
          || "border-top".equals( name )
          || "border-bottom".equals( name )
          || "background".equals( name ) ) {
        if( result != null ) {
          declarations.put( name, result );
        }
      }
    }
  }

  /**
   * Returns {top, bottom} rows of {width, style, color}, with -1 for unset parts, or null for an
   * empty table.
   */
  public static int[][] getBorderInfo( Hashtable borderDef ) {
    if( borderDef == null || borderDef.size() == 0 ) {
      return null;
    }
    // The shorthand fills both rows first, and the side properties then override: border "1px
    // solid red" plus border-bottom "2px dashed" gives bottom {2, 0, 0xFF0000}.
    int[][] info = new int[][]{ { -1, -1, -1 }, { -1, -1, -1 } };
    if( borderDef.containsKey( "border" ) ) {
      parseBorderSide( info[ 0 ], ( CssValue )borderDef.get( "border" ) );
      parseBorderSide( info[ 1 ], ( CssValue )borderDef.get( "border" ) );
    }
    if( borderDef.containsKey( "border-top" ) ) {
      parseBorderSide( info[ 0 ], ( CssValue )borderDef.get( "border-top" ) );
    }
    if( borderDef.containsKey( "border-bottom" ) ) {
      parseBorderSide( info[ 1 ], ( CssValue )borderDef.get( "border-bottom" ) );
    }
    return info;
  }

  /**
   * Style is 0 for dotted or dashed, and 1 for solid, double, groove, ridge, outset or inset.
   * Width is the whole px number of a dimension (1.5px gives 1) and 0 for any other unit. none and
   * hidden are passed over; any other identifier is tried as a color name.
   */
  private static void parseBorderSide( int[] info, CssValue value ) {
    // Walks the value chain, and a later part of the same kind overwrites an earlier one.
    for( CssValue part = value; part != null; part = part.next ) {
      switch( part.type ) {
        case IDENTIFIER:

          if( "dotted".equals( part.text ) || "dashed".equals( part.text ) ) {
            info[ 1 ] = 0;
          } else if( "solid".equals( part.text ) || "double".equals( part.text ) || "groove".equals( part.text )
                     || "ridge".equals( part.text ) || "outset".equals( part.text ) || "inset".equals( part.text ) ) {
            info[ 1 ] = 1;
          } else if( "none".equals( part.text ) || "hidden".equals( part.text ) ) {
          } else {
            info[ 2 ] = parseColor( part.text );
          }

          break;
        case DIMENSION:

          String width = part.text;
          // Double parsing lets "1.5px" give 1 by truncation; a unit other than px gives 0.
          info[ 0 ] = width.endsWith( "px" ) ? ( int )Double.parseDouble( width.substring( 0, width.length() - 2 ) ) : 0;

          break;
        case COLOR:

          info[ 2 ] = parseColor( part.text );

          break;
      }
    }
  }
  //helper functions

  public static int isFontWeightBold( Object cssVal ) {
    // Returns 1 for "bold" in any case, 0 for any other text such as "700", and -1 when there is
    // no value.
    int result = -1;
    if( cssVal != null ) {
      String weight = ( ( CssValue )cssVal ).text;
      if( weight != null ) {
        if( weight.toLowerCase().equals( "bold" ) ) {
          result = 1;
        } else {
          result = 0;
        }
      }
    }
    return result;
  }

  /**
   * Reads only the "color" property of the given key.
   */
  private static int lookupColor( String nodeName, Hashtable allProperties ) {
    return getColorValue( lookupProperty( nodeName, "color", allProperties ) );
  }

  /**
   * Returns -1 for a missing value; otherwise it uses fontSizeIndex's 8, 0 and 16 scale.
   */
  public static int getFontSize( Object cssVal ) {
    int result = -1;
    if( cssVal != null ) {
      result = fontSizeIndex( ( ( CssValue )cssVal ).text );
    }
    return result;
  }

  public static String getText( Object cssVal ) {
    String result = null;
    if( cssVal != null ) {
      result = ( ( CssValue )cssVal ).text;
    }
    return result;
  }

  /**
   * A single value is parsed as a color whatever its type; in a chain the first identifier or hex
   * color that parses wins, so "url(x) #fff" gives 0xFFFFFF.
   */
  public static int getColorValue( Object colorVal ) {
    if( colorVal != null ) {
      CssValue col = ( CssValue )colorVal;
      if( col.next == null ) {
        return CssParser.parseColor( col.text );
      } else {
        while( col != null ) {
          switch( col.type ) {
            case IDENTIFIER:
            case COLOR:
              int parsed = CssParser.parseColor( col.text );
              if( parsed != -1 ) {
                return parsed;
              }
          }
          col = col.next;
        }

      }
    }
    return -1;
  }

  /**
   * Two-level lookup: the rule key first, then the property name; any missing level gives null.
   */
  public static CssValue lookupProperty( String nodeName,
      String propertyName,
      Hashtable allProperties ) {
    CssValue result = null;
    if( allProperties != null
        && allProperties.containsKey( nodeName ) ) {
      Hashtable nodeProperties = ( Hashtable )allProperties.get( nodeName );
      if( nodeProperties != null && nodeProperties.containsKey( propertyName ) ) {
        result = ( CssValue )nodeProperties.get( propertyName );
      }
    }
    return result;
  }

  /**
   * Tries the three stacks in order and returns the first non-null match, so later stacks are not
   * consulted once one matches.
   */
  public static Vector findMatchingRules( String selector, Stack prefixes, Stack altPrefixes, Stack neighbors, Hashtable allProperties ) {
    if( selector == null
        || allProperties == null
        || prefixes == null
        || altPrefixes == null
        || neighbors == null
        || allProperties.size() == 0 ) {
      return null;
    }
    Vector result = null;
    // Matches descendant keys made by addRules, as prefix + "-" + selector.
    result = matchRules( selector, prefixes, allProperties );
    if( result == null ) {
      result = matchRules( selector, altPrefixes, allProperties );
      if( result == null ) {
        result = matchRules( selector, neighbors, allProperties );
      }
    }
    return result;
  }

  /**
   * Returns a vector of declaration tables, one for each prefix that forms an existing key, or
   * null when none does; it never returns an empty vector.
   */
  private static Vector matchRules( String selector, Stack prefixes, Hashtable allProperties ) {
    String[] curPrefixes = null;
    String query = null;
    Vector result = null;
    Enumeration prefixEnum = prefixes.elements();
    while( prefixEnum.hasMoreElements() ) {
      Object candidate = prefixEnum.nextElement();
      // Stack elements that are not String arrays are skipped.
      if( candidate instanceof String[] ) {
        curPrefixes = ( String[] )candidate;
        for( int i = 0; i < curPrefixes.length; i++ ) {
          query = curPrefixes[ i ] + "-" + selector;
          if( allProperties.containsKey( query ) ) {
            if( result == null ) {
              result = new Vector();
            }
            result.addElement( allProperties.get( query ) );
          }
        }
      }
    }
    return result;
  }

  /**
   * Returns the first slot of the int array that flags 1, 2, 5 and 6 produce, or -1 when
   * lookupValue gives null.
   */
  public static int lookupInt( String nodeName, Hashtable allProperties, int flag ) {
    Object result = lookupValue( nodeName, allProperties, flag );
    if( result == null ) {
      return -1;
    }
    return ( ( int[] )result )[ 0 ];
  }

  /**
   * Returns int[]{value} for flags 1, 2, 5 and 6, the border rows for flag 3, the text-align
   * string for flag 4, and null for other flags or a missing border or text-align.
   */
  public static Object lookupValue( String nodeName, Hashtable allProperties, int flag ) {
    Object result = null;
    int color = -1;
    int fontSize = -1;
    int fontBold = -1;
    int value = -1;
    // flag: 1 color, 2 background color, 3 border, 4 text-align, 5 font size, 6 font weight
    switch( flag ) {
      case 1:
        color = lookupColor( nodeName, allProperties );
        break;
      case 2:
        // background-color is tried first; when it yields no color, the background shorthand is
        // searched.
        color = getColorValue( lookupProperty( nodeName, "background-color", allProperties ) );
        if( color == -1 ) {
          color = getColorValue( lookupProperty( nodeName, "background", allProperties ) );
        }
        break;
      case 3:

        // Border data needs the whole property table of the key, not one property.
        result = nodeName != null
            && allProperties != null
            && allProperties.containsKey( nodeName )
            ? getBorderInfo( ( Hashtable )allProperties.get( nodeName ) )
            : null;

        break;
      case 4:

        CssValue textAlignVal = lookupProperty( nodeName, "text-align", allProperties );
        result = ( textAlignVal != null ) ? textAlignVal.text : null;

        break;
      case 5:

        fontSize = getFontSize( lookupProperty( nodeName, "font-size", allProperties ) );

        break;
      case 6:

        fontBold = isFontWeightBold( lookupProperty( nodeName, "font-weight", allProperties ) );

        break;
    }

    // A missing color leaves value at -1, so flags 1 and 2 always return an array.
    if( ( flag == 2 || flag == 1 )
        && color != -1 ) {
      value = color;
    }
    if( result == null
        && ( flag == 2 || flag == 1 ) ) {
      result = new int[]{ value };
    }
    if( result == null
        && flag == 5 ) {
      result = new int[]{ fontSize };
    }
    if( result == null
        && flag == 6 ) {
      result = new int[]{ fontBold };
    }

    return result;
  }

  /**
   * nodeName may hold several space-separated class names; the first with a color under ".name"
   * wins. Returns int[]{-1} when none has one, and null when NetUtil.notEmpty rejects nodeName
   * or allProperties is null.
   */
  static Object lookupClassValue( String nodeName, Hashtable allProperties, int flag ) {
    int[] result = null;
    int value = -1;
    // Values are keyed by class, so each name gets a '.' prefix to match the keys addRules builds
    // for class selectors.
    if( NetUtil.notEmpty( nodeName ) && allProperties != null ) {
      int color = -1;
      String[] classAry = null;
      if( nodeName.indexOf( ' ' ) == -1 ) {
        classAry = new String[]{ nodeName };
      } else {
        classAry = NetUtil.split( nodeName, " " );
      }
      for( int i = 0; i < classAry.length; i++ ) {
        // For "a b", ".a" is tried before ".b".
        color = lookupColor( "." + classAry[ i ], allProperties );
        if( color != -1 ) {
          value = color;
          break;
        }
      }
      result = new int[]{ value };
    }
    return result;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded( "ab" );
  }

  public static void staticSuperCleaningRoutine() {
  }

  /**
   * The unchecked cast to T is erased, so the original throwable is thrown unchanged; the
   * RuntimeException return type lets callers write "throw rethrow(t)".
   */
  private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
    throw ( T )thrown;
  }
}
