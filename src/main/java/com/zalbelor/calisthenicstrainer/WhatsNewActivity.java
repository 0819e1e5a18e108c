package com.zalbelor.calisthenicstrainer;

import android.app.Activity;

public class WhatsNewActivity extends Activity {
}
