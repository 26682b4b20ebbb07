package com.baidu.frontia;

import android.app.Application;

/**
 * Stand-in for Baidu Frontia's application base (not served by any registry here): a plain
 * Application, without the push service that the real one starts.
 */
public class FrontiaApplication extends Application {
}
