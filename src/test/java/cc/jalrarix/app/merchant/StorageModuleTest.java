/*
 * Checks that StorageModule keeps, returns and removes string settings by key. The default is
 * returned for an absent key, and each value is visible to a module built afterwards on a new
 * context.
 */
package cc.jalrarix.app.merchant;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import cc.jalrarix.app.merchant.module.MerchantPackage;
import cc.jalrarix.app.merchant.module.storage.StorageModule;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageModuleTest {

    private static StorageModule storage() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        return (StorageModule) new MerchantPackage().createNativeModules(context).get(0);
    }

    /**
     * A missing key must resolve the passed default "default" instead of null.
     */
    private static void assertGet(StorageModule storage, String key, String expected) {
        Promise promise = mock(Promise.class);
        storage.get(key, "default", promise);
        verify(promise).resolve(expected);
    }

    @Test
    public void keepsAndRemovesASetting() {
        StorageModule storage = storage();
        assertGet(storage, "token", "default");
        storage.set("token", "abc");
        storage.set("shop", "7");
        assertGet(storage, "token", "abc");
        // A freshly built module sees "shop", so stored values outlive the module instance that
        // wrote them.
        assertGet(storage(), "shop", "7");
        storage.remove("token");
        // Removing "token" makes it fall back to the default, while "shop" on the next line is
        // untouched.
        assertGet(storage(), "token", "default");
        assertGet(storage, "shop", "7");
    }
}
