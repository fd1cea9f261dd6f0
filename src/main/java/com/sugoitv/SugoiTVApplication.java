/*
 * Creates one P2PSMgr when the app starts and hands it out through getP2PSMgr, which returns null
 * before onCreate.
 */
package com.sugoitv;

import android.app.Application;

import p2psvideo.P2PSMgr;

public class SugoiTVApplication extends Application {

    private P2PSMgr _p2psMgr;

    @Override
    public void onCreate() {
        super.onCreate();
        _p2psMgr = new P2PSMgr();
    }

    /**
     * The app's one P2PSMgr, created in onCreate.
     */
    public P2PSMgr getP2PSMgr() {
        return _p2psMgr;
    }
}
