/*
 * Immutable value holding one banner's id, codes, texts, link, display dates, close-checkbox flag
 * and priority. It can be written to and read back from a Bundle under fixed snake_case keys.
 */
package com.welbelor.mocaa.result;

import android.os.Bundle;

import java.util.Date;

/**
 * One banner of the server's banner list. toBundle() and the Bundle constructor carry it into
 * HostActivity.
 */
public class MocaaBannerInfo {
    private final int bannerId;
    private final String bannerCode;
    private final String bannerType;
    private final String bannerName;
    private final String content;
    private final String link;
    private final Date startDate;
    private final Date endDate;
    private final boolean isCloseCheckbox;
    private final int priority;

    /**
     * Stores the values as given; nothing is checked or defaulted, so nulls pass through.
     */
    public MocaaBannerInfo(int bannerId, String bannerCode, String bannerType, String bannerName, String content,
                           String link, Date startDate, Date endDate, boolean isCloseCheckbox, int priority) {
        this.bannerId = bannerId;
        this.bannerCode = bannerCode;
        this.bannerType = bannerType;
        this.bannerName = bannerName;
        this.content = content;
        this.link = link;
        this.startDate = startDate;
        this.endDate = endDate;
        this.isCloseCheckbox = isCloseCheckbox;
        this.priority = priority;
    }

    /**
     * Missing strings read back as "", and Bundle also returns the default for a key stored as
     * null, so null fields written by toBundle come back as "".
     */
    public MocaaBannerInfo(Bundle b) {
        // Missing ints and the boolean come back as 0 and false, so a banner with no priority
        // looks like priority 0.
        this(b.getInt("banner_id"), b.getString("banner_code", ""), b.getString("banner_type", ""),
                b.getString("banner_name", ""), b.getString("content", ""), b.getString("link", ""),
                new Date(b.getLong("start_date")), new Date(b.getLong("end_date")),
                b.getBoolean("is_close_checkbox"), b.getInt("priority"));
    }

    /**
     * Returns a new Bundle on each call, so changes to it don't affect this object.
     */
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putInt("banner_id", bannerId);
        b.putString("banner_code", bannerCode);
        b.putString("banner_type", bannerType);
        b.putString("banner_name", bannerName);
        b.putString("content", content);
        b.putString("link", link);
        // A null date is written as 0, so after the round trip it is a Date at epoch time 0, not
        // null.
        b.putLong("start_date", startDate != null ? startDate.getTime() : 0);
        b.putLong("end_date", endDate != null ? endDate.getTime() : 0);
        b.putBoolean("is_close_checkbox", isCloseCheckbox);
        b.putInt("priority", priority);
        return b;
    }

    public int getBannerId() {
        return bannerId;
    }

    public String getBannerCode() {
        return bannerCode;
    }

    public String getBannerType() {
        return bannerType;
    }

    public String getBannerName() {
        return bannerName;
    }

    public String getContent() {
        return content;
    }

    public boolean getIsCloseCheckbox() {
        return isCloseCheckbox;
    }

    public int getPriority() {
        return priority;
    }
}
