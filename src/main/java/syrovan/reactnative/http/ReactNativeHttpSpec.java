/*
 * Declares the single request method that the HTTP module implements, on a
 * ReactContextBaseJavaModule so the module receives the React context. The outcome is never
 * returned; it arrives later through the promise passed as the last argument.
 */
package syrovan.reactnative.http;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableMap;

abstract class ReactNativeHttpSpec extends ReactContextBaseJavaModule {
  ReactNativeHttpSpec(ReactApplicationContext context) {
    super(context);
  }
  public abstract void request(
    String method,
    String uri,
    ReadableMap headerMap,
    String body,
    double connectTimeout,
    double writeTimeout,
    double readTimeout,
    boolean followRedirect,
    String customDNSIP,
    String customDNSServerURL,
    ReadableMap proxy,
    boolean ignoreSSLError,
    Promise promise);
}
