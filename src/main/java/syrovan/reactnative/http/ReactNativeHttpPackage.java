/*
 * Lets the React Native registry create ReactNativeHttpModule on demand by name. The info provider
 * advertises that single name with constants, no eager start and no TurboModule, and getModule
 * builds the module when the registry asks for it.
 */
package syrovan.reactnative.http;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class ReactNativeHttpPackage extends TurboReactPackage {

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    // Any name but the module's own gives null.
    if (name.equals(ReactNativeHttpModule.NAME)) {
      return new ReactNativeHttpModule(reactContext);
    } else {
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      // Each call to the provider builds a fresh map holding just this one entry.
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
        moduleInfos.put(
          ReactNativeHttpModule.NAME,
          new ReactModuleInfo(
          ReactNativeHttpModule.NAME,
            ReactNativeHttpModule.NAME,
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
