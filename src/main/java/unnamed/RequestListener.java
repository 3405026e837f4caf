package unnamed;

/** Receives a text request when the user confirms or cancels it. */
public interface RequestListener {
    void onRequestDone(Request request, boolean success);
}
