/*
 * Exposes hashing, AES encryption and decryption, and gzip and zlib compression to JavaScript as
 * blocking synchronous calls. Each public method follows the same three steps: convert the
 * JavaScript input (a string, an array of byte values, or a blob descriptor) to bytes, transform
 * them with one private worker, then convert the result to an int array, a hex or UTF-8 string, or
 * a new blob descriptor. Every step passes null through, and the workers turn most failures into
 * null, so a failure reaches JavaScript as a null result rather than an exception. Only the blob
 * converters use the stored React context.
 */
package syrovan.reactnative.crypto;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.blob.BlobModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("unused")
public class ReactNativeCryptoModule extends ReactNativeCryptoSpec {

  public static final String NAME = "ReactNativeCrypto";
  /**
   * Kept to reach the blob module; both blob converters return null when it is absent.
   */
  private ReactApplicationContext reactContext;

  ReactNativeCryptoModule(ReactApplicationContext context) {
    super(context);
    this.reactContext = context;
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableArray digest(String algorithm, String data) {
    // String.getBytes() encodes with the platform default charset before hashing, and the digest
    // comes back as ints from 0 to 255.
    return convertBytesToByteArray(digest(algorithm, data.getBytes()));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String hexdigest(String algorithm, String data) {
    return convertBytesToHexString(digest(algorithm, data.getBytes()));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableArray digestFromByteArray(String algorithm, ReadableArray data) {
    // Each array element is cut to one byte before hashing, so values above 255 wrap instead of
    // failing.
    return convertBytesToByteArray(digest(algorithm, convertByteArrayToBytes(data)));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String hexdigestFromByteArray(String algorithm, ReadableArray data) {
    return convertBytesToHexString(digest(algorithm, convertByteArrayToBytes(data)));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableArray digestFromBlobData(String algorithm, ReadableMap data) {
    return convertBytesToByteArray(digest(algorithm, convertBlobDataToBytes(data)));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String hexdigestFromBlobData(String algorithm, ReadableMap data) {
    return convertBytesToHexString(digest(algorithm, convertBlobDataToBytes(data)));
  }

  /**
   * Returns null for null data or for an algorithm name that MessageDigest does not know. A new
   * digest instance is created per call, so calls share no hashing state.
   */
  private byte[] digest(String algorithm, byte[] data) {
    if (data == null) return null;
    MessageDigest md;
    try {
      md = MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
    md.reset();
    md.update(data);
    return md.digest();
  }

  private String convertBytesToString(byte[] data) {
    if (data == null) return null;
    // Invalid UTF-8 sequences decode to replacement characters instead of raising an error.
    return new String(data, StandardCharsets.UTF_8);
  }

  /**
   * Writes two lowercase hex characters per byte, the high nibble at the even index and the low
   * nibble at the odd one. For example, the byte -1 masks to 255 and gives "ff", and the byte 10
   * gives "0a".
   */
  private String convertBytesToHexString(byte[] digest) {
    if (digest == null) return null;
    char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    int length = digest.length;
    char[] hexChars = new char[length << 1];

    for (int i = 0; i < length; i++) {
      // The mask stops sign extension; without it a negative byte would shift to a negative table
      // index and throw.
      int value = digest[i] & 255;
      hexChars[i << 1] = hexDigits[value >>> 4];
      hexChars[(i << 1) | 1] = hexDigits[value & 15];
    }
    return new String(hexChars);
  }

  private WritableArray convertBytesToByteArray(byte[] data) {
    if (data == null) return null;
    WritableArray array = Arguments.createArray();
    for (byte b : data) {
      // Pushes each byte as an unsigned int so JavaScript sees 0 to 255; for example, the byte
      // -128 becomes 128.
      array.pushInt(b & 0xff);
    }
    return array;
  }
  private byte[] convertByteArrayToBytes(ReadableArray data) {
    if (data == null) return null;
    int size = data.size();
    byte[] bytes = new byte[size];
    for (int i = 0; i < size; i++) {
      // The narrowing cast keeps only the low eight bits: 200 becomes -56, the same bit pattern,
      // while 256 becomes 0.
      bytes[i] = (byte) data.getInt(i);
    }
    return bytes;
  }

  /**
   * Stores the bytes in the blob module and returns a descriptor that JavaScript can wrap as a
   * blob. The descriptor covers the whole stored buffer from offset 0 and carries a generic binary
   * type.
   */
  private WritableMap convertBytesToBlobData(byte[] data) {
    if (this.reactContext == null || data == null) return null;
    BlobModule blobModule = this.reactContext.getNativeModule(BlobModule.class);
    WritableMap map = Arguments.createMap();
    map.putString("blobId", blobModule.store(data));
    map.putInt("offset", 0);
    map.putInt("size", data.length);
    map.putString("type", "application/octet-stream");
    // The timestamp is stored as a double, the numeric type JavaScript uses.
    map.putDouble("lastModified", System.currentTimeMillis());
    return map;
  }

  /**
   * Reads the slice of a stored blob named by the descriptor's blobId, offset and size, so the
   * descriptor must carry all three keys.
   */
  private byte[] convertBlobDataToBytes(ReadableMap data) {
    if (this.reactContext == null || data == null) return null;
    BlobModule blobModule = this.reactContext.getNativeModule(BlobModule.class);
    return blobModule.resolve(data.getString("blobId"), data.getInt("offset"), data.getInt("size"));
  }

  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String decryptByteArrayToString(ReadableArray data, ReadableArray key, ReadableArray iv) {
    return convertBytesToString(decrypt(convertByteArrayToBytes(data), key, iv));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String decryptBlobDataToString(ReadableMap data, ReadableArray key, ReadableArray iv) {
    return convertBytesToString(decrypt(convertBlobDataToBytes(data), key, iv));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableArray encryptByteArray(ReadableArray data, ReadableArray key, ReadableArray iv) {
    return convertBytesToByteArray(encrypt(convertByteArrayToBytes(data), key, iv));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableArray decryptByteArray(ReadableArray data, ReadableArray key, ReadableArray iv) {
    return convertBytesToByteArray(decrypt(convertByteArrayToBytes(data), key, iv));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableMap encryptBlobData(ReadableMap data, ReadableArray key, ReadableArray iv) {
    // The encrypted output is stored as a new blob; the input blob is left as it was.
    return convertBytesToBlobData(encrypt(convertBlobDataToBytes(data), key, iv));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableMap decryptBlobData(ReadableMap data, ReadableArray key, ReadableArray iv) {
    return convertBytesToBlobData(decrypt(convertBlobDataToBytes(data), key, iv));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String ungzipByteArrayToString(ReadableArray data) {
    return convertBytesToString(ungzip(convertByteArrayToBytes(data)));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String ungzipBlobDataToString(ReadableMap data) {
    return convertBytesToString(ungzip(convertBlobDataToBytes(data)));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableArray gzipByteArray(ReadableArray data) {
    return convertBytesToByteArray(gzip(convertByteArrayToBytes(data)));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableArray ungzipByteArray(ReadableArray data) {
    return convertBytesToByteArray(ungzip(convertByteArrayToBytes(data)));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableMap gzipBlobData(ReadableMap data) {
    return convertBytesToBlobData(gzip(convertBlobDataToBytes(data)));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableMap ungzipBlobData(ReadableMap data) {
    return convertBytesToBlobData(ungzip(convertBlobDataToBytes(data)));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String inflateByteArrayToString(ReadableArray data) {
    return convertBytesToString(inflate(convertByteArrayToBytes(data)));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String inflateBlobDataToString(ReadableMap data) {
    return convertBytesToString(inflate(convertBlobDataToBytes(data)));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableArray deflateByteArray(ReadableArray data) {
    return convertBytesToByteArray(deflate(convertByteArrayToBytes(data)));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableArray inflateByteArray(ReadableArray data) {
    return convertBytesToByteArray(inflate(convertByteArrayToBytes(data)));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableMap deflateBlobData(ReadableMap data) {
    return convertBytesToBlobData(deflate(convertBlobDataToBytes(data)));
  }
  @Override
  @ReactMethod(isBlockingSynchronousMethod = true)
  public WritableMap inflateBlobData(ReadableMap data) {
    return convertBytesToBlobData(inflate(convertBlobDataToBytes(data)));
  }


  /**
   * Compresses into an in-memory buffer; an IOException returns null, like every other worker
   * failure.
   */
  private byte[] gzip(byte[] inputBytes) {
    if (inputBytes == null) {
      Log.v("CryptoTag", "Crypto.gzip(null)");
      return null;
    }
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
      gzipOutputStream.write(inputBytes);
      // Closing writes the remaining compressed data and the gzip trailer; reading the buffer
      // before this would give a truncated stream.
      gzipOutputStream.close();
      return  byteArrayOutputStream.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }
  private byte[] ungzip(byte[] inputBytes) {
    if (inputBytes == null) {
      Log.v("CryptoTag", "Crypto.ungzip(null)");
      return null;
    }
    // The constructor reads the gzip header, so input that is not gzip throws a ZipException here.
    // That exception is caught below as an IOException, and the method returns null.
    try (GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(inputBytes), 1024)) {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      int len;
      byte[] buf = new byte[1024];
      // Reads up to 1024 bytes per pass until the stream reports end with -1, appending exactly
      // len bytes so a short last read adds no stale data.
      while ((len = gzipInputStream.read(buf)) != -1) {
        byteArrayOutputStream.write(buf, 0, len);
      }
      return byteArrayOutputStream.toByteArray();
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }
  /**
   * Produces zlib-wrapped deflate output at default compression, the format that inflate below
   * reads.
   */
  private byte[] deflate(byte[] inputBytes) {
    if (inputBytes == null) {
      Log.v("CryptoTag", "Crypto.deflate(null)");
      return null;
    }
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DeflaterOutputStream outputStream = new DeflaterOutputStream(byteArrayOutputStream, new Deflater());
      outputStream.write(inputBytes);
      // finish flushes the compressor's pending output; the buffer is read only after finish and
      // close.
      outputStream.finish();
      outputStream.close();
      return byteArrayOutputStream.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Decompresses zlib data by pushing the whole input through an inflating output stream into a
   * memory buffer.
   */
  private byte[] inflate(byte[] inputBytes) {
    if (inputBytes == null) {
      Log.v("CryptoTag", "Crypto.inflate(null)");
      return null;
    }
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      InflaterOutputStream outputStream = new InflaterOutputStream(byteArrayOutputStream);
      outputStream.write(inputBytes);
      // finish writes out any decompressed bytes still held before the buffer is read.
      outputStream.finish();
      outputStream.close();
      return byteArrayOutputStream.toByteArray();

    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Picks the AES mode from whether an IV was passed: ECB with none, CBC with one, both with PKCS7
   * padding. The output is the input rounded up to the next multiple of 16 bytes, so 5 bytes give
   * 16 and 16 bytes give 32.
   */
  private byte[] encrypt(byte[] inputBytes, ReadableArray key, ReadableArray iv) {
    if (inputBytes == null) {
      Log.v("CryptoTag", "Crypto.encrypt(null)");
      return null;
    }
    byte[] outputBytes = null;
    try {
      // A null or empty key makes the SecretKeySpec constructor throw, and a key that is not 16,
      // 24 or 32 bytes long fails at init. Both cases land in the catch blocks and leave the
      // result null.
      SecretKeySpec keySpec = new SecretKeySpec(convertByteArrayToBytes(key), "AES");

      if (iv == null) {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        outputBytes = cipher.doFinal(inputBytes);
      } else {
        // CBC needs a 16-byte IV; any other length makes init throw
        // InvalidAlgorithmParameterException.
        IvParameterSpec ivParameterSpec = new IvParameterSpec(convertByteArrayToBytes(iv));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
        outputBytes = cipher.doFinal(inputBytes);
      }
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (NoSuchPaddingException e) {
      e.printStackTrace();
    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return outputBytes;
  }

  /**
   * Mirrors encrypt with the same mode choice, so data must be decrypted with the same key and the
   * same presence or absence of an IV used to encrypt it. Bad padding, as from a wrong key, ends
   * in the catch blocks and returns null.
   */
  private byte[] decrypt(byte[] inputBytes, ReadableArray key, ReadableArray iv) {
    if (inputBytes == null) {
      Log.v("CryptoTag", "Crypto.decrypt(null)");
      return null;
    }
    byte[] outputBytes = null;
    try {
      SecretKeySpec keySpec = new SecretKeySpec(convertByteArrayToBytes(key), "AES");

      if (iv == null) {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        outputBytes = cipher.doFinal(inputBytes);
      } else {
        IvParameterSpec ivParameterSpec = new IvParameterSpec(convertByteArrayToBytes(iv));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
        outputBytes = cipher.doFinal(inputBytes);
      }
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (NoSuchPaddingException e) {
      e.printStackTrace();
    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return outputBytes;
  }

  /**
   * Returns the key under which React Native exposes this module to JavaScript.
   */
  @Override
  public String getName() {
    return NAME;
  }
}
