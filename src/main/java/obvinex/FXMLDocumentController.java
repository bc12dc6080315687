/*
 * Renders an animated 3D surface of circular membrane vibration modes, built from Bessel functions
 * of the first kind, and lets the user steer it from FXML-bound controls. generateFunction builds
 * a height function from the current control values by summing functionGenerator modes, and init3D
 * wraps it in a SurfacePlotMesh inside a SubScene. A Timeline rebuilds that function from the
 * shared time field every tick. The time dialog and the start and stop handlers change time or
 * pause the timeline. setScene must be called with the hosting Scene to enable keyboard and mouse
 * camera control.
 */
package obvinex;

import java.io.File;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SnapshotParameters;
import javafx.scene.SubScene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.CullFace;
import javafx.scene.transform.Rotate;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import org.apache.commons.math3.special.BesselJ;
import org.fxyz.utils.CameraTransformer;
import org.fxyz.shapes.primitives.SurfacePlotMesh;
import org.fxyz.scene.paint.Patterns;

public class FXMLDocumentController implements Initializable {

    /**
     * Injected by the FXML loader. The nine check box, slider and label triples feed the
     * multi-mode sum in generateFunction, and mSlider, nSlider and cSlider feed the single-mode
     * path.
     */
    @FXML
    private AnchorPane holderPane;
    @FXML
    private HBox multiModeBox;
    @FXML
    private CheckBox mode11Check;
    @FXML
    private Slider mode11Slider;
    @FXML
    private Label mLabel11;
    @FXML
    private CheckBox mode12Check;
    @FXML
    private Slider mode12Slider;
    @FXML
    private Label mLabel12;
    @FXML
    private CheckBox mode13Check;
    @FXML
    private Slider mode13Slider;
    @FXML
    private Label mLabel13;
    @FXML
    private CheckBox mode21Check;
    @FXML
    private Slider mode21Slider;
    @FXML
    private Label mLabel21;
    @FXML
    private CheckBox mode22Check;
    @FXML
    private Slider mode22Slider;
    @FXML
    private Label mLabel22;
    @FXML
    private CheckBox mode23Check;
    @FXML
    private Slider mode23Slider;
    @FXML
    private Label mLabel23;
    @FXML
    private CheckBox mode31Check;
    @FXML
    private Slider mode31Slider;
    @FXML
    private Label mLabel31;
    @FXML
    private CheckBox mode32Check;
    @FXML
    private Slider mode32Slider;
    @FXML
    private Label mLabel32;
    @FXML
    private CheckBox mode33Check;
    @FXML
    private Slider mode33Slider;
    @FXML
    private Label mLabel33;
    @FXML
    private VBox singleModeBox;
    @FXML
    private Slider mSlider;
    @FXML
    private Label mLabel;
    @FXML
    private Slider nSlider;
    @FXML
    private Label nLabel;
    @FXML
    private Slider cSlider;
    @FXML
    private Label cLabel;
    @FXML
    private StackPane stackPane;
    @FXML
    private ToggleGroup textureGroup;
    @FXML
    private RadioMenuItem singleMode;
    @FXML
    private ToggleGroup modeGroup;

    /**
     * Sits inside cameraTransform, so rotating or panning the transformer orbits the camera around
     * the origin.
     */
    private PerspectiveCamera camera;
    private final CameraTransformer cameraTransform = new CameraTransformer();

    //mouse Positions
    private double mousePosX;
    private double mousePosY;
    private double mouseOldX;
    private double mouseOldY;
    private double mouseDeltaX;
    private double mouseDeltaY;
    /**
     * Created with angle 0 and attached to the surface, so it has no visible effect unless its
     * angle is changed.
     */
    private Rotate rotateY;
    private SurfacePlotMesh surface;

    /**
     * c is the wave speed used by every multi-mode term, and R is the membrane radius that scales
     * each Bessel zero into a wavenumber.
     */
    private final double c = 1.0;
    private final double R = 2.0;
    /**
     * Shared by the timeline tick, setTime and startAnimation. Each tick reads it before adding
     * 0.005.
     */
    double time = 0;
    private Timeline timeLine;

    /**
     * Row n holds the positive zeros of J_n in increasing order, for example 2.4048 and 5.5201 for
     * J_0. Column 0 is 0.0, so m counts zeros from 1. m = 0 gives k = 0 and a term equal to
     * J_n(0). Both indices must stay within 0..5.
     */
    static final double[][] BESSEL_ROOTS = {
        {
            0.0,
            2.40482555769577,
            5.52007811028631,
            8.65372791291101,
            11.7915344390142,
            14.9309177084877
        },
        {
            0.0,
            3.83170597020751,
            
            7.01558666981561,
            10.1734681350627,
            13.3236919363142,
            16.4706300508776
        },
        {
            0.0,
            5.13562230184068,
            8.41724414039986,
            11.619841172149,
            14.7959517823512,
            17.9598194949878
        },
        {
            0.0,
            6.38016189592398,
            9.76102312998166,
            13.0152007216984,
            16.2234661603187,
            19.409415226435
        },
        {
            0.0,
            7.5883424345038,
            11.0647094885011,
            14.3725366716175,
            17.6159660498048,
            20.8269329569623
        },
        {
            0.0,
            8.77148381595995,
            12.3386041974669,
            15.7001740797116,
            18.9801338751799,
            22.2177998965612
        }

    };

    // Membrane mode: J_n(k * r) * cos(n * theta) * cos(c * k * t), with (r, theta) given as (pX, pY).
    // The x axis runs through the centre, so a negative pX takes J_n(-x) = (-1)^n * J_n(x).
    private BiFunction<Double, Double, Double> functionGenerator(int m, int n, double c, double time) {
        // Each call of the returned function looks up the zero, builds a BesselJ of order n and
        // evaluates one point. Every surface vertex goes through this on each redraw.
        return (pX, pY) -> {

            double alpha_mn = BESSEL_ROOTS[n][m];

            BesselJ bessel = new BesselJ(n);

            // Dividing by R puts the zero at r = R = 2, the membrane edge, so the mode is zero on
            // the rim. For example, k = 2.4048 / 2 = 1.2024, and J_0(1.2024 * 2) = 0.
            double k_mn =  alpha_mn / R;

            // This is the angular frequency of the mode. With c = 1 and mode (m=1, n=0), lambda =
            // 1.2024, so one period is 2π / 1.2024 ≈ 5.23 time units.
            double lambda_mn = c * k_mn;

            // At pX = 0 and n > 0, signum gives 0 and pow(0, n) = 0, so the centre is zero, as
            // J_n(0) is. For n = 0, pow(0, 0) = 1 and the J_0 peak stays.
            double u_mn = Math.pow(Math.signum(pX), n) * bessel.value(k_mn * Math.abs(pX)) * Math.cos(n * pY) * Math.cos(lambda_mn * time);

            
            return u_mn;
        };
    }

    /**
     * The returned function reads the radio item, check boxes and sliders at every point it
     * evaluates. A slider change therefore shows up on the next redraw without rebuilding anything
     * else.
     */
    private Function<Point2D, Number> generateFunction(double time) {
        return (Point2D p) -> {
            double z = 0.0;
            if (singleMode.isSelected()) {
                // The slider values are truncated to int, and the c slider replaces the fixed
                // field c. Only this path lets the wave speed vary.
                z = functionGenerator((int) mSlider.getValue(), (int) nSlider.getValue(), cSlider.getValue(), time).apply(p.getX(), p.getY());
            }
            else {
                // Multi mode adds each checked mode weighted by its slider. With (1,1) checked at
                // 0.5 and (2,1) at 0.25, z = 0.5·u11 + 0.25·u21. With none checked, z stays 0 and
                // the surface is flat.
                if (mode11Check.isSelected())
                    z += mode11Slider.getValue() * functionGenerator(1, 1, c, time).apply(p.getX(), p.getY());
                if (mode12Check.isSelected())
                    z += mode12Slider.getValue() * functionGenerator(1, 2, c, time).apply(p.getX(), p.getY());
                if (mode13Check.isSelected())
                    z += mode13Slider.getValue() * functionGenerator(1, 3, c, time).apply(p.getX(), p.getY());
                if (mode21Check.isSelected())
                    z += mode21Slider.getValue() * functionGenerator(2, 1, c, time).apply(p.getX(), p.getY());
                if (mode22Check.isSelected())
                    z += mode22Slider.getValue() * functionGenerator(2, 2, c, time).apply(p.getX(), p.getY());
                if (mode23Check.isSelected())
                    z += mode23Slider.getValue() * functionGenerator(2, 3, c, time).apply(p.getX(), p.getY());
                if (mode31Check.isSelected())
                    z += mode31Slider.getValue() * functionGenerator(3, 1, c, time).apply(p.getX(), p.getY());
                if (mode32Check.isSelected())
                    z += mode32Slider.getValue() * functionGenerator(3, 2, c, time).apply(p.getX(), p.getY());
                if (mode33Check.isSelected())
                    z += mode33Slider.getValue() * functionGenerator(3, 3, c, time).apply(p.getX(), p.getY());
            }

            return z;
        };
    }

    @FXML
    void handleHelpAction(ActionEvent event) {
        // A modal information dialog with a bundled logo resource. showAndWait blocks until it is
        // closed.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("About");
        alert.setHeaderText("Example Polytechnic");
        alert.setContentText("Developed by Alex Sample & Sam Placeholder\n"
                + "Under Supervision of Dr. Jordan Example\n"
                + "Copyrights all rights reserved.");
        alert.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("logo.png"))));
        alert.showAndWait();
    }

    @FXML
    private void handleSaveAction(ActionEvent event) {
        // The snapshot is taken before the file dialog opens, so it records the pane as it was
        // when Save was chosen.
        WritableImage image = holderPane.snapshot(new SnapshotParameters(), null);

        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(
                new File(System.getProperty("user.home"))
        );

        fileChooser.getExtensionFilters()
                .add(new FileChooser.ExtensionFilter("PNG", "*.png"));
        fileChooser.setTitle("Save Image");
        // Passing null as the owner leaves the dialog unattached to a window. showSaveDialog
        // returns null when the user cancels, and that value is passed on unchanged.
        File file = fileChooser.showSaveDialog(null);
        ImageUtil.addImageWatermark(SwingFXUtils.fromFXImage(image, null), file);
    }

    @FXML
    void setTime(ActionEvent event) {
        // The timeline is halted before the modal dialog opens, so ticks do not move time while
        // the user types.
        timeLine.stop();
        TextInputDialog dialog = new TextInputDialog("0");
        dialog.setTitle("Time Input");
        dialog.setHeaderText("Time Input");
        dialog.setContentText("Please Enter a Valid Time: ");

        Optional<String> result = dialog.showAndWait();
        result.ifPresent(input -> {
            try {
                timeLine.pause();
                // If parsing throws, time keeps its old value and the surface is not redrawn. The
                // exception is dropped, and the animation stays stopped until startAnimation.
                time = Double.parseDouble(input);
                // Redraws once at the entered time. No tick runs until startAnimation, which
                // resets time to 0.
                surface.setFunction2D(generateFunction(time));
            }
            catch (Exception e) {
            }
        });
    }

    @FXML
    void startAnimation(ActionEvent event) {
        if (timeLine != null) {
            // Playback always restarts from time 0, not from a paused or entered time.
            time = 0;
            timeLine.play();
        }
    }

    @FXML
    void stopAnimation(ActionEvent event) {
        if (timeLine != null) {
            // Pausing keeps time as it is, so only this handler freezes the current frame.
            timeLine.pause();
        }
    }

    @FXML
    void handleMultiMode(ActionEvent event) {
        // Only visibility changes here. Which formula generateFunction uses depends on whether the
        // singleMode radio item is selected.
        multiModeBox.setVisible(true);
        singleModeBox.setVisible(false);
    }

    @FXML
    void handleSingleMode(ActionEvent event) {
        multiModeBox.setVisible(false);
        singleModeBox.setVisible(true);
    }

    @FXML
    void handleTexture(ActionEvent event) {
        // Changes only the surface material. The geometry and the animation are not affected.
        surface.setTextureModePattern(Patterns.CarbonPatterns.LIGHT_CARBON, 1);
    }

    @FXML
    void handleColor(ActionEvent event) {
        surface.setTextureModeNone(Color.CRIMSON);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        init3D();

        // These bindings keep the labels in step with the sliders: m, n and c are shown as whole
        // numbers, and the mode amplitudes to two decimals.
        mLabel.textProperty().bind(mSlider.valueProperty().asString("%.0f"));
        nLabel.textProperty().bind(nSlider.valueProperty().asString("%.0f"));
        cLabel.textProperty().bind(cSlider.valueProperty().asString("%.0f"));

        mLabel11.textProperty().bind(mode11Slider.valueProperty().asString("%.2f"));
        mLabel12.textProperty().bind(mode12Slider.valueProperty().asString("%.2f"));
        mLabel13.textProperty().bind(mode13Slider.valueProperty().asString("%.2f"));
        mLabel21.textProperty().bind(mode21Slider.valueProperty().asString("%.2f"));
        mLabel22.textProperty().bind(mode22Slider.valueProperty().asString("%.2f"));
        mLabel23.textProperty().bind(mode23Slider.valueProperty().asString("%.2f"));
        mLabel31.textProperty().bind(mode31Slider.valueProperty().asString("%.2f"));
        mLabel32.textProperty().bind(mode32Slider.valueProperty().asString("%.2f"));
        mLabel33.textProperty().bind(mode33Slider.valueProperty().asString("%.2f"));

    }

    private void init3D() {
        Group sceneRoot = new Group();
        //Camera setup
        camera = new PerspectiveCamera(true);
        // The camera sits at z = -10 inside the transformer. The rx and ry angles below set the
        // starting view around the origin.
        cameraTransform.setTranslate(0, 0, 0);
        cameraTransform.getChildren().add(camera);
        camera.setNearClip(0.1);
        camera.setFarClip(10000.0);
        camera.setTranslateZ(-10);

        cameraTransform.ry.setAngle(45.0);
        cameraTransform.rx.setAngle(160);

        //Light setup
        final PointLight light = new PointLight(Color.WHITE);
        // The light is a child of the same transformer and sits at the camera's translation, so it
        // moves with the view and keeps the visible side lit.
        cameraTransform.getChildren().add(light);
        light.setTranslateX(camera.getTranslateX());
        light.setTranslateY(camera.getTranslateY());
        light.setTranslateZ(camera.getTranslateZ());

        rotateY = new Rotate(0, 0, 0, 0, Rotate.Y_AXIS);
        Group group = new Group();
        group.getChildren().add(cameraTransform);

        //Creating and drawing the surface
        surface = new SurfacePlotMesh(generateFunction(0), 2, Math.PI * 2, 100, 100, 1);
        // With culling off, both faces of the sheet are drawn, so it stays visible when the view
        // flips beneath it.
        surface.setCullFace(CullFace.NONE);
        surface.setTextureModeNone(Color.CRIMSON);
        surface.getTransforms().addAll(new Rotate(0, Rotate.X_AXIS), rotateY);

        //Animation for the surface
        KeyFrame keyFrame = new KeyFrame(
                Duration.millis(60),
                event -> {
                    // Each 60 ms tick redraws at the current time and then adds 0.005. Time
                    // advances about 0.083 units per second, so the 5.23-unit period of mode (1,0)
                    // takes about 1045 ticks, roughly 63 s.
                    surface.setFunction2D(generateFunction(time));
                    time += 0.005;
                }
        );
        timeLine = new Timeline(keyFrame);
        // With INDEFINITE cycles and one keyframe, the tick repeats every 60 ms until paused or
        // stopped. It starts as soon as the 3D scene is built.
        timeLine.setCycleCount(Timeline.INDEFINITE);
        timeLine.play();

        group.getChildren().addAll(surface);

        sceneRoot.getChildren().addAll(group);
        // Passing true requests a depth buffer, so nearer parts of the surface hide farther ones.
        SubScene sc = new SubScene(sceneRoot, 989, 500, true, SceneAntialiasing.BALANCED);
        stackPane.getChildren().add(sc);
        sc.setCamera(camera);
    }

    public void setScene(Scene sc) {
        sc.setOnKeyPressed((KeyEvent event) -> {
            // W and S dolly along z, and A and D shift along x. Each press moves by 0.5, or by 0.1
            // with Shift held.
            double change = 0.5;
            //Shift gives finer steps
            if (event.isShiftDown()) {
                change = 0.1;
            }
            //Get the name of the code being pressed
            KeyCode keycode = event.getCode();
            if (keycode == KeyCode.W) {
                camera.setTranslateZ(camera.getTranslateZ() + change);
            }
            if (keycode == KeyCode.S) {
                camera.setTranslateZ(camera.getTranslateZ() - change);
            }
            if (keycode == KeyCode.A) {
                camera.setTranslateX(camera.getTranslateX() + change);
            }
            if (keycode == KeyCode.D) {
                camera.setTranslateX(camera.getTranslateX() - change);
            }
        });

        // Both current and old positions are set on press, so the first drag delta is measured
        // from the press point and not from an earlier drag.
        sc.setOnMousePressed((MouseEvent me) -> {
            mousePosX = me.getSceneX();
            mousePosY = me.getSceneY();

            mouseOldX = me.getSceneX();
            mouseOldY = me.getSceneY();
        });

        sc.setOnMouseDragged((MouseEvent me) -> {
            mouseOldX = mousePosX;
            mouseOldY = mousePosY;
            mousePosX = me.getSceneX();
            mousePosY = me.getSceneY();
            mouseDeltaX = (mousePosX - mouseOldX);
            mouseDeltaY = (mousePosY - mouseOldY);

            //Sensivity of the mouse movements
            double modifier = 10.0;
            double modifierFactor = 0.1;

            // Shift is checked last, so when both Ctrl and Shift are held the faster setting of 50
            // wins.
            if (me.isControlDown()) {
                //Sensivity
                modifier = 0.1;
            }
            if (me.isShiftDown()) {
                //Sensivity
                modifier = 50.0;
            }
            if (me.isPrimaryButtonDown()) {
                // The base rate is 10 · 0.1 · 2 = 2 degrees per pixel, or 0.02 with Ctrl and 10
                // with Shift. The % 360 + 540, % 360, −180 sequence wraps angles into [-180, 180).
                // For example, 170 plus 20 gives ((190 + 540) % 360) − 180 = −170.
                cameraTransform.ry.setAngle(((cameraTransform.ry.getAngle() + mouseDeltaX * modifierFactor * modifier * 2.0) % 360 + 540) % 360 - 180);
                cameraTransform.rx.setAngle(((cameraTransform.rx.getAngle() - mouseDeltaY * modifierFactor * modifier * 2.0) % 360 + 540) % 360 - 180);
            } else if (me.isSecondaryButtonDown()) {
                double z = camera.getTranslateZ();
                // A right-button drag zooms with horizontal motion only, at one unit per pixel by
                // default.
                double newZ = z + mouseDeltaX * modifierFactor * modifier;
                camera.setTranslateZ(newZ);
            } else if (me.isMiddleButtonDown()) {
                // A middle-button drag pans the transformer at 0.3 units per pixel by default,
                // following both mouse axes.
                cameraTransform.t.setX(cameraTransform.t.getX() + mouseDeltaX * modifierFactor * modifier * 0.3);
                cameraTransform.t.setY(cameraTransform.t.getY() + mouseDeltaY * modifierFactor * modifier * 0.3);
            }
        });

    }

}
