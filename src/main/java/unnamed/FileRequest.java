package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;

/**
 * What asked the file manager for a pick: the picture to save into the folder chosen (mode 1), or
 * the form's file field that takes the file chosen (mode 2).
 */
public final class FileRequest {
    private final AppContext controller;
    private final byte[] image;
    private final String imageName;
    private final Control field;

    FileRequest(AppContext controller, byte[] image, String imageName, Control field) {
        this.controller = controller;
        this.image = image;
        this.imageName = imageName;
        this.field = field;
    }

    /** Mode 1: writes the picture into folder (a path ending with "/") under its own name. */
    public void saveImage(String folder) {
        if (image == null) return;
        FileHandle file = null;
        OutputStream out = null;
        boolean saved = false;
        try {
            file = FileHandle.open(folder + imageName, Connector.READ_WRITE);
            if (!file.exists()) file.create();
            out = file.openOutputStream();
            out.write(image);
            saved = true;
        } catch (Exception e) {
        } finally {
            try { if (out != null) out.close(); } catch (Exception ignored) {}
            if (file != null) file.close();
        }
        if (saved) controller.showSuccess();
        else controller.showFailure();
    }

    /** Mode 2: the chosen file becomes the field's value ("" clears it). */
    public void fillField(String path) {
        if (field != null) field.setText(path);
    }
}
