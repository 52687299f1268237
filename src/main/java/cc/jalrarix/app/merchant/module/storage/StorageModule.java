/*
 * Persists string key-value pairs for React Native under the name StorageManage. They live in a
 * Java Properties file named config, inside the app-private directory that getDir returns for
 * config. Each set and remove reads the whole file through getProps, changes one key in memory,
 * and writes the whole file back through setProps; get only reads. A read failure, including a
 * missing file on first use, yields empty properties, and write failures are only printed, so JS
 * is not told about them.
 */
package cc.jalrarix.app.merchant.module.storage;

import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class StorageModule extends ReactContextBaseJavaModule {

    private static final String APP_CONFIG = "config";
    /**
     * Static and exposed through getContext so that other native code can reach the React context
     * without a module instance.
     */
    private static ReactContext mContext;

    public StorageModule(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
        mContext = reactApplicationContext;
    }

    public static ReactContext getContext() {
        return mContext;
    }

    @Override
    public String getName() {
        return "StorageManage";
    }

    public Properties getProps() {
        FileInputStream fis = null;
        Properties props = new Properties();
        try {
            File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
            // Builds the same path that setProps writes to, here by string concatenation and there
            // with File(dir, name).
            fis = new FileInputStream(dirConf.getPath() + File.separator + APP_CONFIG);
            props.load(fis);
        } catch (Exception e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e2) {
                }
            }
        }
        return props;
    }

    private void setProps(Properties p) {
        FileOutputStream fos = null;
        try {
            File conf = new File(mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE), APP_CONFIG);
            fos = new FileOutputStream(conf);
            // Writes every key, replacing the file's earlier contents because FileOutputStream
            // truncates the file on open.
            p.store(fos, null);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @ReactMethod
    public void set(String key, String value) {
        Properties props = getProps();
        props.setProperty(key, value);
        setProps(props);
    }

    @ReactMethod
    public void get(String key, String value, Promise promise) {
        Properties props = getProps();
        if (props == null) {
            promise.reject(getName(), "Properties props is null");
        }
        String s = props.getProperty(key);
        if (s == null) {
            // Falls back to the caller's value when the key was never set; for example,
            // get("token", "") resolves "" on first launch.
            promise.resolve(value);
        } else {
            promise.resolve(s);
        }
    }

    @ReactMethod
    public void remove(String key) {
        Properties props = getProps();
        // Removing a key that is absent still rewrites the file, unchanged.
        props.remove(key);
        setProps(props);
    }
}
