/*
 * Exposes Android window and display state to JavaScript and lets it change the status bar,
 * navigation bar, cutout mode, system UI flags and orientation of the current activity. Getters
 * are blocking synchronous bridge methods that read resources, the window or the display directly.
 * Most setters come in pairs. The plain form posts the change to the UI thread and returns at
 * once, ignoring a missing activity or a bad color. The Async form settles a promise from that
 * UI-thread task and rejects when no activity is current. startOrientationListener watches the
 * sensor and emits an orientationChanged event whenever the display rotation changes, seeded from
 * getRotation.
 */
package syrovan.reactnative.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.IllegalViewOperationException;

public class ReactNativeUiModule extends ReactNativeUiSpec {
  public static final String NAME = "ReactNativeUi";
  private ReactApplicationContext reactContext;
  /**
   * At most one listener is kept; starting again disables the previous one before replacing it.
   */
  private OrientationEventListener orientationEventListener;
  /**
   * The rotation last seen. It is seeded by startOrientationListener and used as the fallback when
   * the current rotation cannot be read, so a failed read never emits an event.
   */
  private int lastRotation;
  ReactNativeUiModule(ReactApplicationContext context) {
    super(context);
    this.reactContext = context;
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public double getUiMode() {
    // Returns the raw uiMode bit field, in which night mode and UI type flags are combined, so
    // JavaScript must mask the parts it needs.
    return this.reactContext.getResources().getConfiguration().uiMode;
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public double getNavigationMode() {
    Resources resources = this.reactContext.getResources();
    // Looks up a framework integer resource by name at runtime. getIdentifier returns 0 when the
    // resource is absent on this build, and then 0 is returned.
    int id = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");
    if (id > 0) {
        return resources.getInteger(id);
    }
    return 0;
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableMap getDecorViewLocations(){
    // Returns null when no activity is attached. All sizes in the result are in pixels.
    Activity activity = reactContext.getCurrentActivity();
    if(activity != null){
      WritableMap result = Arguments.createMap();
      DisplayMetrics displayMetrics = new DisplayMetrics();
      // getRealMetrics reports the full physical display size, including areas covered by system
      // bars; density is the scale factor between dp and pixels.
      activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
      WritableMap display = Arguments.createMap();
      display.putInt("width", displayMetrics.widthPixels);
      display.putInt("height", displayMetrics.heightPixels);
      display.putDouble("scale", displayMetrics.density);
      result.putMap("display", display);
      View decorView = activity.getWindow().getDecorView();
      int[] decorViewLocations = new int[2];
      // Fills the two-element array with the screen coordinates of the decor view's top-left
      // corner, x first and then y.
      decorView.getLocationOnScreen(decorViewLocations);
      WritableMap view = Arguments.createMap();
      view.putInt("x", decorViewLocations[0]);
      view.putInt("y", decorViewLocations[1]);
      view.putInt("width", decorView.getWidth());
      view.putInt("height", decorView.getHeight());
      result.putMap("view", view);
      Rect outRect = new Rect();
      // The visible display frame is the window area left after system decorations, in screen
      // coordinates, so its top is usually below the status bar.
      decorView.getWindowVisibleDisplayFrame(outRect);
      WritableMap frame = Arguments.createMap();
      frame.putInt("top", outRect.top);
      frame.putInt("left", outRect.left);
      frame.putInt("right", outRect.right);
      frame.putInt("bottom", outRect.bottom);
      result.putMap("frame", frame);
      return result;
    } else { return null; }
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getDisplayCutoutInsets() {
        // The cutout API exists only from Android P. Below it, and whenever the activity, insets
        // or cutout are missing, null is returned. The values are safe insets in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          Activity activity = this.reactContext.getCurrentActivity();
          if(activity != null){
            View decorView = activity.getWindow().getDecorView();
            if(decorView != null){
              WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
              if (rootWindowInsets != null) {
                  DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
                  if (displayCutout != null) {
                    WritableMap result = Arguments.createMap();
                    result.putInt("left", displayCutout.getSafeInsetLeft());
                    result.putInt("top", displayCutout.getSafeInsetTop());
                    result.putInt("right", displayCutout.getSafeInsetRight());
                    result.putInt("bottom", displayCutout.getSafeInsetBottom());
                    return result;
                  }
              }
          }
          }
        }
        return null;
    }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public void setCutoutMode(double mode){
    // Below P this is silently a no-op. The change is posted to the UI thread, so the method
    // returns before the window is updated.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      UiThreadUtil.runOnUiThread(
          new Runnable() {
              @Override
              public void run() {
                  Activity activity = reactContext.getCurrentActivity();
                  if (activity != null) {
                      WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                      // The mode is cast to int and stored as given. Calling setAttributes is what
                      // makes the window apply the modified parameters.
                      lp.layoutInDisplayCutoutMode = (int) mode;
                      activity.getWindow().setAttributes(lp);
                  }
              }
          });
    }
  }
  @Override
  @ReactMethod
  public void setCutoutModeAsync(double mode, Promise promise) {
    // Unlike the plain form, this rejects below P, so the caller learns that nothing changed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { promise.reject("Error", "Display cutout needs Android P"); return; }
    try {
      UiThreadUtil.runOnUiThread(
          new Runnable() {
              @Override
              public void run() {
                  Activity activity = reactContext.getCurrentActivity();
                  if (activity != null) {
                      WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                      lp.layoutInDisplayCutoutMode = (int)mode;
                      activity.getWindow().setAttributes(lp);
                      // Resolved on the UI thread only after the new attributes have been handed
                      // to the window.
                      promise.resolve(null);
                  } else {
                      promise.reject("Error", "No current activity");
                  }
              }
          });
    } catch(IllegalViewOperationException err){
        promise.reject("Error", err);
    }
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public void setStatusBarBackgroundColor(String color) {
    UiThreadUtil.runOnUiThread(
        new Runnable() {
            @Override
            public void run() {
                Activity activity = reactContext.getCurrentActivity();
                if (activity != null) {
                    try {
                      // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a few
                      // color names. An unparsable string, including "null" from a null color,
                      // throws and is swallowed, so the bar keeps its color.
                      activity.getWindow().setStatusBarColor(Color.parseColor(String.valueOf(color)));
                    } catch (IllegalArgumentException err) {}
                }
            }
        });
  }
  @Override
  @ReactMethod
  public void setStatusBarBackgroundColorAsync(String color, Promise promise) {
    try {
      UiThreadUtil.runOnUiThread(
        new Runnable() {
            @Override
            public void run() {
                Activity activity = reactContext.getCurrentActivity();
                if (activity != null) {
                    try {
                      // Same parsing as the plain form, but an invalid color rejects with the
                      // exception, and the promise resolves only after the color is set.
                      activity.getWindow().setStatusBarColor(Color.parseColor(String.valueOf(color)));
                      promise.resolve(null);
                    } catch (IllegalArgumentException err) {
                      promise.reject("Error", err);
                    }
                } else {
                    promise.reject("Error", "No current activity");
                }
            }
        });
    } catch(IllegalViewOperationException err){
      promise.reject("Error", err);
    }
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public void setNavigationBarBackgroundColor(String color) {
    UiThreadUtil.runOnUiThread(
        new Runnable() {
            @Override
            public void run() {
                Activity activity = reactContext.getCurrentActivity();
                if (activity != null) {
                    try {
                      // Same parsing and silent failure as the status bar setter, applied to the
                      // navigation bar.
                      activity.getWindow().setNavigationBarColor(Color.parseColor(String.valueOf(color)));
                    } catch (IllegalArgumentException err) {}
                }
            }
        });
  }
  @Override
  @ReactMethod
  public void setNavigationBarBackgroundColorAsync(String color, Promise promise) {
    try {
      UiThreadUtil.runOnUiThread(
        new Runnable() {
            @Override
            public void run() {
                Activity activity = reactContext.getCurrentActivity();
                if (activity != null) {
                    try {
                      // Resolves only after the navigation bar color is set; a parse error rejects
                      // instead.
                      activity.getWindow().setNavigationBarColor(Color.parseColor(String.valueOf(color)));
                      promise.resolve(null);
                    } catch (IllegalArgumentException err) {
                      promise.reject("Error", err);
                    }
                } else {
                    promise.reject("Error", "No current activity");
                }
            }
        });
    } catch(IllegalViewOperationException err) {
      promise.reject("Error", err);
    }
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public void setSystemUiVisibility(double flags){
    UiThreadUtil.runOnUiThread(
        new Runnable() {
            @Override
            public void run() {
                Activity activity = reactContext.getCurrentActivity();
                if (activity != null) {
                  // The flags are cast to int and passed as the whole visibility bitmask,
                  // replacing the flags previously set rather than adding to them.
                  activity.getWindow().getDecorView().setSystemUiVisibility((int)flags);
                }
            }
        });
  }
  @Override
  @ReactMethod
  public void setSystemUiVisibilityAsync(double flags, Promise promise){
    try {
      UiThreadUtil.runOnUiThread(
        new Runnable() {
            @Override
            public void run() {
                Activity activity = reactContext.getCurrentActivity();
                if (activity != null) {
                  activity.getWindow().getDecorView().setSystemUiVisibility((int)flags);
                  promise.resolve(null);
                } else {
                  promise.reject("Error", "No current activity");
                }
            }
        });
    } catch(IllegalViewOperationException err) {
      promise.reject("Error", err);
    }
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public double getRotation(){
    // From R on, rotation is read from the default display through DisplayManager, which needs no
    // activity; older versions need the current activity's WindowManager. The result is a Surface
    // rotation constant from 0 to 3, or -1 when no display can be read.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Display display = this.reactContext.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
      return display != null ? display.getRotation() : -1;
    } else {
      Activity activity = this.reactContext.getCurrentActivity();
      if (activity != null) {
        WindowManager windowManager = activity.getWindowManager();
        if (windowManager != null) {
            return windowManager.getDefaultDisplay().getRotation();
        }
      }
      return -1;
    }
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public void setOrientation(double orientation){
    // Applied directly on the calling thread rather than posted to the UI thread as in the Async
    // form. Without an activity nothing happens.
    Activity activity = this.reactContext.getCurrentActivity();
    if(activity != null){
      activity.setRequestedOrientation((int)orientation);
    }
  }
  @Override
  @ReactMethod
  public void setOrientationAsync(double orientation, Promise promise){
    try {
      UiThreadUtil.runOnUiThread(
        new Runnable() {
            @Override
            public void run() {
                Activity activity = reactContext.getCurrentActivity();
                if (activity != null) {
                  // Resolving only confirms that the orientation was requested; the actual
                  // rotation may follow later.
                  activity.setRequestedOrientation((int)orientation);
                  promise.resolve(null);
                } else {
                  promise.reject("Error", "No current activity");
                }
            }
        });
    } catch(IllegalViewOperationException err) {
      promise.reject("Error", err);
    }
  }

  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean startOrientationListener() {
    Activity activity = this.reactContext.getCurrentActivity();
    if(activity == null){
      return false;
    } else {
      // Seeds lastRotation before the listener exists, so the first callback emits only if the
      // rotation differs from now. When getRotation returns -1, the first readable rotation emits.
      lastRotation = (int) getRotation();
      // Disables any earlier listener so repeated calls don't leave several sensor listeners
      // running.
      if (this.orientationEventListener != null) this.orientationEventListener.disable();
      // The sensor angle is ignored. Each callback only re-reads the display rotation, so events
      // follow the screen's actual rotation. Example: turning from 0 to a rotation of 1 emits 1
      // once, and later callbacks that still read 1 emit nothing.
      this.orientationEventListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
        @Override
        public void onOrientationChanged(int angle) {
          int rotation;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = reactContext.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
            rotation = (display != null ? display.getRotation() : lastRotation);
          } else {
            Activity activity = reactContext.getCurrentActivity();
            if (activity != null){
              WindowManager windowManager = activity.getWindowManager();
              if(windowManager != null) {
                rotation = windowManager.getDefaultDisplay().getRotation();
              } else {
                rotation = lastRotation;
              }
            } else {
              rotation = lastRotation;
            }
          }
          // Only a change of rotation emits, which filters out the stream of small angle updates.
          if (rotation != lastRotation) {
            lastRotation = rotation;
            if (reactContext != null) {
              reactContext
                  .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("orientationChanged", lastRotation);
            }
          }
        }
      };
      // When the device has no usable sensor, this returns false without enabling the listener.
      // The listener stays in the field, and the next call disables it.
      if (orientationEventListener.canDetectOrientation()) {
        orientationEventListener.enable();
        return true;
      } else {
        return false;
      }
    }
  }
  /**
   * The name under which JavaScript looks up this module.
   */
  @Override public String getName() {
    return NAME;
  }
}
