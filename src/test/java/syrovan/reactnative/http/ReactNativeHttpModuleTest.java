package syrovan.reactnative.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.blob.BlobModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import syrovan.reactnative.Host;
import syrovan.reactnative.stubs.StubPromise;

@RunWith(RobolectricTestRunner.class)
public class ReactNativeHttpModuleTest {
  private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

  private final Host host = new Host();
  private final ReactNativeHttpModule http = host.module(ReactNativeHttpModule.NAME);
  private final MockWebServer server = new MockWebServer();

  @After
  public void stopServer() throws Exception {
    server.shutdown();
  }

  private ReadableMap request(String method, String uri, JavaOnlyMap headers, String body, double readTimeout,
      boolean followRedirect, String dnsIP, String dnsServerURL, ReadableMap proxy, boolean ignoreSSLError) throws Exception {
    StubPromise promise = new StubPromise();
    http.request(method, uri, headers, body, 5, 5, readTimeout, followRedirect, dnsIP, dnsServerURL, proxy, ignoreSSLError, promise);
    return (ReadableMap) promise.await(20);
  }

  private ReadableMap get(String uri) throws Exception {
    return request("GET", uri, new JavaOnlyMap(), null, 5, true, null, null, null, false);
  }

  private String body(ReadableMap result) {
    ReadableMap blob = result.getMap("responseBlobData");
    byte[] bytes = host.context.getNativeModule(BlobModule.class)
        .resolve(blob.getString("blobId"), blob.getInt("offset"), blob.getInt("size"));
    return new String(bytes, StandardCharsets.UTF_8);
  }

  private static String header(ReadableMap result, String list, String name) {
    ReadableArray headers = result.getArray(list);
    for (int i = 0; i < headers.size(); i++) {
      if (headers.getArray(i).getString(0).equalsIgnoreCase(name)) return headers.getArray(i).getString(1);
    }
    return null;
  }

  @Test
  public void postSendsHeadersAndBodyAndResolvesWithTheResponse() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(201).setHeader("X-Reply", "yes").setBody("created"));
    JavaOnlyMap headers = JavaOnlyMap.of("Content-Type", "application/json", "X-Token", "abc", "X-Number", 7);
    String uri = server.url("/items").toString();
    ReadableMap result = request("POST", uri, headers, "{\"a\":1}", 5, true, null, null, null, false);

    RecordedRequest seen = server.takeRequest();
    assertEquals("POST", seen.getMethod());
    assertEquals("{\"a\":1}", seen.getBody().readUtf8());
    assertTrue(seen.getHeader("Content-Type").startsWith("application/json"));
    assertEquals("abc", seen.getHeader("X-Token"));
    assertEquals(null, seen.getHeader("X-Number"));
    assertEquals(201, result.getInt("status"));
    assertEquals(uri, result.getString("responseURL"));
    assertEquals("yes", header(result, "responseHeaders", "X-Reply"));
    assertEquals("abc", header(result, "requestHeaders", "X-Token"));
    assertEquals("created", body(result));
  }

  @Test
  public void eachSupportedMethodReachesTheServer() throws Exception {
    String[][] calls = {{"GET", null}, {"PUT", "p"}, {"DELETE", null}, {"DELETE", "d"}, {"PATCH", "q"}, {"HEAD", null}};
    for (String[] call : calls) {
      server.enqueue(new MockResponse().setBody("reply"));
      ReadableMap result = request(call[0], server.url("/").toString(), JavaOnlyMap.of("Content-Type", "text/plain"),
          call[1], 5, true, null, null, null, false);
      RecordedRequest seen = server.takeRequest();
      assertEquals(call[0], seen.getMethod());
      assertEquals(call[1] == null ? "" : call[1], seen.getBody().readUtf8());
      assertEquals(call[0].equals("HEAD") ? "" : "reply", body(result));
    }
  }

  @Test
  public void anUnsupportedMethodOrARefusedConnectionRejects() throws Exception {
    try {
      request("TRACE", server.url("/").toString(), new JavaOnlyMap(), null, 5, true, null, null, null, false);
      fail();
    } catch (Exception e) {
      assertEquals("error: Unsupported method TRACE", e.getMessage());
    }
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    try {
      get("http://" + LOOPBACK + ":" + closedPort + "/");
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("error: Failed to connect"));
    }
  }

  @Test
  public void customDnsIpResolvesEveryHostToIt() throws Exception {
    server.enqueue(new MockResponse().setBody("found"));
    String uri = "http://made-up.invalid:" + server.getPort() + "/";
    ReadableMap result = request("GET", uri, new JavaOnlyMap(), null, 5, true, LOOPBACK, null, null, false);
    assertEquals("made-up.invalid:" + server.getPort(), server.takeRequest().getHeader("Host"));
    assertEquals("found", body(result));
  }

  /** A DNS-over-HTTPS server answering every A query with the loopback address, and AAAA with none. */
  private static MockWebServer dnsOverHttpsServer() {
    MockWebServer dns = new MockWebServer();
    dns.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        byte[] query = Base64.getUrlDecoder().decode(request.getRequestUrl().queryParameter("dns"));
        boolean typeA = query[query.length - 3] == 1;
        Buffer answer = new Buffer().write(query, 0, 2).writeShort(0x8180).writeShort(1).writeShort(typeA ? 1 : 0)
            .writeInt(0).write(query, 12, query.length - 12);
        if (typeA) answer.writeShort(0xc00c).writeShort(1).writeShort(1).writeInt(60).writeShort(4)
            .write(InetAddress.getLoopbackAddress().getAddress());
        return new MockResponse().setHeader("Content-Type", "application/dns-message").setBody(answer);
      }
    });
    return dns;
  }

  @Test
  public void customDnsServerUrlResolvesThroughDnsOverHttps() throws Exception {
    try (MockWebServer dns = dnsOverHttpsServer()) {
      server.enqueue(new MockResponse().setBody("found"));
      String uri = "http://made-up.example:" + server.getPort() + "/";
      ReadableMap result = request("GET", uri, new JavaOnlyMap(), null, 5, true, null, dns.url("/dns-query").toString(), null, false);
      assertEquals("found", body(result));
      assertTrue(dns.takeRequest().getRequestUrl().queryParameter("dns") != null);
    }
  }

  @Test
  public void anHttpProxyGetsBasicCredentialsAfterItsChallenge() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(407).setHeader("Proxy-Authenticate", "Basic realm=\"proxy\""));
    server.enqueue(new MockResponse().setBody("proxied"));
    JavaOnlyMap proxy = JavaOnlyMap.of("type", "http", "host", LOOPBACK, "port", server.getPort(),
        "username", "user", "password", "secret");
    ReadableMap result = request("GET", "http://origin.invalid/page", new JavaOnlyMap(), null, 5, true, null, null, proxy, false);

    assertEquals("GET http://origin.invalid/page HTTP/1.1", server.takeRequest().getRequestLine());
    String credentials = Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
    assertEquals("Basic " + credentials, server.takeRequest().getHeader("Proxy-Authorization"));
    assertEquals("proxied", body(result));
  }

  @Test
  public void anotherProxyTypeGoesThroughSocks() throws Exception {
    server.enqueue(new MockResponse().setBody("through socks"));
    String[] target = new String[1];
    try (ServerSocket socks = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Thread proxyThread = new Thread(() -> {
        try (Socket client = socks.accept(); DataInputStream in = new DataInputStream(client.getInputStream())) {
          OutputStream out = client.getOutputStream();
          in.readByte();
          in.readNBytes(in.readByte());
          out.write(new byte[] {5, 0});
          in.readNBytes(3);
          byte type = in.readByte();
          String targetHost = type == 3 ? new String(in.readNBytes(in.readByte()), StandardCharsets.US_ASCII)
              : InetAddress.getByAddress(in.readNBytes(type == 1 ? 4 : 16)).getHostAddress();
          int targetPort = in.readUnsignedShort();
          target[0] = targetHost + ":" + targetPort;
          try (Socket origin = new Socket(targetHost, targetPort)) {
            out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            InputStream fromOrigin = origin.getInputStream();
            new Thread(() -> { try { fromOrigin.transferTo(out); } catch (Exception ignored) { } }).start();
            in.transferTo(origin.getOutputStream());
          }
        } catch (Exception ignored) {
        }
      });
      proxyThread.start();
      JavaOnlyMap proxy = JavaOnlyMap.of("type", "socks", "host", LOOPBACK, "port", socks.getLocalPort());
      ReadableMap result = request("GET", "http://localhost:" + server.getPort() + "/", new JavaOnlyMap(), null, 5, true, null, null, proxy, false);
      assertEquals("through socks", body(result));
      assertEquals("localhost:" + server.getPort(), target[0]);
    }
  }

  @Test
  public void anUntrustedCertificateIsRejectedUnlessSslErrorsAreIgnored() throws Exception {
    HeldCertificate selfSigned = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(selfSigned).build().sslSocketFactory(), false);
    server.enqueue(new MockResponse().setBody("secure"));
    String uri = "https://localhost:" + server.getPort() + "/";
    try {
      get(uri);
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("error: "));
    }
    ReadableMap result = request("GET", uri, new JavaOnlyMap(), null, 5, true, null, null, null, true);
    assertEquals("secure", body(result));
  }

  @Test
  public void redirectsAreFollowedOnlyWhenAsked() throws Exception {
    for (int i = 0; i < 2; i++) {
      server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/next"));
    }
    server.enqueue(new MockResponse().setBody("arrived"));
    ReadableMap kept = request("GET", server.url("/first").toString(), new JavaOnlyMap(), null, 5, false, null, null, null, false);
    assertEquals(302, kept.getInt("status"));
    assertEquals("/next", header(kept, "responseHeaders", "Location"));
    ReadableMap followed = get(server.url("/first").toString());
    assertEquals(200, followed.getInt("status"));
    assertEquals(server.url("/next").toString(), followed.getString("responseURL"));
    assertEquals("arrived", body(followed));
  }

  @Test
  public void aTimeoutUnder1000IsInSecondsAndOtherwiseInMilliseconds() throws Exception {
    server.enqueue(new MockResponse().setBody("slow").setHeadersDelay(1, TimeUnit.SECONDS));
    server.enqueue(new MockResponse().setBody("too slow").setHeadersDelay(2, TimeUnit.SECONDS));
    String uri = server.url("/").toString();
    assertEquals("slow", body(request("GET", uri, new JavaOnlyMap(), null, 3, true, null, null, null, false)));
    try {
      request("GET", uri, new JavaOnlyMap(), null, 1000, true, null, null, null, false);
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().matches("error: (timeout|Read timed out)"));
    }
  }
}
