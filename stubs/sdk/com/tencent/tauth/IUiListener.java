// Stand-in for QQ's open SDK (sign-in is not rebuilt here): the listener that receives QQ's answers.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
