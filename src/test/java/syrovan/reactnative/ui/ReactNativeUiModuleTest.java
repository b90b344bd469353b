/*
 * Tests the UI module on a Robolectric Activity. Reads of UI mode, navigation mode, rotation and
 * decor-view geometry are compared with the framework's own values, and setters are checked on the
 * Window, the decor view or the Activity. Methods that need an Activity give null or false until
 * resume hands one to the context. Setters post their work to the main looper, so each check idles
 * it first, and the async variants resolve with null or reject through a StubPromise; the
 * orientation listener's events are read from the stub bridge.
 */
package syrovan.reactnative.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import syrovan.reactnative.Host;
import syrovan.reactnative.stubs.StubPromise;

@RunWith(RobolectricTestRunner.class)
public class ReactNativeUiModuleTest {
  private final Host host = new Host();
  private final ReactNativeUiModule ui = host.module(ReactNativeUiModule.NAME);
  /**
   * Created and resumed by Robolectric, but unknown to the context until resume is called.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final Window window = activity.getWindow();

  private void resume() {
    host.context.onHostResume(activity);
  }

  /** Runs what the module posted to the UI thread. */
  private static void idleUiThread() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Display display() {
    // The default display, whose rotation the tests set through its Robolectric shadow.
    return RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
  }

  @Test
  public void uiModeAndNavigationModeComeFromTheConfigurationAndResources() {
    RuntimeEnvironment.setQualifiers("+night");
    // The cast applies before the mask, and the mask keeps only the night bits of the returned
    // mode.
    assertEquals(Configuration.UI_MODE_NIGHT_YES, (int) ui.getUiMode() & Configuration.UI_MODE_NIGHT_MASK);
    RuntimeEnvironment.setQualifiers("+notnight");
    assertEquals(Configuration.UI_MODE_NIGHT_NO, (int) ui.getUiMode() & Configuration.UI_MODE_NIGHT_MASK);
    Resources resources = host.context.getResources();
    int id = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");
    // getIdentifier gives 0 when the resource is missing, and in that case the module is expected
    // to report 0.
    assertEquals(id > 0 ? resources.getInteger(id) : 0, (int) ui.getNavigationMode());
  }

  @Test
  public void decorViewLocationsDescribeDisplayViewAndFrame() {
    // No activity has been resumed yet, so there is nothing to measure.
    assertNull(ui.getDecorViewLocations());
    resume();
    ReadableMap locations = ui.getDecorViewLocations();
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
    ReadableMap display = locations.getMap("display");
    assertEquals(metrics.widthPixels, display.getInt("width"));
    assertEquals(metrics.heightPixels, display.getInt("height"));
    // A delta of 0 means the scale must equal the density exactly.
    assertEquals(metrics.density, display.getDouble("scale"), 0);
    View decorView = window.getDecorView();
    ReadableMap view = locations.getMap("view");
    assertEquals(decorView.getWidth(), view.getInt("width"));
    assertEquals(decorView.getHeight(), view.getInt("height"));
    // Guards against the width checks passing as 0 equals 0 before layout.
    assertTrue(decorView.getWidth() > 0);
    ReadableMap frame = locations.getMap("frame");
    // The frame is given by its edges, so its width and height are differences.
    assertEquals(decorView.getWidth(), frame.getInt("right") - frame.getInt("left"));
    assertEquals(decorView.getHeight(), frame.getInt("bottom") - frame.getInt("top"));
    // Cutout insets are expected to be null on this display.
    assertNull(ui.getDisplayCutoutInsets());
  }

  @Test
  public void cutoutModeIsSetOnTheWindow() throws Exception {
    resume();
    ui.setCutoutMode(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
    // Without idling, the posted change would not yet be on the window.
    idleUiThread();
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.getAttributes().layoutInDisplayCutoutMode);
    StubPromise promise = new StubPromise();
    ui.setCutoutModeAsync(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, promise);
    idleUiThread();
    // The async variant resolves with null once the posted change has run.
    assertNull(promise.await(5));
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, window.getAttributes().layoutInDisplayCutoutMode);
  }

  @Test
  public void barColoursAreParsedFromColourStrings() throws Exception {
    resume();
    ui.setStatusBarBackgroundColor("#ff0000");
    ui.setNavigationBarBackgroundColor("#0000ff");
    idleUiThread();
    // #ff0000 and #0000ff must parse to exactly Color.RED and Color.BLUE.
    assertEquals(Color.RED, window.getStatusBarColor());
    assertEquals(Color.BLUE, window.getNavigationBarColor());
    StubPromise status = new StubPromise();
    StubPromise navigation = new StubPromise();
    ui.setStatusBarBackgroundColorAsync("#00ff00", status);
    ui.setNavigationBarBackgroundColorAsync("#ffffff", navigation);
    idleUiThread();
    assertNull(status.await(5));
    assertNull(navigation.await(5));
    assertEquals(Color.GREEN, window.getStatusBarColor());
    assertEquals(Color.WHITE, window.getNavigationBarColor());
  }

  @Test
  public void aMalformedColourRejectsTheAsyncSettersAndLeavesTheBars() throws Exception {
    resume();
    ui.setStatusBarBackgroundColor("#ff0000");
    ui.setStatusBarBackgroundColor("not a colour");
    // The synchronous setters just skip a bad colour, so the earlier red stays.
    ui.setNavigationBarBackgroundColor("not a colour");
    StubPromise status = new StubPromise();
    StubPromise navigation = new StubPromise();
    ui.setStatusBarBackgroundColorAsync("not a colour", status);
    // #12 has too few digits to be a colour.
    ui.setNavigationBarBackgroundColorAsync("#12", navigation);
    idleUiThread();
    assertThrows(Exception.class, () -> status.await(5));
    assertThrows(Exception.class, () -> navigation.await(5));
    // Checked after idling, so no queued change has replaced the red.
    assertEquals(Color.RED, window.getStatusBarColor());
  }

  @Test
  public void systemUiFlagsAreSetOnTheDecorView() throws Exception {
    resume();
    int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    ui.setSystemUiVisibility(flags);
    idleUiThread();
    assertEquals(flags, window.getDecorView().getSystemUiVisibility());
    StubPromise promise = new StubPromise();
    ui.setSystemUiVisibilityAsync(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, promise);
    idleUiThread();
    assertNull(promise.await(5));
    // The new flags replace the old ones rather than adding to them.
    assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, window.getDecorView().getSystemUiVisibility());
  }

  @Test
  public void rotationIsTheDisplaysAndOrientationIsRequestedOfTheActivity() throws Exception {
    shadowOf(display()).setRotation(Surface.ROTATION_270);
    // Rotation is the display's, so it needs no resumed activity.
    assertEquals(Surface.ROTATION_270, (int) ui.getRotation());
    resume();
    ui.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    // Checked without idling the UI thread, unlike the async variant below.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    StubPromise promise = new StubPromise();
    ui.setOrientationAsync(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, promise);
    idleUiThread();
    assertNull(promise.await(5));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
  }

  @Test
  public void theOrientationListenerEmitsEachChangeOfRotation() {
    // False before resume, as there is no activity, and still false after it, as no accelerometer
    // exists yet.
    assertFalse(ui.startOrientationListener());
    resume();
    assertFalse(ui.startOrientationListener());

    ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    sensors.addSensor(accelerometer);
    assertTrue(ui.startOrientationListener());
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 0}).build());
    // Nothing is emitted while the display's rotation is unchanged.
    assertEquals(0, host.bridge.events.size());

    shadowOf(display()).setRotation(Surface.ROTATION_90);
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0, 0}).build());
    assertEquals(1, host.bridge.events.size());
    // The event carries the display's new rotation, 90, under the name orientationChanged.
    assertArrayEquals(new Object[] {"orientationChanged", Surface.ROTATION_90}, host.bridge.events.get(0));
  }
}
