package unnamed;

/** Receives a form when the user confirms (save) or cancels it. */
public interface FormListener {
    void onFormSubmit(Form form, boolean save);
}
