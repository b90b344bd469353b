/*
 * Tests the HTTP module end to end against okhttp's MockWebServer. Each request goes through the
 * module's request method with a StubPromise, and the status, URL, header lists and blob-held body
 * of the resolved map are checked against what the server recorded. Other tests cover rejections,
 * a fixed DNS IP, DNS over HTTPS served by a second MockWebServer, HTTP and SOCKS proxies, ignored
 * certificate errors, redirects and the read-timeout unit rule. Each test enqueues its responses
 * before calling, and the server is shut down after every test.
 */
package syrovan.reactnative.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.blob.BlobModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import syrovan.reactnative.Host;
import syrovan.reactnative.stubs.StubPromise;

@RunWith(RobolectricTestRunner.class)
public class ReactNativeHttpModuleTest {
  private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  private final Host host = new Host();
  private final ReactNativeHttpModule http = host.module(ReactNativeHttpModule.NAME);
  /**
   * MockWebServer starts on its first url or getPort call, on a free port.
   */
  private final MockWebServer server = new MockWebServer();

  @After
  public void stopServer() throws Exception {
    server.shutdown();
  }

  private ReadableMap request(String method, String uri, String body, double readTimeout, boolean followRedirect,
      String dnsIP, String dnsServerURL, ReadableMap proxy, boolean ignoreSSLError) throws Exception {
    // Every helper request sends these three headers; X-Number has a number value, so the tests
    // can show a header that is not a string gets left out.
    JavaOnlyMap headers = JavaOnlyMap.of("Content-Type", "application/json", "X-Token", "abc", "X-Number", 7);
    StubPromise promise = new StubPromise();
    // The two 5s come before the read timeout, and a rejection makes await throw with the
    // rejection's message.
    http.request(method, uri, headers, body, 5, 5, readTimeout, followRedirect, dnsIP, dnsServerURL, proxy, ignoreSSLError, promise);
    return (ReadableMap) promise.await(20);
  }

  private ReadableMap get(String uri) throws Exception {
    return request("GET", uri, null, 5, true, null, null, null, false);
  }

  private String body(ReadableMap result) {
    // The body comes back as a blob descriptor and is read from the context's BlobModule as UTF-8.
    ReadableMap blob = result.getMap("responseBlobData");
    byte[] bytes = host.context.getNativeModule(BlobModule.class)
        .resolve(blob.getString("blobId"), blob.getInt("offset"), blob.getInt("size"));
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * Header lists are arrays of [name, value] pairs; names match without regard to case, the first
   * match wins, and null means none matched.
   */
  private static String header(ReadableMap result, String list, String name) {
    ReadableArray headers = result.getArray(list);
    for (int i = 0; i < headers.size(); i++) {
      if (headers.getArray(i).getString(0).equalsIgnoreCase(name)) return headers.getArray(i).getString(1);
    }
    return null;
  }

  @Test
  public void postSendsStringHeadersAndTheBodyAndResolvesWithTheResponse() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(201).setHeader("X-Reply", "yes").setBody("created"));
    String uri = server.url("/items").toString();
    ReadableMap result = request("POST", uri, "{\"a\":1}", 5, true, null, null, null, false);

    RecordedRequest seen = server.takeRequest();
    assertEquals("POST /items HTTP/1.1", seen.getRequestLine());
    assertEquals("{\"a\":1}", seen.getBody().readUtf8());
    // The server sees a charset appended to the Content-Type the caller gave.
    assertEquals("application/json; charset=utf-8", seen.getHeader("Content-Type"));
    assertEquals("abc", seen.getHeader("X-Token"));
    // Only headers with string values reach the server.
    assertNull(seen.getHeader("X-Number"));
    assertEquals(201, result.getInt("status"));
    assertEquals(uri, result.getString("responseURL"));
    assertEquals("yes", header(result, "responseHeaders", "X-Reply"));
    // requestHeaders echoes what was sent, so the test can read its own X-Token back.
    assertEquals("abc", header(result, "requestHeaders", "X-Token"));
    assertEquals("created", body(result));
  }

  @Test
  public void eachSupportedMethodIsSentWithItsBody() throws Exception {
    // DELETE is tried both with and without a body, and null stands for no body.
    String[][] calls = {{"GET", null}, {"PUT", "p"}, {"DELETE", null}, {"DELETE", "d"}, {"PATCH", "q"}, {"HEAD", null}};
    for (String[] call : calls) {
      server.enqueue(new MockResponse().setBody("reply"));
      ReadableMap result = request(call[0], server.url("/").toString(), call[1], 5, true, null, null, null, false);
      RecordedRequest seen = server.takeRequest();
      assertEquals(call[0], seen.getMethod());
      // A null body arrives at the server as an empty one.
      assertEquals(call[1] == null ? "" : call[1], seen.getBody().readUtf8());
      // HEAD responses carry no body, so the blob is empty.
      assertEquals(call[0].equals("HEAD") ? "" : "reply", body(result));
    }
  }

  @Test
  public void anUnsupportedMethodOrARefusedConnectionRejects() throws Exception {
    Exception unsupported = assertThrows(Exception.class,
        () -> request("TRACE", server.url("/").toString(), null, 5, true, null, null, null, false));
    // The rejection message is an error: prefix followed by the reason.
    assertEquals("error: Unsupported method TRACE", unsupported.getMessage());
    int closedPort;
    // Port 0 lets the system pick a free port; once the try block closes the socket nothing
    // listens there, so connecting is refused.
    try (ServerSocket socket = new ServerSocket(0, 1, LOOPBACK)) {
      closedPort = socket.getLocalPort();
    }
    Exception refused = assertThrows(Exception.class, () -> get("http://localhost:" + closedPort + "/"));
    assertTrue(refused.getMessage(), refused.getMessage().startsWith("error: Failed to connect"));
  }

  @Test
  public void aRequestThatCannotBeBuiltOrWhoseBodyIsCutShortRejects() throws Exception {
    String uri = server.url("/").toString();
    // Each of these fails before sending: a POST whose headers map is empty, a URL with no scheme,
    // and a header value holding a non-ASCII character.
    Object[][] unbuildable = {{"POST", uri, new JavaOnlyMap()}, {"GET", "example.com/page", new JavaOnlyMap()},
        {"GET", uri, JavaOnlyMap.of("X-Name", "Jürgen")}};
    for (Object[] call : unbuildable) {
      StubPromise promise = new StubPromise();
      http.request((String) call[0], (String) call[1], (ReadableMap) call[2], "x", 5, 5, 5, true, null, null, null, false, promise);
      Exception rejected = assertThrows(Exception.class, () -> promise.await(5));
      // String.valueOf keeps a null message from throwing inside the assertion and turns it into a
      // plain failure.
      assertTrue(String.valueOf(rejected.getMessage()), String.valueOf(rejected.getMessage()).startsWith("error: "));
    }
    // The server drops the connection partway through the body, so reading it fails after the
    // headers have arrived.
    server.enqueue(new MockResponse().setBody("cut short").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
    Exception cut = assertThrows(Exception.class, () -> get(uri));
    assertTrue(String.valueOf(cut.getMessage()), String.valueOf(cut.getMessage()).startsWith("error: "));
  }

  @Test
  public void customDnsIpResolvesEveryHostToIt() throws Exception {
    server.enqueue(new MockResponse().setBody("found"));
    // A .invalid name cannot resolve through ordinary DNS, so the request succeeds only if dnsIP
    // is used for every host.
    String uri = "http://made-up.invalid:" + server.getPort() + "/";
    assertEquals("found", body(request("GET", uri, null, 5, true, LOOPBACK.getHostAddress(), null, null, false)));
    // The Host header keeps the original name and port; only the address lookup changed.
    assertEquals("made-up.invalid:" + server.getPort(), server.takeRequest().getHeader("Host"));
  }

  @Test
  public void customDnsServerUrlResolvesThroughDnsOverHttps() throws Exception {
    MockWebServer dns = new MockWebServer();
    dns.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        // A DNS message answering an A question with the loopback address, and AAAA with nothing.
        byte[] query = Base64.getUrlDecoder().decode(request.getRequestUrl().queryParameter("dns"));
        // The query arrives base64url-encoded in the dns parameter of a GET, and a byte near its
        // end is checked to tell the A question from AAAA.
        boolean typeA = query[query.length - 3] == 1;
        // The reply reuses the query's first two bytes and copies its question from byte 12 on,
        // with an answer count of one only for A.
        Buffer answer = new Buffer().write(query, 0, 2).writeShort(0x8180).writeShort(1).writeShort(typeA ? 1 : 0)
            .writeInt(0).write(query, 12, query.length - 12);
        // The A answer carries the loopback address, so made-up.example reaches the local server.
        if (typeA) answer.writeInt(0xc00c0001).writeShort(1).writeInt(60).writeShort(4).write(LOOPBACK.getAddress());
        return new MockResponse().setHeader("Content-Type", "application/dns-message").setBody(answer);
      }
    });
    try (dns) {
      server.enqueue(new MockResponse().setBody("found"));
      String uri = "http://made-up.example:" + server.getPort() + "/";
      assertEquals("found", body(request("GET", uri, null, 5, true, null, dns.url("/dns-query").toString(), null, false)));
      // A zero wait returns null if nothing was recorded, so a non-null result proves the lookup
      // went to the DNS-over-HTTPS server.
      assertNotNull(dns.takeRequest(0, TimeUnit.SECONDS));
    }
  }

  @Test
  public void anHttpProxyGetsBasicCredentialsAfterItsChallenge() throws Exception {
    // The same MockWebServer plays the proxy: it first answers 407 with a Basic challenge, then
    // serves the retried request.
    server.enqueue(new MockResponse().setResponseCode(407).setHeader("Proxy-Authenticate", "Basic realm=\"proxy\""));
    server.enqueue(new MockResponse().setBody("proxied"));
    JavaOnlyMap proxy = JavaOnlyMap.of("type", "http", "host", "localhost", "port", server.getPort(),
        "username", "user", "password", "secret");
    ReadableMap result = request("GET", "http://origin.invalid/page", null, 5, true, null, null, proxy, false);

    // The absolute URL in the request line shows the request went to the proxy, not to
    // origin.invalid.
    assertEquals("GET http://origin.invalid/page HTTP/1.1", server.takeRequest().getRequestLine());
    String credentials = Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
    // The retry carries user:secret, base64-encoded, after Basic.
    assertEquals("Basic " + credentials, server.takeRequest().getHeader("Proxy-Authorization"));
    assertEquals("proxied", body(result));
  }

  @Test
  public void anotherProxyTypeIsASocksProxy() throws Exception {
    try (ServerSocket socks = new ServerSocket(0, 1, LOOPBACK)) {
      // A fake SOCKS server that reads only the client's first byte and never replies, giving -1
      // if anything fails.
      CompletableFuture<Integer> greeting = CompletableFuture.supplyAsync(() -> {
        try (Socket client = socks.accept()) {
          return client.getInputStream().read();
        } catch (Exception e) {
          return -1;
        }
      });
      JavaOnlyMap proxy = JavaOnlyMap.of("type", "socks", "host", "localhost", "port", socks.getLocalPort());
      // With no reply the request cannot go on and rejects; only the greeting matters here.
      assertThrows(Exception.class, () -> request("GET", "http://origin.invalid/", null, 5, true, null, null, proxy, false));
      // A first byte of 5 shows the client spoke SOCKS version 5.
      assertEquals("SOCKS version", 5, (int) greeting.get(5, TimeUnit.SECONDS));
    }
  }

  @Test
  public void anUntrustedCertificateIsRejectedUnlessSslErrorsAreIgnored() throws Exception {
    // Self-signed for localhost, so the default trust check rejects it.
    HeldCertificate selfSigned = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(selfSigned).build().sslSocketFactory(), false);
    server.enqueue(new MockResponse().setBody("secure"));
    String uri = "https://localhost:" + server.getPort() + "/";
    // The failed handshake leaves the queued response unused, so the second call, which ignores
    // SSL errors, receives it.
    assertThrows(Exception.class, () -> get(uri));
    assertEquals("secure", body(request("GET", uri, null, 5, true, null, null, null, true)));
  }

  @Test
  public void redirectsAreFollowedOnlyWhenAsked() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/next"));
    server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/next"));
    server.enqueue(new MockResponse().setBody("arrived"));
    // With followRedirect false, the first 302 comes back as it is, Location included.
    ReadableMap kept = request("GET", server.url("/first").toString(), null, 5, false, null, null, null, false);
    assertEquals(302, kept.getInt("status"));
    assertEquals("/next", header(kept, "responseHeaders", "Location"));
    // This call takes the second 302 and follows it to /next, where the third response waits, and
    // responseURL becomes that final URL.
    ReadableMap followed = get(server.url("/first").toString());
    assertEquals(server.url("/next").toString(), followed.getString("responseURL"));
    assertEquals("arrived", body(followed));
  }

  @Test
  public void aTimeoutUnder1000IsInSecondsAndOtherwiseInMilliseconds() throws Exception {
    server.enqueue(new MockResponse().setBody("slow").setHeadersDelay(1, TimeUnit.SECONDS));
    server.enqueue(new MockResponse().setBody("too slow").setHeadersDelay(2, TimeUnit.SECONDS));
    String uri = server.url("/").toString();
    // 3 is below 1000, so it means 3 seconds, more than the 1-second header delay.
    assertEquals("slow", body(request("GET", uri, null, 3, true, null, null, null, false)));
    // 1000 is read as milliseconds, one second, which is shorter than the 2-second delay, so the
    // read times out; the wording of the message depends on which layer notices first.
    Exception timeout = assertThrows(Exception.class, () -> request("GET", uri, null, 1000, true, null, null, null, false));
    assertTrue(timeout.getMessage(), timeout.getMessage().matches("error: (timeout|Read timed out)"));
  }
}
