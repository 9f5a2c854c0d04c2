// Stand-in for the Kakao game SDK's KGResultCallback.
package com.kakaogame;

public interface KGResultCallback<T> {
    void onResult(KGResult<T> result);
}
