/*
 * Drives HelperModule under Robolectric with mocked promises and checks both the values it
 * resolves and the side effects Robolectric records. Those side effects are notification state,
 * started intents, created notification channels and permission requests. The update tests serve
 * bytes from a local HTTP server, or aim at a closed port, and wait with Mockito timeouts for the
 * promise to settle.
 */
package cc.jalrarix.app.merchant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import cc.jalrarix.app.merchant.module.MerchantPackage;
import cc.jalrarix.app.merchant.module.helper.HelperModule;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HelperModuleTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ReactApplicationContext mContext = new ReactApplicationContext(mApp);
    /**
     * Index 1 of the package's list is the helper module; a new context and module are built for
     * each test instance.
     */
    private final HelperModule mHelper = (HelperModule) new MerchantPackage().createNativeModules(mContext).get(1);
    private final NotificationManager mNotificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Runs one call against a fresh mock and returns the single value it resolved. verify without
     * a timeout requires that resolve ran exactly once before the call returned, so a rejection or
     * a later resolve fails the test here.
     */
    private Object resolved(java.util.function.Consumer<Promise> call) {
        Promise promise = mock(Promise.class);
        call.accept(promise);
        ArgumentCaptor<Object> value = ArgumentCaptor.forClass(Object.class);
        verify(promise).resolve(value.capture());
        return value.getValue();
    }

    @Test
    public void getVersionResolvesTheManifestVersion() {
        ReadableMap version = (ReadableMap) resolved(mHelper::getVersion);
        assertEquals("1.0.0", version.getString("name"));
        assertEquals(1, version.getInt("code"));
    }

    @Test
    public void notificationPermission() {
        // Robolectric's shadow lets the test flip the system notification switch, and the module's
        // answer must follow it both ways.
        shadowOf(mNotificationManager).setNotificationsEnabled(false);
        assertEquals(false, resolved(mHelper::isNotifyEnabled));
        shadowOf(mNotificationManager).setNotificationsEnabled(true);
        assertEquals(true, resolved(mHelper::isNotifyEnabled));
        mHelper.openNotifySetting();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(mApp.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void batteryOptimization() {
        PowerManager pm = (PowerManager) mApp.getSystemService(Context.POWER_SERVICE);
        // Robolectric reports the package as not exempt until the shadow is told otherwise.
        assertEquals(false, resolved(mHelper::isIgnoringBatteryOptimization));
        shadowOf(pm).setIgnoringBatteryOptimizations(mApp.getPackageName(), true);
        assertEquals(true, resolved(mHelper::isIgnoringBatteryOptimization));
        // The request call resolves true and also starts the system request screen, whose data is
        // "package:" followed by this app's package name.
        assertEquals(true, resolved(mHelper::ignoringBatteryOptimization));
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals("package:cc.jalrarix.app.merchant", intent.getDataString());
    }

    @Test
    public void updateDownloadsAndOpensTheInstaller() throws Exception {
        byte[] apk = "not really an apk".getBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /app.apk gets status 200. Every other path gets 404 but still receives the same
            // body, so the rejection must come from the status code and not from an empty stream.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/app.apk") ? 200 : 404, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Promise missing = mock(Promise.class);
        Promise background = mock(Promise.class);
        Promise promise = mock(Promise.class);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            // an error status saves no APK; with no current activity the installer still opens
            mHelper.update(url + "/missing.apk", missing);
            verify(missing, timeout(10000)).reject("HelperManage", "HTTP 404");
            mHelper.update(url + "/app.apk", background);
            verify(background, timeout(10000)).resolve(true);
            new File(mApp.getExternalCacheDir(), "jx_merchant.apk").delete();
            mContext.onHostResume(activity);
            mHelper.update(url + "/app.apk", promise);
            verify(promise, timeout(10000)).resolve(true);
        } finally {
            server.stop(0);
        }
        // The saved file must hold exactly the served bytes, in the app's external cache under a
        // fixed name.
        assertArrayEquals(apk, Files.readAllBytes(new File(mApp.getExternalCacheDir(), "jx_merchant.apk").toPath()));
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The installer is given a content URI under the ".fileProvider" authority and the "apk"
        // path, not a file path.
        assertEquals("content://cc.jalrarix.app.merchant.fileProvider/apk/jx_merchant.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertNotNull(mNotificationManager.getNotificationChannel("merchant_update"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(6666, request.requestCode);
        assertArrayEquals(new String[]{"android.permission.REQUEST_INSTALL_PACKAGES"}, request.requestedPermissions);
    }

    @Test
    public void updateRejectsOnANetworkError() throws Exception {
        int port;
        // Opening and closing a server socket on port 0 yields a port that nothing listens on
        // afterwards, so the download's connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Promise promise = mock(Promise.class);
        mHelper.update("http://127.0.0.1:" + port + "/app.apk", promise);
        // Any message is accepted, since the exact text of a connection error depends on the
        // platform.
        verify(promise, timeout(10000)).reject(eq("HelperManage"), anyString());
        // The failure is also shown to the user, in the notification posted under id 1.
        Notification notification = shadowOf(mNotificationManager).getNotification(1);
        assertEquals("下载出错，请检查您的网络和SD卡", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
