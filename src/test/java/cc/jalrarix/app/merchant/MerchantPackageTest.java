/*
 * Checks the names that JS would use, in list order, for the modules the package creates, and that
 * the package adds no view managers.
 */
package cc.jalrarix.app.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cc.jalrarix.app.merchant.module.MerchantPackage;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MerchantPackageTest {

    @Test
    public void createsTheThreeModules() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        List<String> names = new ArrayList<>();
        for (NativeModule module : new MerchantPackage().createNativeModules(context)) {
            names.add(module.getName());
        }
        // The order is asserted too, because other tests pick modules by index: 0 storage, 1
        // helper, 2 push.
        assertEquals(Arrays.asList("StorageManage", "HelperManage", "PushManage"), names);
        assertTrue(new MerchantPackage().createViewManagers(context).isEmpty());
    }
}
