/*
 * Each test gets a freshly loaded view and reads it back through the loader's fx:id namespace, the
 * subscene's children and a reflected timeline field. Every body runs inside fx, which queues it
 * on the FX thread and waits, so assertion failures there reach the test. Modal dialogs are
 * answered by queueing a check before firing their menu item, which the dialog's nested event loop
 * then runs.
 */
package obvinex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.Camera;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SubScene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.TriangleMesh;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.math3.special.BesselJ;
import org.fxyz.shapes.primitives.SurfacePlotMesh;
import org.fxyz.utils.CameraTransformer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the view as Obvinex builds it: FXMLDocument.fxml through an FXMLLoader, its scene handed
 * to the controller, menus fired and controls set on the FX thread.
 */
class ObvinexTest {

    private FXMLLoader loader;
    private FXMLDocumentController controller;
    private Scene scene;

    @BeforeAll
    static void startToolkit() {
        try {
            // Startup throws if the toolkit already runs in this JVM, as when another test class
            // started it; that case is ignored.
            Platform.startup(() -> { });
        }
        catch (IllegalStateException alreadyStarted) {
        }
        // Keeps the FX runtime alive when the last window, such as a closed dialog, goes away, so
        // later runLater calls still execute.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void load() throws Exception {
        fx(() -> {
            loader = new FXMLLoader(Obvinex.class.getResource("FXMLDocument.fxml"));
            scene = new Scene(loader.<Parent>load());
            controller = loader.getController();
            controller.setScene(scene);
        });
    }

    @AfterEach
    void stop() throws Exception {
        fx(() -> timeline().stop());
    }

    @Test
    void startBuildsTheSurfaceAndRunsTheTimeline() throws Exception {
        fx(() -> {
            // A mesh stores three floats per vertex, so this expects a 101 by 101 vertex grid.
            assertEquals(101 * 101 * 3, ((TriangleMesh) surface().getMesh()).getPoints().size());
            assertEquals(Animation.Status.RUNNING, timeline().getStatus());
            assertEquals("1", this.<Label>node("mLabel").getText());
            assertEquals("0", this.<Label>node("nLabel").getText());
            assertEquals("1", this.<Label>node("cLabel").getText());
            assertEquals("1.00", this.<Label>node("mLabel11").getText());
        });
    }

    @Test
    void singleModeIsTheBesselModeOnBothSidesOfTheCentre() throws Exception {
        // Setting time 0 stops the animation and makes the time factor cos(0) = 1, so the heights
        // are the pure spatial mode.
        answerSetTime("0");
        fx(() -> {
            // The assertions treat the first coordinate as a signed radius passed to the Bessel
            // function and the second as the angle; the wavenumber is the table root halved.
            double k0 = FXMLDocumentController.BESSEL_ROOTS[0][1] / 2;
            assertEquals(new BesselJ(0).value(k0 * 0.5), height(0.5, 0.3), 1e-9);
            assertEquals(height(0.5, 0.3), height(-0.5, 0.3), 1e-9);

            this.<Slider>node("nSlider").setValue(1);
            double k1 = FXMLDocumentController.BESSEL_ROOTS[1][1] / 2;
            assertEquals(new BesselJ(1).value(k1 * 0.5) * Math.cos(0.3), height(0.5, 0.3), 1e-9);
            // J1 is odd, so the n = 1 mode flips sign across the centre, and J1(0) = 0 puts a node
            // at it.
            assertEquals(-height(0.5, 0.3), height(-0.5, 0.3), 1e-9);
            assertEquals(0.0, height(0, 0.3), 1e-9);
        });
    }

    @Test
    void multiModeSumsTheCheckedModesByAmplitude() throws Exception {
        answerSetTime("0");
        fx(() -> {
            this.<Slider>node("nSlider").setValue(1);
            // Records the single (1,1) and (2,2) heights at one point to compare against the
            // weighted sum below.
            double mode11 = height(-0.4, 0.7);
            this.<Slider>node("mSlider").setValue(2);
            this.<Slider>node("nSlider").setValue(2);
            double mode22 = height(-0.4, 0.7);

            select("Multi");
            assertEquals(0.0, height(-0.4, 0.7));
            this.<CheckBox>node("mode11Check").setSelected(true);
            this.<Slider>node("mode11Slider").setValue(0.5);
            assertEquals("0.50", this.<Label>node("mLabel11").getText());
            assertEquals(0.5 * mode11, height(-0.4, 0.7), 1e-9);
            this.<CheckBox>node("mode22Check").setSelected(true);
            // The (2,2) mode enters at full weight, so its amplitude slider is expected to start
            // at 1, like the 1.00 shown for (1,1) at startup.
            assertEquals(0.5 * mode11 + mode22, height(-0.4, 0.7), 1e-9);
        });
    }

    @Test
    void modeMenuShowsTheMatchingBox() throws Exception {
        fx(() -> {
            select("Multi");
            assertTrue(this.<Node>node("multiModeBox").isVisible());
            assertFalse(this.<Node>node("singleModeBox").isVisible());
            select("Single");
            assertFalse(this.<Node>node("multiModeBox").isVisible());
            assertTrue(this.<Node>node("singleModeBox").isVisible());
        });
    }

    @Test
    void stopPausesAndStartPlaysFromTimeZero() throws Exception {
        fx(() -> {
            item("Stop").fire();
            // Stop pauses rather than stops, unlike Set Time, which leaves the timeline STOPPED.
            assertEquals(Animation.Status.PAUSED, timeline().getStatus());
            // The time field is reachable from this package, so it can be moved directly to prove
            // that Start resets it.
            controller.time = 3;
            item("Start").fire();
            assertEquals(Animation.Status.RUNNING, timeline().getStatus());
            assertEquals(0.0, controller.time);
        });
    }

    @Test
    void setTimeShowsThatInstantAndIgnoresText() throws Exception {
        answerSetTime("2.5");
        Object[] shown = new Object[1];
        fx(() -> {
            double k = FXMLDocumentController.BESSEL_ROOTS[0][1] / 2;
            assertEquals(Animation.Status.STOPPED, timeline().getStatus());
            assertEquals(2.5, controller.time);
            // Time enters as cos(k·t), here cos(2.5k) with the n = 0 wavenumber.
            assertEquals(new BesselJ(0).value(k * 0.5) * Math.cos(k * 2.5), height(0.5, 0), 1e-9);
            shown[0] = surface().getFunction2D();
        });
        // Unparsable text must leave both the time and the installed function object unchanged,
        // hence assertSame rather than a value check.
        answerSetTime("soon");
        fx(() -> {
            assertEquals(2.5, controller.time);
            assertSame(shown[0], surface().getFunction2D());
        });
    }

    @Test
    void textureMenuSwitchesCarbonAndCrimson() throws Exception {
        fx(() -> {
            select("Carbon");
            assertNotNull(((PhongMaterial) surface().getMaterial()).getDiffuseMap());
            select("Color");
            PhongMaterial material = (PhongMaterial) surface().getMaterial();
            assertNull(material.getDiffuseMap());
            assertEquals(Color.CRIMSON, material.getDiffuseColor());
        });
    }

    @Test
    void aboutShowsTheCreditsWithTheLogo() throws Exception {
        answer(item("About"), pane -> {
            assertEquals("About", ((Stage) pane.getScene().getWindow()).getTitle());
            assertEquals("Example Polytechnic", pane.getHeaderText());
            assertEquals(64, ((ImageView) pane.getGraphic()).getImage().getWidth());
        });
    }

    @Test
    void keysAndDragsMoveTheCamera() throws Exception {
        fx(() -> {
            Camera camera = subScene().getCamera();
            Event.fireEvent(scene, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.W, false, false, false, false));
            assertEquals(-9.5, camera.getTranslateZ(), 1e-9);
            Event.fireEvent(scene, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.W, true, false, false, false));
            // Positions accumulate: the second press starts from -9.5 and, with shift held, ends
            // at -9.4.
            assertEquals(-9.4, camera.getTranslateZ(), 1e-9);

            CameraTransformer cameraTransform = (CameraTransformer) camera.getParent();
            Event.fireEvent(scene, mouse(MouseEvent.MOUSE_PRESSED, 100));
            // A 10 pixel horizontal drag from x = 100 is expected to leave the transformer's y
            // rotation at 65 degrees.
            Event.fireEvent(scene, mouse(MouseEvent.MOUSE_DRAGGED, 110));
            assertEquals(65.0, cameraTransform.ry.getAngle(), 1e-9);
        });
    }

    /**
     * Builds a primary-button event at (x, 100) in both scene and screen coordinates; the single
     * true flag marks the primary button as held.
     */
    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double x) {
        return new MouseEvent(type, x, 100, x, 100, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }

    /** Fires Animation > Set Time and types the text into the dialog. */
    private void answerSetTime(String text) throws Exception {
        answer(item("Set Time"), pane -> ((TextField) pane.lookup(".text-field")).setText(text));
    }

    /** Fires the item, then checks the dialog that it opens and presses OK. */
    private static void answer(MenuItem item, Consumer<DialogPane> check) throws Exception {
        // A one-slot array carries an exception out of the lambda to the test thread.
        Throwable[] failure = new Throwable[1];
        fx(() -> {
            // Queued before the item fires: if its handler shows a dialog and waits, the nested
            // event loop runs this runnable while the dialog is open.
            Platform.runLater(() -> {
                try {
                    // Finds the open window whose scene root is a DialogPane; orElseThrow fails
                    // the answer when none is showing.
                    DialogPane pane = Window.getWindows().stream()
                            .map(w -> w.getScene().getRoot())
                            .filter(DialogPane.class::isInstance).map(DialogPane.class::cast)
                            .findFirst().orElseThrow();
                    // OK is pressed in a finally block, so a failed check still closes the dialog
                    // and lets the waiting handler return instead of blocking the FX thread.
                    try {
                        check.accept(pane);
                    }
                    finally {
                        ((Button) pane.lookupButton(ButtonType.OK)).fire();
                    }
                }
                catch (Throwable t) {
                    failure[0] = t;
                }
            });
            item.fire();
        });
        // Runs after the answer above, whether or not a dialog held the item's handler.
        fx(() -> { });
        if (failure[0] != null) {
            // Rethrown on the test thread, since a failure inside the runnable would otherwise be
            // lost.
            throw new AssertionError(failure[0]);
        }
    }

    private void select(String text) {
        // Selection is set before the action fires, so the handler sees this item chosen as after
        // a click.
        RadioMenuItem radio = (RadioMenuItem) item(text);
        radio.setSelected(true);
        radio.fire();
    }

    private MenuItem item(String text) {
        // Assumes the menu bar is the root's first child and searches one level of menu items,
        // taking the first whose text matches.
        MenuBar bar = (MenuBar) scene.getRoot().getChildrenUnmodifiable().get(0);
        return bar.getMenus().stream().flatMap(menu -> menu.getItems().stream())
                .filter(item -> text.equals(item.getText())).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private <T> T node(String id) {
        // The namespace maps fx:id values to the loaded objects; the unchecked cast fails only
        // where the caller uses the result.
        return (T) loader.getNamespace().get(id);
    }

    private SubScene subScene() {
        return (SubScene) this.<StackPane>node("stackPane").getChildren().get(0);
    }

    private SurfacePlotMesh surface() {
        Group group = (Group) subScene().getRoot().getChildrenUnmodifiable().get(0);
        return (SurfacePlotMesh) group.getChildren().get(1);
    }

    private double height(double x, double y) {
        return surface().getFunction2D().apply(new Point2D(x, y)).doubleValue();
    }

    private Timeline timeline() throws Exception {
        Field field = FXMLDocumentController.class.getDeclaredField("timeLine");
        field.setAccessible(true);
        return (Timeline) field.get(controller);
    }

    /**
     * Unlike Runnable, lets test bodies throw checked exceptions such as the reflective lookups in
     * timeline.
     */
    private interface FxRunnable {
        void run() throws Exception;
    }

    /** Runs the body on the FX thread and waits for it. */
    private static void fx(FxRunnable body) throws Exception {
        // The task records anything the body throws, and get rethrows it wrapped in an
        // ExecutionException, failing the test.
        FutureTask<Void> task = new FutureTask<>(() -> {
            body.run();
            return null;
        });
        Platform.runLater(task);
        // Times out after 30 seconds if the FX thread is blocked, for instance by an unanswered
        // dialog.
        task.get(30, TimeUnit.SECONDS);
    }
}
