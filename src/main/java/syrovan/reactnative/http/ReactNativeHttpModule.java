/*
 * Performs one HTTP call per JavaScript request and settles the given promise with the status, the
 * final URL, both header lists and the body stored as a blob. One OkHttpClient is built in the
 * constructor. Each call derives its own builder from it, so the DNS, proxy, TLS, timeout and
 * redirect settings apply only to that call and the base client is never changed. Errors while
 * building the request reject the promise at once. Network results arrive later on OkHttp's
 * callback thread, where the body bytes are handed to BlobModule and only a reference to them goes
 * back over the bridge.
 */
package syrovan.reactnative.http;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.blob.BlobModule;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.dnsoverhttps.DnsOverHttps;

public class ReactNativeHttpModule extends ReactNativeHttpSpec {
  public static final String NAME = "ReactNativeHttp";
  /**
   * Built once and never modified. Requests start from newBuilder() on it, and the DNS-over-HTTPS
   * resolver uses it directly to reach its server.
   */
  private OkHttpClient bootstrapClient;
  /**
   * Kept so that convertBytesToBlobData can look up BlobModule after the response arrives.
   */
  private ReactApplicationContext reactContext;
  ReactNativeHttpModule(ReactApplicationContext context) {
    super(context);
    this.reactContext = context;
    this.bootstrapClient = (new OkHttpClient.Builder()).build();
  }
  @Override
  @ReactMethod
  public void request(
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
    Promise promise
  ){
    // Starting from the shared client gives each call its own configuration, so the dns, proxy and
    // timeout changes below never leak into other requests.
    OkHttpClient.Builder clientBuilder = this.bootstrapClient.newBuilder();
    Request.Builder requestBuilder = new Request.Builder();

    // A malformed uri, a failure while building the body or while reading header values lands in
    // the catch below: the promise is rejected with the message and the method returns before any
    // client is built.
    try {
      requestBuilder.url(uri);
      // 设置method
      switch(method) {
        // Method names match case-sensitively, so "get" falls to the default branch. POST, PUT and
        // PATCH always send body, with a media type parsed from the Content-Type entry of
        // headerMap. DELETE sends a body only when one is given.
        case "GET": requestBuilder.get(); break;
        case "POST": requestBuilder.post(RequestBody.create(MediaType.parse(headerMap.getString("Content-Type")), body)); break;
        case "PUT": requestBuilder.put(RequestBody.create(MediaType.parse(headerMap.getString("Content-Type")), body));break;
        case "DELETE": if(body != null){requestBuilder.delete(RequestBody.create(MediaType.parse(headerMap.getString("Content-Type")), body));}else{ requestBuilder.delete();} ; break;
        case "PATCH": requestBuilder.patch(RequestBody.create(MediaType.parse(headerMap.getString("Content-Type")), body));break;
        case "HEAD": requestBuilder.head();break;
        // Unknown methods reject and return, so no call is ever enqueued for them.
        default: promise.reject("error", "Unsupported method " + method);return;
      }

      // 设置headers
      ReadableMapKeySetIterator iterator = headerMap.keySetIterator();
      while (iterator.hasNextKey()){
        String key = iterator.nextKey();
        ReadableType type = headerMap.getType(key);
        switch (type){
          // 只收集String类型的头
          case String:
            requestBuilder.addHeader(key, headerMap.getString(key));
        }
      }
    } catch (Exception err) {
      promise.reject("error", err.getMessage());
      return;
    }
    
    // 设置DNS
    if(customDNSIP != null){
      // Every hostname this call contacts resolves to the same fixed address, including hosts
      // reached through redirects. A fixed IP takes precedence when customDNSServerURL is also
      // given.
      clientBuilder.dns(new Dns() {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
          return Arrays.asList(Inet4Address.getByName(customDNSIP));
        }
      });
    } else if (customDNSServerURL != null) {
      try {
        // Builds a DNS-over-HTTPS resolver that sends its queries through the bootstrap client. If
        // the URL cannot be parsed, the exception is only logged and the system resolver stays in
        // effect, so the request still goes out.
        clientBuilder.dns(
          new DnsOverHttps.Builder()
              .client(this.bootstrapClient)
              .url(HttpUrl.get(customDNSServerURL))
              .build());
      } catch (Exception err) {
        Log.v("Jdoe", err.getMessage());
      }
    }

    // 设置代理
    if(proxy != null){
      // The map must carry type, host and port. Any type other than "http", for example "socks5",
      // takes the SOCKS branch.
      String proxyType = proxy.getString("type");
      String proxyHost = proxy.getString("host");
      int proxyPort = proxy.getInt("port");
      if (proxyType.equals("http")) {
        InetSocketAddress address = new InetSocketAddress(proxyHost, proxyPort);
        clientBuilder.proxy(new Proxy(Proxy.Type.HTTP, address));
        // Credentials are read only for HTTP proxies and attached only when both are non-empty, so
        // a SOCKS proxy never gets credentials here.
        String proxyUsername = proxy.getString("username");
        String proxyPassword = proxy.getString("password");
        if(proxyUsername != null && !proxyUsername.equals("") && proxyPassword != null && !proxyPassword.equals("")){
          // OkHttp calls this when the proxy answers with an authentication challenge. It retries
          // the same request with a Basic Proxy-Authorization header built from the two strings.
          clientBuilder.proxyAuthenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) throws IOException {
                String credential = Credentials.basic(proxyUsername, proxyPassword);
                return response.request().newBuilder()
                .header("Proxy-Authorization", credential)
                .build();
            }
          });
        }
      } else { InetSocketAddress address = new InetSocketAddress(proxyHost, proxyPort); clientBuilder.proxy(new Proxy(Proxy.Type.SOCKS, address)); }
    }

    // 设置ignoreSSLError
    if (ignoreSSLError == true) {
      try {
        TrustManager[] trustManagers = new TrustManager[]{
                new X509TrustManager() {
                  @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
                  @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
                  @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                }
        };

        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManagers, new SecureRandom());
        clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]);
        clientBuilder.hostnameVerifier(new HostnameVerifier() {
          @Override
          public boolean verify(String hostname, SSLSession session) { return true; }
        }
        );
      } catch (Exception e) {}
    }

    // 设置超时
    if(connectTimeout > 0){ 
      // Values below 1000 are taken as seconds, and values from 1000 up as milliseconds. So 30
      // gives a 30-second connect timeout, and 5000 gives 5 seconds. The double is truncated
      // first: 0.5 passes the check, becomes 0 seconds, and OkHttp treats 0 as no timeout. Zero or
      // negative keeps the client default.
      if((int)connectTimeout < 1000){ clientBuilder.connectTimeout((int)connectTimeout, TimeUnit.SECONDS);}
      else{ clientBuilder.connectTimeout((int)connectTimeout, TimeUnit.MILLISECONDS);}
    }
    // Same seconds-or-milliseconds rule as the connect timeout, applied to writing the request.
    if(writeTimeout > 0){ 
      if((int)writeTimeout < 1000){ clientBuilder.writeTimeout((int)writeTimeout, TimeUnit.SECONDS);}
      else{ clientBuilder.writeTimeout((int)writeTimeout, TimeUnit.MILLISECONDS);}
    }
    // Same rule for reading the response, e.g. 1500 gives 1.5 seconds.
    if(readTimeout > 0){ 
      if((int)readTimeout < 1000){ clientBuilder.readTimeout((int)readTimeout, TimeUnit.SECONDS);}
      else{ clientBuilder.readTimeout((int)readTimeout, TimeUnit.MILLISECONDS);}
    }

    // 设置重定向
    if(followRedirect == false){ clientBuilder.followRedirects(false); }

    // The call runs asynchronously. The promise is settled later from OkHttp's callback thread,
    // not from the bridge thread that called request.
    clientBuilder.build().newCall(requestBuilder.build()).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        // Connection, DNS and timeout failures reject with only the exception message. The code is
        // always "error".
        promise.reject("error", e.getMessage());
      }
      @Override
      public void onResponse(Call call, Response response) throws IOException {
        WritableMap result = Arguments.createMap();
        // Every HTTP status, including 4xx and 5xx, resolves rather than rejects, so callers must
        // check status themselves.
        result.putInt("status", response.code());
        // Taken from the request that produced the final response, so after followed redirects it
        // is the last URL, not uri.
        result.putString("responseURL", response.request().url().toString());
        WritableArray responseHeaders = Arguments.createArray();
        Headers callResponseHeaders = response.headers();
        // Headers are sent as ordered [name, value] pairs, so repeated names such as several
        // Set-Cookie lines stay separate entries instead of being merged.
        for(int i=0; i<callResponseHeaders.size(); i++){
          WritableArray header = Arguments.createArray();
          header.pushString(callResponseHeaders.name(i));
          header.pushString(callResponseHeaders.value(i));
          responseHeaders.pushArray(header);
        }
        result.putArray("responseHeaders", responseHeaders);
        WritableArray requestHeaders = Arguments.createArray();
        // These belong to the request behind the final response, which after a redirect is the
        // follow-up request rather than the one built above.
        Headers callRequestHeaders = response.request().headers();
        for(int i=0; i<callRequestHeaders.size(); i++){
          WritableArray header = Arguments.createArray();
          header.pushString(callRequestHeaders.name(i));
          header.pushString(callRequestHeaders.value(i));
          requestHeaders.pushArray(header);
        }
        result.putArray("requestHeaders", requestHeaders);
        try {
          // bytes() reads the whole body into memory. If that read fails, the promise is rejected
          // even though status and headers were already collected.
          result.putMap("responseBlobData", convertBytesToBlobData(response.body().bytes()));
        } catch (IOException e) {
          promise.reject("error", e.getMessage());
          return;
        }
        // Reached only after the body was read and stored, so a resolved result always carries
        // responseBlobData.
        promise.resolve(result);
      }
    });
  }

  /**
   * Stores the bytes in React Native's BlobModule and returns the fields JavaScript needs to
   * rebuild a Blob over them. Offset 0 and size equal to the byte count cover the whole stored
   * data; an empty body gives size 0.
   */
  private WritableMap convertBytesToBlobData(byte[] bytes){
    BlobModule blobModule = reactContext.getNativeModule(BlobModule.class);
    WritableMap blob = Arguments.createMap();
    blob.putString("blobId", blobModule.store(bytes));
    blob.putInt("offset", 0);
    blob.putInt("size", bytes.length);
    // The type is always generic octet-stream, whatever the response's Content-Type; the real type
    // is only in responseHeaders.
    blob.putString("type", "application/octet-stream");
    // The time the blob record is created, in milliseconds, not a value taken from the response.
    blob.putDouble("lastModified", System.currentTimeMillis());
    return blob;
  }
  @Override
  public String getName() {
    // The name under which JavaScript looks up this module.
    return NAME;
  }
}
