/*
 * Hands out one shared bridge, created lazily by double-checked locking on a volatile field; the
 * Context passed in is ignored. isLoaded always returns false, startAndGetLocalUrl always throws,
 * and release does nothing.
 */
package com.jaltalio.player;

import android.content.Context;

public final class P2PEngineBridge {
    private P2PEngineBridge(Context context) {
    }

    private static volatile P2PEngineBridge instance;

    public static P2PEngineBridge get(Context c) {
        if (instance == null) {
            synchronized (P2PEngineBridge.class) {
                if (instance == null) instance = new P2PEngineBridge(c);
            }
        }
        return instance;
    }

    public boolean isLoaded() {
        return false;
    }

    public String startAndGetLocalUrl(String tvbusUrl, String username, String password, String authUrl) throws Exception {
        throw new Exception("P2P removido nesta versão IPTV Turbo");
    }

    public void release() {
    }
}
