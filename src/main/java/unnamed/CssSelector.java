package unnamed;

/** A CSS selector: a simple one (value and type) or a combinator over left and right. */
final class CssSelector {
    short type;
    String value;
    CssSelector left, right;

    CssSelector(String value, short type) {
        this.value = value;
        this.type = type;
    }

    CssSelector(CssSelector left, CssSelector right, short type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }
}
