/*
 * Tests the clipboard module against Robolectric's system clipboard: text written with setString
 * reads back unchanged, and getString gives null when there is no clip or the clip has no text.
 */
package syrovan.reactnative.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syrovan.reactnative.Host;

@RunWith(RobolectricTestRunner.class)
public class ReactNativeClipboardModuleTest {
  private final Host host = new Host();
  private final ReactNativeClipboardModule clipboard = host.module(ReactNativeClipboardModule.NAME);

  @Test
  public void setStringPutsTextThatGetStringReadsBack() {
    clipboard.setString("first text");
    assertEquals("first text", clipboard.getString());
    // The second write replaces the first, and non-Latin characters survive the round trip.
    clipboard.setString("second, другой");
    assertEquals("second, другой", clipboard.getString());
  }

  @Test
  public void anEmptyClipboardOrOneWithoutTextGivesNull() {
    assertNull(clipboard.getString());
    // A clip with only a URI has an item but no text, and that still gives null.
    host.context.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newRawUri("link", Uri.parse("content://x/1")));
    assertNull(clipboard.getString());
  }
}
