/*
 * Tests the crypto module's hashing, AES and compression methods against what the JDK's own
 * MessageDigest, Cipher and java.util.zip produce. Bytes cross the bridge in two forms, as an
 * array of ints or as a blob descriptor held by the BlobModule, and the helpers convert both ways
 * so every result can be compared as raw bytes. Failures such as an unknown algorithm, a wrong key
 * or input that is not compressed are expected to give null rather than throw.
 */
package syrovan.reactnative.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.blob.BlobModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import syrovan.reactnative.Host;

@RunWith(RobolectricTestRunner.class)
public class ReactNativeCryptoModuleTest {
  /**
   * Fifteen characters but seventeen UTF-8 bytes, since ü and ß take two each, so twenty copies
   * make DATA 340 bytes.
   */
  private static final String TEXT = "Grüße, crypto! ".repeat(20);
  private static final byte[] DATA = TEXT.getBytes(StandardCharsets.UTF_8);
  /**
   * Thirty-two ASCII bytes make an AES-256 key; the IV below is 16 bytes, one AES block.
   */
  private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

  private final Host host = new Host();
  private final ReactNativeCryptoModule crypto = host.module(ReactNativeCryptoModule.NAME);
  /**
   * Taken from the host's context, so blob ids the crypto module returns resolve here, and ids
   * stored here are found by the module.
   */
  private final BlobModule blobs = host.context.getNativeModule(BlobModule.class);

  private static JavaOnlyArray array(byte[] bytes) {
    JavaOnlyArray array = new JavaOnlyArray();
    // Masking sends each byte as a value from 0 to 255, so -56 becomes 200, and the (byte) cast in
    // bytes turns 200 back into -56.
    for (byte b : bytes) array.pushInt(b & 0xff);
    return array;
  }

  private static byte[] bytes(ReadableArray array) {
    byte[] bytes = new byte[array.size()];
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) array.getInt(i);
    return bytes;
  }

  private JavaOnlyMap blob(byte[] bytes) {
    // Describes the whole stored array: offset 0 and its full length.
    return JavaOnlyMap.of("blobId", blobs.store(bytes), "offset", 0, "size", bytes.length);
  }

  private byte[] bytes(ReadableMap blob) {
    return blobs.resolve(blob.getString("blobId"), blob.getInt("offset"), blob.getInt("size"));
  }

  /** DATA encrypted by javax.crypto itself; for AES's 16-byte blocks PKCS5 padding is PKCS7's. */
  private static byte[] aes(String mode, byte[] iv) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/" + mode + "/PKCS5Padding");
    SecretKeySpec key = new SecretKeySpec(KEY, "AES");
    // CBC needs an IV and ECB takes none, so a null iv initialises the cipher without one.
    if (iv == null) cipher.init(Cipher.ENCRYPT_MODE, key); else cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
    return cipher.doFinal(DATA);
  }

  @Test
  public void hashesStringsByteArraysAndBlobsInLowerCaseHex() throws Exception {
    // Expected digests are lowercase hex, and the algorithm names are the JDK's standard ones.
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", crypto.hexdigest("SHA-256", "abc"));
    assertEquals("900150983cd24fb0d6963f7d28e17f72", crypto.hexdigestFromByteArray("MD5", array("abc".getBytes())));
    byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(DATA);
    assertArrayEquals(sha1, bytes(crypto.digest("SHA-1", TEXT)));
    assertArrayEquals(sha1, bytes(crypto.digestFromByteArray("SHA-1", array(DATA))));
    assertArrayEquals(sha1, bytes(crypto.digestFromBlobData("SHA-1", blob(DATA))));
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", crypto.hexdigestFromBlobData("SHA-1", blob("abc".getBytes())));
    // An unknown algorithm gives null rather than throwing.
    assertNull(crypto.digest("NO-SUCH-HASH", "abc"));
    assertNull(crypto.hexdigest("NO-SUCH-HASH", "abc"));
  }

  @Test
  public void aesUsesCbcWithAnIvAndEcbWithout() throws Exception {
    // With an IV the module's output equals javax.crypto CBC; the 340 bytes pad up to 352, the
    // next multiple of 16.
    byte[] cbc = bytes(crypto.encryptByteArray(array(DATA), array(KEY), array(IV)));
    assertArrayEquals(aes("CBC", IV), cbc);
    assertArrayEquals(DATA, bytes(crypto.decryptByteArray(array(cbc), array(KEY), array(IV))));
    assertEquals(TEXT, crypto.decryptByteArrayToString(array(cbc), array(KEY), array(IV)));

    // Passing null instead of an IV array selects ECB, which is checked against aes("ECB", null).
    byte[] ecb = bytes(crypto.encryptByteArray(array(DATA), array(KEY), null));
    assertArrayEquals(aes("ECB", null), ecb);
    assertEquals(TEXT, crypto.decryptByteArrayToString(array(ecb), array(KEY), null));
  }

  @Test
  public void aesOnBlobsStoresTheResultInTheBlobModule() throws Exception {
    ReadableMap encrypted = crypto.encryptBlobData(blob(DATA), array(KEY), array(IV));
    assertArrayEquals(aes("CBC", IV), bytes(encrypted));
    // Blob results carry a MIME type as well as id, offset and size.
    assertEquals("application/octet-stream", encrypted.getString("type"));
    assertArrayEquals(DATA, bytes(crypto.decryptBlobData(encrypted, array(KEY), array(IV))));
    assertEquals(TEXT, crypto.decryptBlobDataToString(encrypted, array(KEY), array(IV)));
  }

  @Test
  public void aFailedDecryptionGivesNull() throws Exception {
    byte[] wrongKey = KEY.clone();
    // Flips the lowest bit of the first key byte.
    wrongKey[0] ^= 1;
    byte[] cbc = aes("CBC", IV);
    assertNull(crypto.decryptByteArray(array(cbc), array(wrongKey), array(IV)));
    // Three bytes are not a whole 16-byte block, so ECB decryption cannot finish and null is
    // expected.
    assertNull(crypto.decryptBlobData(blob(new byte[] {1, 2, 3}), array(KEY), null));
    assertNull(crypto.decryptByteArrayToString(array(cbc), array(wrongKey), array(IV)));
  }

  @Test
  public void dataThatIsNotGzipOrZlibGivesNull() {
    assertNull(crypto.ungzipByteArrayToString(array(DATA)));
    assertNull(crypto.inflateByteArrayToString(array(DATA)));
  }

  @Test
  public void gzipMatchesJavaUtilZipOnArraysAndBlobs() throws Exception {
    byte[] gzipped = bytes(crypto.gzipByteArray(array(DATA)));
    // Reading the output back with GZIPInputStream shows it is standard gzip, not just something
    // the module's own ungzip accepts.
    assertArrayEquals(DATA, new GZIPInputStream(new ByteArrayInputStream(gzipped)).readAllBytes());
    assertArrayEquals(DATA, bytes(crypto.ungzipByteArray(array(gzipped))));
    assertEquals(TEXT, crypto.ungzipByteArrayToString(array(gzipped)));
    ReadableMap blob = crypto.gzipBlobData(blob(DATA));
    // The blob and array variants must give byte-identical gzip output for the same input.
    assertArrayEquals(gzipped, bytes(blob));
    assertArrayEquals(DATA, bytes(crypto.ungzipBlobData(blob)));
    assertEquals(TEXT, crypto.ungzipBlobDataToString(blob));
  }

  @Test
  public void zlibMatchesJavaUtilZipOnArraysAndBlobs() throws Exception {
    byte[] deflated = bytes(crypto.deflateByteArray(array(DATA)));
    // InflaterInputStream with its default Inflater expects the zlib header and checksum, so
    // deflate output must be zlib-wrapped, not raw.
    assertArrayEquals(DATA, new InflaterInputStream(new ByteArrayInputStream(deflated)).readAllBytes());
    assertArrayEquals(DATA, bytes(crypto.inflateByteArray(array(deflated))));
    assertEquals(TEXT, crypto.inflateByteArrayToString(array(deflated)));
    ReadableMap blob = crypto.deflateBlobData(blob(DATA));
    assertArrayEquals(deflated, bytes(blob));
    assertArrayEquals(DATA, bytes(crypto.inflateBlobData(blob)));
    assertEquals(TEXT, crypto.inflateBlobDataToString(blob));
  }
}
