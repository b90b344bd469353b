/*
 * Builds, under Robolectric, the context, stub bridge and native module registry a React Native
 * app would have, loads the clipboard, crypto, HTTP and UI packages into it, and hands modules out
 * by name to the example host and the tests.
 */
package syrovan.reactnative;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.RuntimeEnvironment;

import syrovan.reactnative.clipboard.ReactNativeClipboardPackage;
import syrovan.reactnative.crypto.ReactNativeCryptoPackage;
import syrovan.reactnative.http.ReactNativeHttpPackage;
import syrovan.reactnative.stubs.StubBridge;
import syrovan.reactnative.ui.ReactNativeUiPackage;

/** What a React Native app does, for the example host and the tests: a context, its bridge and the four packages loaded. */
public class Host {
  public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
  /**
   * Declared after context, so field initialisation attaches the bridge to a context that already
   * exists.
   */
  public final StubBridge bridge = StubBridge.attach(context);
  public final NativeModuleRegistry registry;

  public Host() {
    NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(context, null);
    builder.processPackage(new ReactNativeClipboardPackage());
    builder.processPackage(new ReactNativeCryptoPackage());
    builder.processPackage(new ReactNativeHttpPackage());
    builder.processPackage(new ReactNativeUiPackage());
    registry = builder.build();
  }

  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(String name) {
    // The cast is unchecked: asking for the wrong module type fails with a ClassCastException at
    // the caller's assignment, not here.
    return (T) registry.getModule(name);
  }
}
