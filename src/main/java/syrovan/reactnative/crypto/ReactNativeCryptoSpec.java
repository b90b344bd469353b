/*
 * Declares the crypto module's contract as abstract methods that the concrete module implements
 * and exposes to JavaScript. Each operation comes in variants by input shape: a plain string, an
 * array of byte values, or a blob descriptor map. It also comes in variants by output shape: an
 * int array, a hex or UTF-8 string, or a new blob descriptor.
 */
package syrovan.reactnative.crypto;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

@SuppressWarnings("unused")
abstract class ReactNativeCryptoSpec extends ReactContextBaseJavaModule {
  ReactNativeCryptoSpec(ReactApplicationContext context) {
    super(context);
  }
  /**
   * The hash variants take the algorithm name as MessageDigest accepts it, such as SHA-256, and
   * return either raw byte values or lowercase hex.
   */
  public abstract WritableArray digest(String algorithm, String data);
  public abstract String hexdigest(String algorithm, String data);
  public abstract WritableArray digestFromByteArray(String algorithm, ReadableArray data);
  public abstract String hexdigestFromByteArray(String algorithm, ReadableArray data);
  public abstract WritableArray digestFromBlobData(String algorithm, ReadableMap data);
  public abstract String hexdigestFromBlobData(String algorithm, ReadableMap data);
  /**
   * The cipher variants take the key and an optional IV as arrays of byte values; a null IV
   * selects the mode that uses none.
   */
  public abstract String decryptByteArrayToString(ReadableArray data, ReadableArray key, ReadableArray iv);
  public abstract String decryptBlobDataToString(ReadableMap data, ReadableArray key, ReadableArray iv);
  public abstract WritableArray encryptByteArray(ReadableArray data, ReadableArray key, ReadableArray iv);
  public abstract WritableArray decryptByteArray(ReadableArray data, ReadableArray key, ReadableArray iv);
  public abstract WritableMap encryptBlobData(ReadableMap data, ReadableArray key, ReadableArray iv);
  public abstract WritableMap decryptBlobData(ReadableMap data, ReadableArray key, ReadableArray iv);
  /**
   * The compression methods come in inverse pairs, gzip with ungzip and deflate with inflate, and
   * the ToString variants decode their result as UTF-8.
   */
  public abstract String ungzipByteArrayToString(ReadableArray data);
  public abstract String ungzipBlobDataToString(ReadableMap data);
  public abstract WritableArray gzipByteArray(ReadableArray data);
  public abstract WritableArray ungzipByteArray(ReadableArray data);
  public abstract WritableMap gzipBlobData(ReadableMap data);
  public abstract WritableMap ungzipBlobData(ReadableMap data);
  public abstract String inflateByteArrayToString(ReadableArray data);
  public abstract String inflateBlobDataToString(ReadableMap data);
  public abstract WritableArray deflateByteArray(ReadableArray data);
  public abstract WritableArray inflateByteArray(ReadableArray data);
  public abstract WritableMap deflateBlobData(ReadableMap data);
  public abstract WritableMap inflateBlobData(ReadableMap data);
}
