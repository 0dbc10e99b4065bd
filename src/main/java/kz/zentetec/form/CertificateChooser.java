/*
 * Builds a modal dialog in which the user picks a PKCS#12 container file and types its password,
 * and writes both into the StorageInfo it is given. A browse button opens a file chooser that
 * fills the path field. The ids container and password let other code find the fields by lookup.
 * The caller must be on the JavaFX application thread, because Dialog.showAndWait throws
 * elsewhere.
 */
package kz.zentetec.form;

import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

import kz.zentetec.model.FileExtension;
import kz.zentetec.model.StorageInfo;

/**
 * Dialog for choosing a PKCS#12 container and entering its password
 */
public class CertificateChooser {

    /**
     * Shows the modal dialog on the JavaFX thread and returns when it is closed. OK stores the
     * path and the password as typed; Cancel or closing stores nothing.
     */
    public void createDialog(StorageInfo storageInfo) {
        // With ButtonType as the result type, the dialog's result is the button pressed, and
        // showAndWait returns it.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("ZenteTec Sign Bundle");
        dialog.setHeaderText("Choose a certificate container");

        TextField container = new TextField();
        // lookup("#container") and lookup("#password") find the fields by these ids, as
        // SignBundleIT does when it fills the dialog; renaming them breaks that.
        container.setId("container");
        container.setPrefColumnCount(30);
        PasswordField password = new PasswordField();
        password.setId("password");

        Button browse = new Button("...");
        browse.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();
            // pkcs12 is listed first and all second.
            for (FileExtension extension : new FileExtension[] { FileExtension.pkcs12, FileExtension.all }) {
                // An empty pattern array stands for no filter, which the chooser writes as "*".
                String[] exts = extension.getExts().length == 0 ? new String[] { "*" } : extension.getExts();
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(extension.getDesc(), exts));
            }
            // Owned by the dialog's window, so it is modal to it; null comes back on cancel and
            // leaves the field as it was.
            File file = fileChooser.showOpenDialog(dialog.getDialogPane().getScene().getWindow());
            if (file != null) {
                container.setText(file.getAbsolutePath());
            }
        });

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.addRow(0, new Label("Container:"), container, browse);
        grid.addRow(1, new Label("Password:"), password);
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Only OK writes. Values are stored untrimmed and may be empty; on Cancel the StorageInfo
        // keeps what it held, which may be null.
        dialog.showAndWait().filter(ButtonType.OK::equals).ifPresent(button -> {
            storageInfo.setContainer(container.getText());
            storageInfo.setPassword(password.getText());
        });
    }
}
