/*
 * Boots the JavaFX window from the FXML view and wires the controller to the scene before showing
 * it.
 */
package obvinex;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the membrane plot: loads the view, hands the scene to the controller for the camera's
 * key and mouse handlers, and shows the window.
 */
public class Obvinex extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLDocument.fxml"));
        Parent root = loader.load();
        Scene scene = new Scene(root);
        // The controller exists only after load, and the scene only after it is built, so setScene
        // must follow both.
        loader.<FXMLDocumentController>getController().setScene(scene);
        stage.setTitle("Obvinex");
        stage.setScene(scene);
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
