/*
 * Bridges the Android system clipboard to JavaScript as two blocking synchronous calls. One reads
 * the primary clip's first item as text, and the other replaces the clip with a plain-text entry.
 * Both look up the clipboard service through the stored React context on every call, so no
 * clipboard state is cached here.
 */
package syrovan.reactnative.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

@SuppressWarnings("unused")
public class ReactNativeClipboardModule extends ReactNativeClipboardSpec {
  public static final String NAME = "ReactNativeClipboard";
  private ReactApplicationContext reactContext;

  ReactNativeClipboardModule(ReactApplicationContext context) {
    super(context);
    this.reactContext = context;
  }

  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getString() {
    ClipData clip = ((ClipboardManager) this.reactContext.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
    // A missing primary clip yields null, and so does a first item that carries no text.
    CharSequence text = clip != null ? clip.getItemAt(0).getText() : null;
    return text != null ? text.toString() : null;
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public void setString(String text) {
    ((ClipboardManager) this.reactContext.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
  }

  @Override
  public String getName() {
    return NAME;
  }
}
