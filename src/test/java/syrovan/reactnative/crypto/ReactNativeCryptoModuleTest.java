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
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import syrovan.reactnative.Host;

@RunWith(RobolectricTestRunner.class)
public class ReactNativeCryptoModuleTest {
  private static final String TEXT = "Grüße, crypto! ".repeat(20);
  private static final byte[] DATA = TEXT.getBytes(StandardCharsets.UTF_8);
  private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

  private final Host host = new Host();
  private final ReactNativeCryptoModule crypto = host.module(ReactNativeCryptoModule.NAME);
  private final BlobModule blobs = host.context.getNativeModule(BlobModule.class);

  private static JavaOnlyArray array(byte[] bytes) {
    JavaOnlyArray array = new JavaOnlyArray();
    for (byte b : bytes) array.pushInt(b & 0xff);
    return array;
  }

  private static byte[] bytes(ReadableArray array) {
    byte[] bytes = new byte[array.size()];
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) array.getInt(i);
    return bytes;
  }

  private JavaOnlyMap blob(byte[] bytes) {
    return JavaOnlyMap.of("blobId", blobs.store(bytes), "offset", 0, "size", bytes.length);
  }

  private byte[] bytes(ReadableMap blob) {
    return blobs.resolve(blob.getString("blobId"), blob.getInt("offset"), blob.getInt("size"));
  }

  private static byte[] aes(int mode, String transformation, byte[] input, byte[] iv) throws Exception {
    Cipher cipher = Cipher.getInstance(transformation);
    SecretKeySpec key = new SecretKeySpec(KEY, "AES");
    if (iv == null) cipher.init(mode, key); else cipher.init(mode, key, new IvParameterSpec(iv));
    return cipher.doFinal(input);
  }

  private static byte[] readAll(InputStream in) throws Exception {
    try (in) { return in.readAllBytes(); }
  }

  private static byte[] writeAll(ByteArrayOutputStream out, OutputStream stream) throws Exception {
    try (stream) { stream.write(DATA); }
    return out.toByteArray();
  }

  @Test
  public void hashesStringsByteArraysAndBlobsInLowerCaseHex() throws Exception {
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", crypto.hexdigest("SHA-256", "abc"));
    assertEquals("900150983cd24fb0d6963f7d28e17f72", crypto.hexdigestFromByteArray("MD5", array("abc".getBytes())));
    byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(DATA);
    assertArrayEquals(sha1, bytes(crypto.digest("SHA-1", TEXT)));
    assertArrayEquals(sha1, bytes(crypto.digestFromByteArray("SHA-1", array(DATA))));
    assertArrayEquals(sha1, bytes(crypto.digestFromBlobData("SHA-1", blob(DATA))));
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", crypto.hexdigestFromBlobData("SHA-1", blob("abc".getBytes())));
    assertNull(crypto.digest("NO-SUCH-HASH", "abc"));
  }

  @Test
  public void aesUsesCbcWithAnIvAndEcbWithout() throws Exception {
    byte[] cbc = bytes(crypto.encryptByteArray(array(DATA), array(KEY), array(IV)));
    assertArrayEquals(aes(Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", DATA, IV), cbc);
    assertArrayEquals(DATA, bytes(crypto.decryptByteArray(array(cbc), array(KEY), array(IV))));
    assertEquals(TEXT, crypto.decryptByteArrayToString(array(cbc), array(KEY), array(IV)));

    byte[] ecb = bytes(crypto.encryptByteArray(array(DATA), array(KEY), null));
    assertArrayEquals(aes(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", DATA, null), ecb);
    assertEquals(TEXT, crypto.decryptByteArrayToString(array(ecb), array(KEY), null));
  }

  @Test
  public void aesOnBlobsStoresTheResultInTheBlobModule() throws Exception {
    ReadableMap encrypted = crypto.encryptBlobData(blob(DATA), array(KEY), array(IV));
    assertArrayEquals(aes(Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", DATA, IV), bytes(encrypted));
    assertEquals("application/octet-stream", encrypted.getString("type"));
    assertArrayEquals(DATA, bytes(crypto.decryptBlobData(encrypted, array(KEY), array(IV))));
    assertEquals(TEXT, crypto.decryptBlobDataToString(encrypted, array(KEY), array(IV)));
  }

  @Test
  public void aFailedDecryptionGivesNull() throws Exception {
    byte[] wrongKey = KEY.clone();
    wrongKey[0] ^= 1;
    byte[] cbc = aes(Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", DATA, IV);
    assertNull(crypto.decryptByteArray(array(cbc), array(wrongKey), array(IV)));
    assertNull(crypto.decryptBlobData(blob(new byte[] {1, 2, 3}), array(KEY), null));
  }

  @Test
  public void gzipRoundTripsThroughJavaUtilZip() throws Exception {
    byte[] gzipped = bytes(crypto.gzipByteArray(array(DATA)));
    assertArrayEquals(DATA, readAll(new GZIPInputStream(new ByteArrayInputStream(gzipped))));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] theirs = writeAll(out, new GZIPOutputStream(out));
    assertArrayEquals(DATA, bytes(crypto.ungzipByteArray(array(theirs))));
    assertEquals(TEXT, crypto.ungzipByteArrayToString(array(theirs)));

    byte[] blobGzipped = bytes(crypto.gzipBlobData(blob(DATA)));
    assertArrayEquals(DATA, readAll(new GZIPInputStream(new ByteArrayInputStream(blobGzipped))));
    assertArrayEquals(DATA, bytes(crypto.ungzipBlobData(blob(theirs))));
    assertEquals(TEXT, crypto.ungzipBlobDataToString(blob(theirs)));
  }

  @Test
  public void zlibRoundTripsThroughJavaUtilZip() throws Exception {
    byte[] deflated = bytes(crypto.deflateByteArray(array(DATA)));
    assertArrayEquals(DATA, readAll(new InflaterInputStream(new ByteArrayInputStream(deflated))));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] theirs = writeAll(out, new DeflaterOutputStream(out));
    assertArrayEquals(DATA, bytes(crypto.inflateByteArray(array(theirs))));
    assertEquals(TEXT, crypto.inflateByteArrayToString(array(theirs)));

    byte[] blobDeflated = bytes(crypto.deflateBlobData(blob(DATA)));
    assertArrayEquals(DATA, readAll(new InflaterInputStream(new ByteArrayInputStream(blobDeflated))));
    assertArrayEquals(DATA, bytes(crypto.inflateBlobData(blob(theirs))));
    assertEquals(TEXT, crypto.inflateBlobDataToString(blob(theirs)));
  }
}
