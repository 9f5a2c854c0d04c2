// Stand-in for the Naver login SDK's OAuthErrorCode: why the last sign-in failed.
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    NONE, CLIENT_USER_CANCEL, SERVER_ERROR
}
