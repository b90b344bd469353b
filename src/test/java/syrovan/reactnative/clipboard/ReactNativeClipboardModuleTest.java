package syrovan.reactnative.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReactNativeClipboardModuleTest {
  @Test
  public void setStringPutsTextThatGetStringReadsBack() {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    ReactNativeClipboardModule clipboard =
        (ReactNativeClipboardModule) new ReactNativeClipboardPackage().getModule("ReactNativeClipboard", context);
    clipboard.setString("first text");
    assertEquals("first text", clipboard.getString());
    clipboard.setString("second, другой");
    assertEquals("second, другой", clipboard.getString());
  }

  @Test
  public void anEmptyClipboardOrOneWithoutTextGivesNull() {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    ReactNativeClipboardModule clipboard =
        (ReactNativeClipboardModule) new ReactNativeClipboardPackage().getModule("ReactNativeClipboard", context);
    assertNull(clipboard.getString());
    context.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newRawUri("link", Uri.parse("content://x/1")));
    assertNull(clipboard.getString());
  }
}
