/*
 * Bridges the cloud push SDK to React Native under the name PushManage. JS can read the device id,
 * bind or unbind an account, and add or remove a single tag. Each binding call settles its Promise
 * from the SDK callback: it resolves true on success, or rejects with the module name as the code
 * and the SDK's error message, dropping the SDK error code. The static sendEvent lets native code
 * that has no module instance emit events to JS through the context stored by the constructor.
 */
package cc.jalrarix.app.merchant.module.push;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class PushModule extends ReactContextBaseJavaModule {

    /**
     * Static so that sendEvent can reach it; it stays null until the bridge constructs this
     * module.
     */
    private static ReactApplicationContext mContext;

    public PushModule(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
        mContext = reactApplicationContext;
    }

    @Override
    public String getName() {
        return "PushManage";
    }

    /**
     * 获取设备ID
     *
     * @param promise
     */
    @ReactMethod
    public void getDeviceId(Promise promise) {
        promise.resolve(PushServiceFactory.getCloudPushService().getDeviceId());
    }

    @ReactMethod
    public void bindAccount(String account, final Promise promise) {
        // The promise stays pending until the SDK invokes one of these callbacks.
        PushServiceFactory.getCloudPushService().bindAccount(account, new CommonCallback() {

            @Override
            public void onSuccess(String response) {
                promise.resolve(true);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                promise.reject(getName(), errorMessage);
            }
        });
    }

    @ReactMethod
    public void unbindAccount(final Promise promise) {
        PushServiceFactory.getCloudPushService().unbindAccount(new CommonCallback() {

            @Override
            public void onSuccess(String response) {
                promise.resolve(true);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                promise.reject(getName(), errorMessage);
            }
        });
    }

    @ReactMethod
    public void addTag(String tag, final Promise promise) {
        // Wraps the single tag in an array. The first argument 1 and the null third argument are
        // passed to the SDK as they are, and deleteTag passes the same values, so the two calls
        // mirror each other.
        PushServiceFactory.getCloudPushService().bindTag(1, new String[]{tag}, null, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                promise.resolve(true);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                promise.reject(getName(), errorMessage);
            }
        });
    }

    @ReactMethod
    public void deleteTag(String tag, final Promise promise) {
        PushServiceFactory.getCloudPushService().unbindTag(1, new String[]{tag}, null, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                promise.resolve(true);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                promise.reject(getName(), errorMessage);
            }
        });
    }

    // 发送App事件
    public static void sendEvent(String eventName, WritableMap params) {
        // Events sent before the module exists are dropped without notice. JS receives the others
        // through the device event emitter, under eventName with params as the payload.
        if (mContext != null) {
            mContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }
}
