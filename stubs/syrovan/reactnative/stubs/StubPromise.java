/*
 * Stand-in for the JavaScript end of a React Native promise. PromiseImpl hands a rejection to
 * JavaScript in a WritableNativeMap, which loads libreactnativejni, Android-only native code:
 * this keeps PromiseImpl's resolve and records a rejection's code and message instead.
 */
package syrovan.reactnative.stubs;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableMap;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class StubPromise extends PromiseImpl {

  private final CompletableFuture<Object> settled;

  public StubPromise() {
    this(new CompletableFuture<>());
  }

  private StubPromise(CompletableFuture<Object> settled) {
    super(args -> settled.complete(args[0]), null);
    this.settled = settled;
  }

  @Override
  public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
    // Unlike PromiseImpl, this drops userInfo and sends nothing to JavaScript; the throwable
    // appears only when message is null.
    settled.completeExceptionally(new Exception(code + ": " + (message != null ? message : throwable)));
  }

  /** Waits for the promise to settle: gives the resolved value, or throws the rejection ("code: message"). */
  public Object await(long seconds) throws Exception {
    try {
      return settled.get(seconds, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      throw (Exception) e.getCause();
    }
  }
}
