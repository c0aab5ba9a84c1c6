// Stand-in for IronSource SDK: com.ironsource.sdk.controller.ControllerActivity (the SDK's own ad
// screen); not the real SDK. The stand-in's show never opens it.
package com.ironsource.sdk.controller;

import android.app.Activity;

public class ControllerActivity extends Activity {
}
