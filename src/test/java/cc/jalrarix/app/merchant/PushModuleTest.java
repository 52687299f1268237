/*
 * Tests PushModule against the in-memory push stubs. It covers a stable device id, binding and
 * unbinding an account and tags with rejection of empty values, and the static sendEvent path to
 * JS. The event test builds the React context on a mocked CatalystInstance so that the device
 * event emitter is a mock whose emit calls can be verified.
 */
package cc.jalrarix.app.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cc.jalrarix.app.merchant.module.MerchantPackage;
import cc.jalrarix.app.merchant.module.push.PushModule;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushModuleTest {

    /**
     * Index 2 of the package's list is the push module.
     */
    private static PushModule push(ReactApplicationContext context) {
        return (PushModule) new MerchantPackage().createNativeModules(context).get(2);
    }

    private static PushModule push() {
        return push(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void getDeviceIdResolvesTheSameId() {
        Promise promise = mock(Promise.class);
        // The two calls go through two separately built modules, yet both must resolve the same
        // non-empty id.
        push().getDeviceId(promise);
        push().getDeviceId(promise);
        ArgumentCaptor<Object> id = ArgumentCaptor.forClass(Object.class);
        verify(promise, times(2)).resolve(id.capture());
        assertFalse(((String) id.getValue()).isEmpty());
        assertEquals(id.getAllValues().get(0), id.getValue());
    }

    @Test
    public void bindsAccountAndTagsAndRejectsEmptyOnes() {
        PushModule push = push();
        Promise promise = mock(Promise.class);
        push.bindAccount("merchant01", promise);
        push.addTag("shop7", promise);
        push.deleteTag("shop7", promise);
        push.unbindAccount(promise);
        // All four calls share one mock, so the counts add up: four successes here.
        verify(promise, times(4)).resolve(true);
        push.bindAccount("", promise);
        push.addTag("", promise);
        verify(promise, times(2)).reject(eq("PushManage"), anyString());
        // The count stays at four, proving that the two empty values were rejected without also
        // resolving.
        verify(promise, times(4)).resolve(true);
    }

    @Test
    public void sendEventEmitsThroughTheDeviceEventEmitter() {
        CatalystInstance catalyst = mock(CatalystInstance.class);
        // Deep stubs let the context ask the queue configuration for its threads during
        // initializeWithInstance without real threads existing.
        when(catalyst.getReactQueueConfiguration()).thenReturn(mock(ReactQueueConfiguration.class, RETURNS_DEEP_STUBS));
        RCTDeviceEventEmitter emitter = mock(RCTDeviceEventEmitter.class);
        when(catalyst.getJSModule(RCTDeviceEventEmitter.class)).thenReturn(emitter);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.initializeWithInstance(catalyst);
        // sendEvent is static and takes no context, so the module is built on this context first;
        // the emit is expected to reach this context's mocked emitter.
        push(context);
        JavaOnlyMap params = JavaOnlyMap.of("title", "新订单");
        PushModule.sendEvent("onNotification", params);
        verify(emitter).emit("onNotification", params);
    }
}
