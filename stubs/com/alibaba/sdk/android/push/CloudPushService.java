// Stand-in for the push SDK's service, whose server can't be reached here: it keeps the device id,
// the bound account and the device's tags in memory, and refuses an empty account or tag.
package com.alibaba.sdk.android.push;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class CloudPushService {

    private final String mDeviceId = UUID.randomUUID().toString().replace("-", "");
    private final Set<String> mTags = new HashSet<>();
    private String mAccount;

    public String getDeviceId() {
        return mDeviceId;
    }

    public void bindAccount(String account, CommonCallback callback) {
        if (account == null || account.isEmpty()) {
            callback.onFailed("INVALID_ACCOUNT", "account is empty");
            return;
        }
        mAccount = account;
        callback.onSuccess(account);
    }

    public void unbindAccount(CommonCallback callback) {
        mAccount = null;
        callback.onSuccess(null);
    }

    /**
     * This stub ignores target and alias and keeps one tag set, whereas the real SDK binds tags to
     * the device, the account or an alias according to target.
     */
    public void bindTag(int target, String[] tags, String alias, CommonCallback callback) {
        if (!validTags(tags, callback)) {
            return;
        }
        mTags.addAll(Arrays.asList(tags));
        callback.onSuccess(String.join(",", mTags));
    }

    public void unbindTag(int target, String[] tags, String alias, CommonCallback callback) {
        if (!validTags(tags, callback)) {
            return;
        }
        mTags.removeAll(Arrays.asList(tags));
        callback.onSuccess(String.join(",", mTags));
    }

    private boolean validTags(String[] tags, CommonCallback callback) {
        for (String tag : tags) {
            if (tag == null || tag.isEmpty()) {
                callback.onFailed("INVALID_TAG", "tag is empty");
                return false;
            }
        }
        return true;
    }
}
