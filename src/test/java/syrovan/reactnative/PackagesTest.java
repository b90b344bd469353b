/*
 * Checks that the Host registry holds exactly the four modules, and that looking each one up by
 * its name returns a module reporting that same name.
 */
package syrovan.reactnative;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PackagesTest {
  @Test
  public void theAppLoadsEachModuleByItsName() {
    Host host = new Host();
    Set<String> names = new TreeSet<>();
    for (NativeModule module : host.registry.getAllModules()) names.add(module.getName());
    // Set equality ignores order, so the TreeSet only sorts the names for failure messages.
    assertEquals(Set.of("ReactNativeClipboard", "ReactNativeCrypto", "ReactNativeHttp", "ReactNativeUi"), names);
    for (String name : names) assertEquals(name, host.module(name).getName());
  }
}
