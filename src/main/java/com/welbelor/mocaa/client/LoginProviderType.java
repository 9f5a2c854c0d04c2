/*
 * Defines the login providers as pairs of a key name and a code name, and converts either form
 * back to a constant. parse() tests each known pair with exact string equality and falls back to
 * NULL. It logs the input first unless it was empty or the literal "NULL".
 */
package com.welbelor.mocaa.client;

import android.text.TextUtils;

import com.welbelor.mocaa.MocaaLog;

public enum LoginProviderType {

    /**
     * Fallback that parse() returns for unknown, empty or null input; both of its names are empty.
     */
    NULL("", "")

    , WELBELOR("WELBELOR", "PTN001")
    , NAVER("NAVER", "PTN003")
    , GOOGLE("GOOGLE", "PTN004")
    , FACEBOOK("FACEBOOK", "PTN002")
    , KAKAO("KAKAO", "PTN006")
    , TWITTER("TWITTER", "PTN005")
    , WELBELOR_CBT("WELBELOR_CBT", "PTN000")
    , WELBELOR_GLOBAL("WELBELOR_GLOBAL", "PTN008")
    , GUEST("GUEST", "PTN007")

    , GOOGLE_PLAY_GAME_SERVICES("GOOGLE_PLAY_GAME_SERVICES", "PTN010")
    , LINE("LINE", "PTN011")

    , WELBELOR_JP("WELBELOR_JP", "PTN012")
    , NINTENDO_DEV("NINTENDO_DEV", "PTN013")    // 개발용
    , NINTENDO("NINTENDO", "PTN014")    // 실제 라이브용
    , APPLE("APPLE", "PTN015")

    ;

    /**
     * Both fields are set once in the constructor; getLoginTypeKeyName() returns the first
     * constructor argument and getLoginTypeCodeName() the second.
     */
    private String mLoginTypeKeyName;
    private String mLoginTypeCodeName;

    LoginProviderType(String keyName, String codeName) {
        mLoginTypeKeyName = keyName;
        mLoginTypeCodeName = codeName;
    }

    /**
     * Matching is exact and case-sensitive. WELBELOR_CBT ("WELBELOR_CBT" or "PTN000") has no branch
     * here, so it parses to NULL and logs an error. A null input also yields NULL.
     */
    public static LoginProviderType parse(String value) {

        // Each branch accepts either the key name or the code name; for example parse("PTN004")
        // and parse("GOOGLE") both return GOOGLE.
        if ("WELBELOR".equals(value) || "PTN001".equals(value)) {
            return WELBELOR;
        }

        if ("NAVER".equals(value) || "PTN003".equals(value)) {
            return NAVER;
        }

        if ("GOOGLE".equals(value) || "PTN004".equals(value)) {
            return GOOGLE;
        }

        if ("FACEBOOK".equals(value) || "PTN002".equals(value)) {
            return FACEBOOK;
        }

        if ("KAKAO".equals(value) || "PTN006".equals(value)) {
            return KAKAO;
        }

        if ("TWITTER".equals(value) || "PTN005".equals(value)) {
            return TWITTER;
        }

        if ("WELBELOR_GLOBAL".equals(value) || "PTN008".equals(value)) {
            return WELBELOR_GLOBAL;
        }

        if ("GUEST".equals(value) || "PTN007".equals(value)) {
            return GUEST;
        }

        if ("GOOGLE_PLAY_GAME_SERVICES".equals(value) || "PTN010".equals(value)) {
            return GOOGLE_PLAY_GAME_SERVICES;
        }

        if ("LINE".equals(value) || "PTN011".equals(value)) {
            return LINE;
        }

        if ("WELBELOR_JP".equals(value) || "PTN012".equals(value)) {
            return WELBELOR_JP;
        }

        // The comparisons are exact, so "NINTENDO_DEV" never falls into the NINTENDO branch and
        // the order of the branches does not change any result.
        if ("NINTENDO_DEV".equals(value) || "PTN013".equals(value)) {
            return NINTENDO_DEV;
        }

        if ("NINTENDO".equals(value) || "PTN014".equals(value)) {
            return NINTENDO;
        }

        if ("APPLE".equals(value) || "PTN015".equals(value)) {
            return APPLE;
        }

        // Empty or null input and "NULL", the name of the fallback constant, return NULL silently;
        // any other unmatched value is logged first.
        if (TextUtils.isEmpty(value) == false && value.equals("NULL") == false) {
            MocaaLog.logError(MocaaLog.LogTag.MocaaAuth.toString(), "LoginProviderType.parse can't convert string : " + value);
        }

        return NULL;
    }

    public String getLoginTypeCodeName() {
        return mLoginTypeCodeName;
    }

    public String getLoginTypeKeyName() {
        return mLoginTypeKeyName;
    }
}
