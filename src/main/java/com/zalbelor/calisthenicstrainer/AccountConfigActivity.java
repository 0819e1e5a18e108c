package com.zalbelor.calisthenicstrainer;

import android.app.Activity;

public class AccountConfigActivity extends Activity {
}
