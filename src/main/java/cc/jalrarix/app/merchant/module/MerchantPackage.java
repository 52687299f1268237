/*
 * Registers the merchant app's three native modules with React Native and contributes no view
 * managers. Each call to createNativeModules builds fresh module objects bound to the given
 * context, and the tests pick modules out of the returned list by position.
 */
package cc.jalrarix.app.merchant.module;

import cc.jalrarix.app.merchant.module.helper.HelperModule;
import cc.jalrarix.app.merchant.module.push.PushModule;
import cc.jalrarix.app.merchant.module.storage.StorageModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// 商户App的原生模块, 由MainApplication的getPackages()交给React Native
public class MerchantPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The order is fixed: storage at index 0, helper at 1 and push at 2. The tests cast
        // get(0), get(1) and get(2) to these types, so reordering this list breaks them with
        // ClassCastException.
        return Arrays.<NativeModule>asList(
                new StorageModule(reactContext),
                new HelperModule(reactContext),
                new PushModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
