/*
 * Creates ProductQueryRequest objects from an activity and an API listener, handing both straight
 * to its constructor.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

public class ProductQueryFactory {

    public static ProductQueryRequest makeProductQueryRequest(Activity activity, MocaaListener.ApiListener listener){
        return new ProductQueryRequest(activity, listener);
    }
}
