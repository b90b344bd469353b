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
  public abstract void setCutoutMode(double flag);
  public abstract void setCutoutModeAsync(double flag, Promise pm);
  public abstract void setStatusBarBackgroundColor(String color);
  public abstract void setStatusBarBackgroundColorAsync(String color, Promise pm);
  public abstract void setNavigationBarBackgroundColor(String color);
  public abstract void setNavigationBarBackgroundColorAsync(String color, Promise pm);
  public abstract void setSystemUiVisibility(double flags);
  public abstract void setSystemUiVisibilityAsync(double flags, Promise pm);
  public abstract double getRotation();
  public abstract void setOrientation(double flag);
  public abstract void setOrientationAsync(double flag, Promise pm);
  public abstract boolean startOrientationListener();
}
