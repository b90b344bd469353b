/*
 * Drives the four packages outside an app: builds a Host, resumes its context with a Robolectric
 * Activity, prints every registered module name, then makes one call on each of the crypto,
 * clipboard, UI and HTTP modules and prints the result. Only the HTTP call is asynchronous; it
 * answers through a StubPromise, and its body is held in the BlobModule.
 */
package syrovan.reactnative.example;

import android.app.Activity;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.blob.BlobModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import syrovan.reactnative.Host;
import syrovan.reactnative.clipboard.ReactNativeClipboardModule;
import syrovan.reactnative.crypto.ReactNativeCryptoModule;
import syrovan.reactnative.http.ReactNativeHttpModule;
import syrovan.reactnative.stubs.StubPromise;
import syrovan.reactnative.ui.ReactNativeUiModule;

/**
 * The example host: does what a React Native app does with the four packages, on a Robolectric
 * Activity, and prints one call of each module as JavaScript would make it. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

  @Test
  public void run() throws Exception {
    Host host = new Host();
    // Until the context has a resumed Activity, getDecorViewLocations gives null.
    host.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
    for (NativeModule module : host.registry.getAllModules()) System.out.println("NativeModules." + module.getName());

    ReactNativeCryptoModule crypto = host.module("ReactNativeCrypto");
    System.out.println("ReactNativeCrypto.hexdigest(\"SHA-256\", \"abc\") = " + crypto.hexdigest("SHA-256", "abc"));

    ReactNativeClipboardModule clipboard = host.module("ReactNativeClipboard");
    clipboard.setString("copied from JavaScript");
    System.out.println("ReactNativeClipboard.getString() = " + clipboard.getString());

    ReactNativeUiModule ui = host.module("ReactNativeUi");
    System.out.println("ReactNativeUi.getDecorViewLocations() = " + ui.getDecorViewLocations());

    // Set the url system property to aim the request elsewhere; by default it goes to port 8000 on
    // localhost, and if nothing listens there the request rejects and the catch prints why.
    String url = System.getProperty("url", "http://localhost:8000/");
    ReactNativeHttpModule http = host.module("ReactNativeHttp");
    StubPromise promise = new StubPromise();
    // No body, DNS override or proxy; redirects are followed, certificate errors are not ignored,
    // and the three numeric arguments are all zero.
    http.request("GET", url, new JavaOnlyMap(), null, 0, 0, 0, true, null, null, null, false, promise);
    try {
      // await throws when the promise is rejected, and that lands in the catch below.
      ReadableMap result = (ReadableMap) promise.await(30);
      ReadableMap blob = result.getMap("responseBlobData");
      byte[] body = host.context.getNativeModule(BlobModule.class)
          .resolve(blob.getString("blobId"), blob.getInt("offset"), blob.getInt("size"));
      // At most 80 body bytes are decoded, and a cut through a multi-byte character shows as a
      // replacement character.
      System.out.println("ReactNativeHttp.request(\"GET\", \"" + url + "\") resolved: status "
          + result.getInt("status") + ", responseURL " + result.getString("responseURL")
          + ", " + body.length + " bytes: " + new String(body, 0, Math.min(body.length, 80), StandardCharsets.UTF_8));
    } catch (Exception rejection) {
      System.out.println("ReactNativeHttp.request(\"GET\", \"" + url + "\") rejected: " + rejection.getMessage());
    }
  }
}
