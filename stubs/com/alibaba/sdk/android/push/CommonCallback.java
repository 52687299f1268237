// Stand-in for the push SDK's CommonCallback, which no registry here serves: the answer of a push call.
package com.alibaba.sdk.android.push;

public interface CommonCallback {

    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
