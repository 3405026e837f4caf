package unnamed;

/** A CSS value: its token type, its text, and the next value of a multi-value property. */
final class CssValue {
    short type;
    String text;
    CssValue next;

    CssValue(short type, String text) {
        this.type = type;
        this.text = text;
    }
}
