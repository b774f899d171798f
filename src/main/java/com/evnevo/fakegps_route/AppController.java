package com.evnevo.fakegps_route;

import android.app.Application;
import android.content.Context;

import me.weishu.reflection.Reflection;

/**
 * Application subclass that calls Reflection.unseal on the base context as soon as that context is
 * attached.
 */
public class AppController extends Application{

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Reflection.unseal(base);
    }
}
