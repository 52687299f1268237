/*
 * Shows how to call the merchant modules from a plain Robolectric test the way the JS side would.
 * It prints each module's name, stores a token and reads it back, then asks for the app version,
 * printing whatever each promise receives.
 */
package cc.jalrarix.app.merchant;

import cc.jalrarix.app.merchant.module.MerchantPackage;
import cc.jalrarix.app.merchant.module.helper.HelperModule;
import cc.jalrarix.app.merchant.module.storage.StorageModule;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

// 示例: 在Robolectric里代替React Native, 像JS端那样调用StorageManage和HelperManage
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Builds a PromiseImpl whose resolve and reject callbacks print the call's label with the
     * arguments it received, so neither outcome passes silently.
     */
    private static PromiseImpl printing(final String call) {
        return new PromiseImpl(
                args -> System.out.println(call + " resolved: " + Arrays.toString(args)),
                args -> System.out.println(call + " rejected: " + Arrays.toString(args)));
    }

    @Test
    public void start() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        List<NativeModule> modules = new MerchantPackage().createNativeModules(context);
        for (NativeModule module : modules) {
            System.out.println("NativeModules." + module.getName());
        }
        // Index 0 is the storage module; the set on the next line is stored before the get reads
        // it, so the get should print "merchant-token" instead of the "" default.
        StorageModule storage = (StorageModule) modules.get(0);
        storage.set("token", "merchant-token");
        storage.get("token", "", printing("StorageManage.get('token')"));
        ((HelperModule) modules.get(1)).getVersion(printing("HelperManage.getVersion()"));
    }
}
