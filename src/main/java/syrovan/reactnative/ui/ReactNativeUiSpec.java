/*
 * Declares the bridge contract of the UI module: getters that return numbers or maps, setters in a
 * fire-and-forget form and in an Async form that takes a promise, and the orientation listener
 * starter. Numeric arguments and results are doubles because JavaScript numbers cross the bridge
 * as doubles; the implementation casts them to int before passing them to Android.
 */
package syrovan.reactnative.ui;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;

abstract class ReactNativeUiSpec extends ReactContextBaseJavaModule {
  ReactNativeUiSpec(ReactApplicationContext context) {
    super(context);
  }
  public abstract double getUiMode();
  public abstract double getNavigationMode();
  public abstract WritableMap getDecorViewLocations();
  public abstract WritableMap getDisplayCutoutInsets();
  /**
   * Each setter pair has the same effect; only the Async form reports failure, such as a missing
   * activity, through its promise.
   */
  public abstract void setCutoutMode(double mode);
  public abstract void setCutoutModeAsync(double mode, Promise promise);
  public abstract void setStatusBarBackgroundColor(String color);
  public abstract void setStatusBarBackgroundColorAsync(String color, Promise promise);
  public abstract void setNavigationBarBackgroundColor(String color);
  public abstract void setNavigationBarBackgroundColorAsync(String color, Promise promise);
  public abstract void setSystemUiVisibility(double flags);
  public abstract void setSystemUiVisibilityAsync(double flags, Promise promise);
  public abstract double getRotation();
  public abstract void setOrientation(double orientation);
  public abstract void setOrientationAsync(double orientation, Promise promise);
  /**
   * Returns whether the listener could be enabled; rotation changes then arrive as
   * orientationChanged events.
   */
  public abstract boolean startOrientationListener();
}
