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
  private OrientationEventListener orientationEventListener;
  private int lastOrientation;
  ReactNativeUiModule(ReactApplicationContext context) {
    super(context);
    this.reactContext = context;
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public double getUiMode() {
    return this.reactContext.getResources().getConfiguration().uiMode;
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public double getNavigationMode() {
    Resources resources = this.reactContext.getResources();
    int id = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");
    if (id > 0) {
        return resources.getInteger(id);
    }
    return 0;
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableMap getDecorViewLocations(){
    Activity activity = reactContext.getCurrentActivity();
    if(activity != null){
      WritableMap result = Arguments.createMap();
      DisplayMetrics dMetrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getRealMetrics(dMetrics);
      WritableMap dm = Arguments.createMap();
      dm.putInt("width", dMetrics.widthPixels);
      dm.putInt("height", dMetrics.heightPixels);
      dm.putDouble("scale", dMetrics.density);
      result.putMap("display", dm);
      View decorView = activity.getWindow().getDecorView();
      int[] decorViewLocations = new int[2];
      decorView.getLocationOnScreen(decorViewLocations);
      WritableMap wm = Arguments.createMap();
      wm.putInt("x", decorViewLocations[0]);
      wm.putInt("y", decorViewLocations[1]);
      wm.putInt("width", decorView.getWidth());
      wm.putInt("height", decorView.getHeight());
      result.putMap("view", wm);
      Rect outRect = new Rect();
      decorView.getWindowVisibleDisplayFrame(outRect);
      WritableMap fm = Arguments.createMap();
      fm.putInt("top", outRect.top);
      fm.putInt("left", outRect.left);
      fm.putInt("right", outRect.right);
      fm.putInt("bottom", outRect.bottom);
      result.putMap("frame", fm);
      return result;
    } else { return null; }
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getDisplayCutoutInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          Activity activity = this.reactContext.getCurrentActivity();
          if(activity != null){
            View decorView = activity.getWindow().getDecorView();
            if(decorView != null){
              WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
              if (rootWindowInsets != null) {
                  DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
                  if (displayCutout != null) {
                    WindowManager windowManager = activity.getWindowManager();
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
  public void setCutoutMode(double flag){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      UiThreadUtil.runOnUiThread(
          new Runnable() {
              @Override
              public void run() {
                  Activity activity = reactContext.getCurrentActivity();
                  if (activity != null) {
                      WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                      lp.layoutInDisplayCutoutMode = (int) flag;
                      activity.getWindow().setAttributes(lp);
                  }
              }
          });
    }
  }
  @Override
  @ReactMethod
  public void setCutoutModeAsync(double flag, Promise pm) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { pm.reject("Error", "Display cutout needs Android P"); return; }
    try {
      UiThreadUtil.runOnUiThread(
          new Runnable() {
              @Override
              public void run() {
                  Activity activity = reactContext.getCurrentActivity();
                  if (activity != null) {
                      WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                      lp.layoutInDisplayCutoutMode = (int)flag;
                      activity.getWindow().setAttributes(lp);
                      pm.resolve(null);
                  } else {
                      pm.reject("Error", "No current activity");
                  }
              }
          });
    } catch(IllegalViewOperationException err){
        pm.reject("Error", err);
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
                      Integer _color = Color.parseColor(String.valueOf(color));
                      activity.getWindow().setStatusBarColor(_color);
                    } catch (IllegalArgumentException err) {}
                }
            }
        });
  }
  @Override
  @ReactMethod
  public void setStatusBarBackgroundColorAsync(String color, Promise pm) {
    try {
      UiThreadUtil.runOnUiThread(
        new Runnable() {
            @Override
            public void run() {
                Activity activity = reactContext.getCurrentActivity();
                if (activity != null) {
                    try {
                      Integer _color = Color.parseColor(String.valueOf(color));
                      activity.getWindow().setStatusBarColor(_color);
                      pm.resolve(null);
                    } catch (IllegalArgumentException err) {
                      pm.reject("Error", err);
                    }
                } else {
                    pm.reject("Error", "No current activity");
                }
            }
        });
    } catch(IllegalViewOperationException err){
      pm.reject("Error", err);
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
                      Integer _color = Color.parseColor(String.valueOf(color));
                      activity.getWindow().setNavigationBarColor(_color);
                    } catch (IllegalArgumentException err) {}
                }
            }
        });
  }
  @Override
  @ReactMethod
  public void setNavigationBarBackgroundColorAsync(String color, Promise pm) {
    try {
      UiThreadUtil.runOnUiThread(
        new Runnable() {
            @Override
            public void run() {
                Activity activity = reactContext.getCurrentActivity();
                if (activity != null) {
                    try {
                      Integer _color = Color.parseColor(String.valueOf(color));
                      activity.getWindow().setNavigationBarColor(_color);
                      pm.resolve(null);
                    } catch (IllegalArgumentException err) {
                      pm.reject("Error", err);
                    }
                } else {
                    pm.reject("Error", "No current activity");
                }
            }
        });
    } catch(IllegalViewOperationException err) {
      pm.reject("Error", err);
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
                  activity.getWindow().getDecorView().setSystemUiVisibility((int)flags);
                }
            }
        });
  }
  @Override
  @ReactMethod
  public void setSystemUiVisibilityAsync(double flags, Promise pm){
    try {
      UiThreadUtil.runOnUiThread(
        new Runnable() {
            @Override
            public void run() {
                Activity activity = reactContext.getCurrentActivity();
                if (activity != null) {
                  activity.getWindow().getDecorView().setSystemUiVisibility((int)flags);
                  pm.resolve(null);
                } else {
                  pm.reject("Error", "No current activity");
                }
            }
        });
    } catch(IllegalViewOperationException err) {
      pm.reject("Error", err);
    }
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public double getRotation(){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Display display = this.reactContext.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
      return display != null ? display.getRotation() : -1;
    } else {
      Activity activity = this.reactContext.getCurrentActivity();
      if (activity != null) {
        WindowManager w = activity.getWindowManager();
        if (w != null) {
            return activity.getWindowManager().getDefaultDisplay().getRotation();
        }
      }
      return -1;
    }
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public void setOrientation(double flag){
    Activity activity = this.reactContext.getCurrentActivity();
    if(activity != null){
      activity.setRequestedOrientation((int)flag);
    }
  }
  @Override
  @ReactMethod
  public void setOrientationAsync(double flag, Promise pm){
    try {
      UiThreadUtil.runOnUiThread(
        new Runnable() {
            @Override
            public void run() {
                Activity activity = reactContext.getCurrentActivity();
                if (activity != null) {
                  activity.setRequestedOrientation((int)flag);
                  pm.resolve(null);
                } else {
                  pm.reject("Error", "No current activity");
                }
            }
        });
    } catch(IllegalViewOperationException err) {
      pm.reject("Error", err);
    }
  }

  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean startOrientationListener() {
    Activity activity = this.reactContext.getCurrentActivity();
    if(activity == null){
      return false;
    } else {
      lastOrientation = (int) getRotation();
      if (this.orientationEventListener != null) this.orientationEventListener.disable();
      this.orientationEventListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
        @Override
        public void onOrientationChanged(int angle) {
          int rotation;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = reactContext.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
            rotation = (display != null ? display.getRotation() : lastOrientation);
          } else {
            Activity activity = reactContext.getCurrentActivity();
            if (activity != null){
              WindowManager w = activity.getWindowManager();
              if(w != null) {
                rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
              } else {
                rotation = lastOrientation;
              }
            } else {
              rotation = lastOrientation;
            }
          }
          if (rotation != lastOrientation) {
            lastOrientation = rotation;
            if (reactContext != null) {
              reactContext
                  .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("orientationChanged", lastOrientation);
            }
          }
        }
      };
      if (orientationEventListener.canDetectOrientation()) {
        orientationEventListener.enable();
        return true;
      } else {
        return false;
      }
    }
  }
  @Override public String getName() {
    return NAME;
  }
}
