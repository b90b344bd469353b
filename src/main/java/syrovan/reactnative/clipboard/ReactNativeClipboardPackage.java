/*
 * Registers the clipboard module with React Native. The provider lambda advertises one module
 * entry under the shared NAME, and getModule builds a new module instance each time it is asked
 * for that name.
 */
package syrovan.reactnative.clipboard;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class ReactNativeClipboardPackage extends TurboReactPackage {

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    // Any other requested name yields null, which tells React Native that this package does not
    // supply that module.
    if (name.equals(ReactNativeClipboardModule.NAME)) {
      return new ReactNativeClipboardModule(reactContext);
    } else {
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    // The map is rebuilt on every call of the returned provider and holds a single entry keyed and
    // named by NAME.
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
        moduleInfos.put(
          ReactNativeClipboardModule.NAME,
          new ReactModuleInfo(
          ReactNativeClipboardModule.NAME,
            ReactNativeClipboardModule.NAME,
          false, // canOverrideExistingModule
          false, // needsEagerInit
          true, // hasConstants
          false, // isCxxModule
          false // isTurboModule
        )
      );
      return moduleInfos;
    };
  }
}
