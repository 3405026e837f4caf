package unnamed;

/** Takes the smiley chosen in the picker: its text, e.g. ":)". */
public interface SmileyCallback {
    void insertSmiley(String text);
}
