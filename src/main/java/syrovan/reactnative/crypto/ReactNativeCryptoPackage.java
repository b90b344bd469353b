/*
 * Lets the React Native registry create ReactNativeCryptoModule on demand by name. getModule
 * builds the module when asked for its name, and the info provider describes it as a non-eager
 * bridge module with constants, not a TurboModule.
 */
package syrovan.reactnative.crypto;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class ReactNativeCryptoPackage extends TurboReactPackage {

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    // Any other name gives null, so this package answers only for its own module.
    if (name.equals(ReactNativeCryptoModule.NAME)) {
      return new ReactNativeCryptoModule(reactContext);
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
          ReactNativeCryptoModule.NAME,
          new ReactModuleInfo(
          ReactNativeCryptoModule.NAME,
            ReactNativeCryptoModule.NAME,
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
