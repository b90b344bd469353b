/*
 * Abstract base fixing the clipboard module's contract: a text getter and setter that the concrete
 * module implements and exposes to JavaScript.
 */
package syrovan.reactnative.clipboard;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

@SuppressWarnings("unused")
abstract class ReactNativeClipboardSpec extends ReactContextBaseJavaModule {
  ReactNativeClipboardSpec(ReactApplicationContext context) {
    super(context);
  }
  public abstract String getString();
  public abstract void setString(String text);
}
