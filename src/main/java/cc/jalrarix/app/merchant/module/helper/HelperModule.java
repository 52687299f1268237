/*
 * Exposes native helpers to React Native under the name HelperManage: the app version,
 * notification and battery-optimization settings, and in-app updates. Most methods answer through
 * a Promise on the calling thread. update is different: it posts a progress notification and hands
 * the download to a new thread. That thread writes a temp file, renames it to the APK path and
 * then calls installApk. The notificationManager and notificationBuilder fields are set by update
 * and then used by that thread. Every update notification shares id 1, so the progress, cancel and
 * error states replace one another.
 */
package cc.jalrarix.app.merchant.module.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import cc.jalrarix.app.merchant.R;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HelperModule extends ReactContextBaseJavaModule {

    /**
     * Static, so it holds the context of the most recently constructed module. The methods below
     * reach the system through this application context rather than an Activity, which is why each
     * activity they start needs FLAG_ACTIVITY_NEW_TASK.
     */
    private static ReactApplicationContext mContext;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    public HelperModule(ReactApplicationContext context) {
        super(context);
        mContext = context;
    }

    @Override
    public String getName() {
        // JS code finds this module by this name in NativeModules, so renaming it breaks those
        // callers.
        return "HelperManage";
    }

    private PackageInfo getPackageInfo() {
        PackageInfo info = null;
        try {
            info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // When the lookup fails, an empty PackageInfo is returned instead of null, so getVersion
        // resolves with a null name and code 0 rather than throwing.
        if (info == null) {
            info = new PackageInfo();
        }
        return info;
    }

    @ReactMethod
    public void getVersion(Promise promise) {
        PackageInfo packageInfo = this.getPackageInfo();
        WritableMap map = Arguments.createMap();
        map.putString("name", packageInfo.versionName);
        map.putInt("code", packageInfo.versionCode);
        // Resolves a JS object such as {name: versionName, code: versionCode}.
        promise.resolve(map);
    }

    // 打开通知页面
    @ReactMethod
    public void openNotifySetting() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
            intent.putExtra("android.intent.extra.CHANNEL_ID", mContext.getApplicationInfo().uid);
        } else {
            intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", mContext.getPackageName());
            intent.putExtra("app_uid", mContext.getApplicationInfo().uid);
        }
        // Needed because the activity is started from the application context, which has no task
        // of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @ReactMethod
    public void isNotifyEnabled(Promise promise) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
        boolean isOpened = notificationManagerCompat.areNotificationsEnabled();
        // Resolves the app-wide notification switch as a boolean.
        promise.resolve(isOpened);
    }

    @ReactMethod
    public void isIgnoringBatteryOptimization(Promise promise) {
        String packageName = mContext.getPackageName();
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Battery-optimization exemptions exist only from API 23 on, so older devices report true,
        // meaning there is nothing to request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            promise.resolve(pm.isIgnoringBatteryOptimizations(packageName));
        } else {
            promise.resolve(true);
        }
    }

    @ReactMethod
    public void ignoringBatteryOptimization(Promise promise) {
        try {
            Intent ignoreIntent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            ignoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ignoreIntent.setData(Uri.parse("package:" + mContext.getPackageName()));
            mContext.startActivity(ignoreIntent);
            // Resolves true as soon as the system dialog is launched, not when the user agrees;
            // call isIgnoringBatteryOptimization afterwards to learn the outcome.
            promise.resolve(true);
        } catch (Exception err) {
            err.printStackTrace();
            // If startActivity throws, for example because no activity handles this action, the
            // promise is rejected with that exception.
            promise.reject(err);
        }
    }

    private void deleteFile(String path) {
        SecurityManager securityManager = new SecurityManager();
        File file = new File(path);
        securityManager.checkDelete(path);
        // Only a regular file is deleted; a directory at the path is left alone, and the result of
        // delete is ignored.
        if (file.isFile()) {
            file.delete();
        }
    }

    /**
     * Starts the system package installer for the downloaded APK. A permission request is raised
     * when canRequestPackageInstalls is false, or always below API 26. The installer intent is
     * then launched straight away without waiting for the permission result.
     */
    private void installApk(String filePath) {

        boolean haveInstallPermission = false;
        // 兼容Android 8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 先获取是否有安装未知来源应用的权限
            haveInstallPermission = mContext.getPackageManager().canRequestPackageInstalls();
        }
        if (!haveInstallPermission) {//没有权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mContext.getCurrentActivity() != null) {
                // Request code 6666 labels the answer delivered to onRequestPermissionsResult;
                // nothing here reads that answer.
                String[] permissions = {"android.permission.REQUEST_INSTALL_PACKAGES"};
                // 申请权限
                ActivityCompat.requestPermissions(Objects.requireNonNull(mContext.getCurrentActivity()), permissions, 6666);
            }
        }

        // ACTION_VIEW combined with the APK MIME type is what routes this intent to the package
        // installer.
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //判断是否安卓7.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件区
            Uri apkUri = FileProvider.getUriForFile(mContext, "cc.jalrarix.app.merchant.fileProvider", new File(filePath));
            //对目标应用临时授权该Uri所代表的文件
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            installIntent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
        }
        mContext.startActivity(installIntent);
    }

    /**
     * Downloads the APK at url and installs it. Resolves true once the installer has been started.
     * Rejects, with the module name as the code, on a failed request, a non-2xx status, a stream
     * error or a failed rename; in every case the promise is settled from the worker thread.
     */
    @ReactMethod
    public void update(final String url, final Promise promise) {
        final String cachePath = mContext.getExternalCacheDir() + File.separator;
        // The download lands in tmpPath and is renamed to savePath only after the last byte is
        // written, so a partial download never sits under the APK name.
        final String savePath = cachePath + "jx_merchant.apk";
        final String tmpPath = cachePath + "jx_merchant.tmp";
        File apkFile = new File(savePath);
        // Removing any earlier APK frees the target name for the rename that follows the download.
        if (apkFile.exists()) {
            this.deleteFile(savePath);
        }
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(mContext);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle("版本更新");
        notificationBuilder.setAutoCancel(true);
        // Together with reusing id 1, this lets each progress update replace the notification
        // without alerting again.
        notificationBuilder.setOnlyAlertOnce(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from API 26. Creating one with an id that already exists does
            // not duplicate it, so update can be called repeatedly, and low importance keeps the
            // channel silent.
            notificationManager.createNotificationChannel(new NotificationChannel("merchant_update", "版本更新", NotificationManager.IMPORTANCE_LOW));
            notificationBuilder.setChannelId("merchant_update");
        }
        // Posting the first notification before the thread starts shows the user that the download
        // has begun.
        notificationManager.notify(1, notificationBuilder.build());

        // Network I/O must stay off the calling thread, so the download and install both run on
        // this new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder().url(url).build();
                try {
                    Response response = client.newCall(request).execute();
                    // A non-2xx status becomes an IOException so it joins the network-error path;
                    // a 404, for example, rejects with "HTTP 404".
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }

                    InputStream is = response.body().byteStream();
                    // contentLength is -1 when the server sends no length, and in that case the
                    // progress notification is skipped entirely.
                    int totalLength = (int) response.body().contentLength();

                    byte[] buffer = new byte[10240];
                    int loadNum = 0;
                    int percent;
                    int len;
                    File tmpFile = new File(tmpPath);
                    OutputStream os = new FileOutputStream(tmpFile);
                    while ((len = is.read(buffer)) != -1) {
                        loadNum += len;
                        os.write(buffer, 0, len);
                        if (totalLength > 0) {
                            // Example: 5,120 of 20,480 bytes gives 0.25 * 100 = 25, shown as 25%.
                            // The float math avoids integer division, which would stay at 0 until
                            // the end.
                            percent = (int) ((float) loadNum / totalLength * 100f);
                            notificationBuilder.setProgress(100, percent, false)
                                    .setContentText("下载进度：" + percent + "%");
                            // A notification is reposted after every chunk of up to 10,240 bytes.
                            notificationManager.notify(1, notificationBuilder.build());
                        }
                    }
                    os.close();
                    is.close();
                    // Removes the progress notification before the installer opens.
                    notificationManager.cancel(1);

                    //重命名文件
                    if (tmpFile.renameTo(apkFile)) {
                        // installApk, and so startActivity, runs on this worker thread.
                        installApk(savePath);
                        promise.resolve(true);
                    } else {
                        // renameTo reports failure by returning false rather than throwing, so
                        // that case needs its own rejection.
                        promise.reject(getName(), "重命名文件失败");
                    }
                } catch (IOException e) {
                    // Progress is cleared and the error text is posted under the same id 1, so the
                    // failure stays visible in place of the progress bar.
                    notificationBuilder.setProgress(0, 0, false).setContentText("下载出错，请检查您的网络和SD卡");
                    notificationManager.notify(1, notificationBuilder.build());
                    promise.reject(getName(), e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
