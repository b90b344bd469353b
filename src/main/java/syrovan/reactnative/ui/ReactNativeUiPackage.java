/*
 * Lets the React Native registry create ReactNativeUiModule on demand by name. The info provider
 * advertises that one name as a non-eager bridge module with constants, and getModule builds a new
 * module whenever the registry asks for that name.
 */
package syrovan.reactnative.ui;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class ReactNativeUiPackage extends TurboReactPackage {

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    // Any name but the module's own gives null.
    if (name.equals(ReactNativeUiModule.NAME)) {
      return new ReactNativeUiModule(reactContext);
    } else {
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      // Each call to the provider builds a fresh map with one entry.
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
        moduleInfos.put(
          ReactNativeUiModule.NAME,
          new ReactModuleInfo(
          ReactNativeUiModule.NAME,
            ReactNativeUiModule.NAME,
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
