package syrovan.reactnative.clipboard;

import static org.junit.Assert.assertEquals;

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
}
