/*
 * Keeps one shared BNApi: init builds it with a context and app id, but calling getBNApi first
 * creates an unconfigured one that init won't replace.
 */
package com.solranor.bainu;

import android.content.Context;

import com.solranor.bainu.impl.BNApiImpl;

public class BNApiFactory {

    private static BNApi instance = null;

    public static void init(Context context, String appId) {
        if (instance == null) {
            instance = new BNApiImpl(context, appId);
        }
    }

    public static BNApi getBNApi() {
        if (instance == null) {
            instance = new BNApiImpl();
        }
        return instance;
    }
}
