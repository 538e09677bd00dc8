package com.mivorio.dev842139.app1004651;

import android.app.Application;

/** Stand-in for the push service's Application base class: a plain Application. */
public class AirBopApplication extends Application {
}
