// Stand-in for the Kakao game SDK's KGResult: a call's outcome, 200 meaning success.
package com.kakaogame;

public class KGResult<T> {
    private final int code;
    private final String description;

    public KGResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public boolean isSuccess() {
        return code == 200;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "KGResult{code=" + code + ", description=" + description + "}";
    }
}
