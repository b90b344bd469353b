/*
 * Stand-in for React Native's JS bridge (CatalystInstance), whose real implementation runs
 * JavaScript through libreactnativejni, Android-only native code. It answers only what the
 * modules reach through their ReactContext: getNativeModule(BlobModule.class) gives the real
 * BlobModule, getJSModule(RCTDeviceEventEmitter.class) records each event sent to JavaScript
 * in events, and the message queue threads are React Native's own. Every other member throws.
 */
package syrovan.reactnative.stubs;

import android.content.res.AssetManager;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSIModule;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeArrayInterface;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.RuntimeExecutor;
import com.facebook.react.bridge.RuntimeScheduler;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.modules.blob.BlobModule;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubBridge implements CatalystInstance {

  /** Each event emitted to JavaScript, as {name, data}. */
  public final List<Object[]> events = new CopyOnWriteArrayList<>();
  private final BlobModule blobModule;
  /**
   * Unlike the real CatalystInstance, which passes queue-thread exceptions to the host's
   * native-module exception handler, this stub rethrows them, wrapped in a RuntimeException, on
   * the thread that raised them.
   */
  private final ReactQueueConfiguration queueConfiguration = ReactQueueConfigurationImpl.create(
      ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); });
  /**
   * The event is added to events at once on the calling thread, whereas the real emitter queues a
   * call to JavaScript on the JS thread.
   */
  private final RCTDeviceEventEmitter emitter = (name, data) -> events.add(new Object[] {name, data});

  private StubBridge(ReactApplicationContext context) {
    this.blobModule = new BlobModule(context);
  }

  /** Attaches a new stand-in bridge to the context, as the host does with its CatalystInstance. */
  public static StubBridge attach(ReactApplicationContext context) {
    StubBridge bridge = new StubBridge(context);
    context.initializeWithInstance(bridge);
    return bridge;
  }

  @Override public ReactQueueConfiguration getReactQueueConfiguration() { return queueConfiguration; }

  @SuppressWarnings("unchecked")
  @Override public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
    if (nativeModuleInterface == BlobModule.class) return (T) blobModule;
    throw unsupported();
  }

  @SuppressWarnings("unchecked")
  @Override public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    if (jsInterface == RCTDeviceEventEmitter.class) return (T) emitter;
    throw unsupported();
  }

  private static UnsupportedOperationException unsupported() {
    return new UnsupportedOperationException("not part of the stand-in bridge");
  }

  @Override public void runJSBundle() { throw unsupported(); }
  @Override public boolean hasRunJSBundle() { throw unsupported(); }
  @Override public String getSourceURL() { throw unsupported(); }
  @Override public void invokeCallback(int callbackID, NativeArrayInterface arguments) { throw unsupported(); }
  @Override public void callFunction(String module, String method, NativeArray arguments) { throw unsupported(); }
  @Override public void destroy() { throw unsupported(); }
  @Override public boolean isDestroyed() { throw unsupported(); }
  @Override public void initialize() { throw unsupported(); }
  @Override public <T extends NativeModule> boolean hasNativeModule(Class<T> nativeModuleInterface) { throw unsupported(); }
  @Override public NativeModule getNativeModule(String moduleName) { throw unsupported(); }
  @Override public JSIModule getJSIModule(JSIModuleType moduleType) { throw unsupported(); }
  @Override public Collection<NativeModule> getNativeModules() { throw unsupported(); }
  @Override public void extendNativeModules(NativeModuleRegistry modules) { throw unsupported(); }
  @Override public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) { throw unsupported(); }
  @Override public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) { throw unsupported(); }
  @Override public void registerSegment(int segmentId, String path) { throw unsupported(); }
  @Override public void setGlobalVariable(String propName, String jsonValue) { throw unsupported(); }
  @Override public JavaScriptContextHolder getJavaScriptContextHolder() { throw unsupported(); }
  @Override public RuntimeExecutor getRuntimeExecutor() { throw unsupported(); }
  @Override public RuntimeScheduler getRuntimeScheduler() { throw unsupported(); }
  @Override public void addJSIModules(List<JSIModuleSpec> jsiModules) { throw unsupported(); }
  @Override public CallInvokerHolder getJSCallInvokerHolder() { throw unsupported(); }
  @Override public CallInvokerHolder getNativeCallInvokerHolder() { throw unsupported(); }
  @Override public void setTurboModuleManager(JSIModule turboModuleManager) { throw unsupported(); }
  @Override public void handleMemoryPressure(int level) { throw unsupported(); }
  @Override public void loadScriptFromAssets(AssetManager assetManager, String assetURL, boolean loadSynchronously) { throw unsupported(); }
  @Override public void loadScriptFromFile(String fileName, String sourceURL, boolean loadSynchronously) { throw unsupported(); }
  @Override public void loadSplitBundleFromFile(String fileName, String sourceURL) { throw unsupported(); }
  @Override public void setSourceURLs(String deviceURL, String fileName) { throw unsupported(); }
}
