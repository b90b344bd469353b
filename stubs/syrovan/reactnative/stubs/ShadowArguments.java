/*
 * Stand-in for React Native's native arrays: Arguments.createArray() and createMap() build
 * WritableNativeArray and WritableNativeMap, which load libreactnativejni, Android-only native
 * code. Under Robolectric this shadow gives React Native's own JavaOnlyArray and JavaOnlyMap
 * instead; every other member of Arguments stays real.
 */
package syrovan.reactnative.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {

  @Implementation
  protected static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  @Implementation
  protected static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
