package com.zalbelor.calisthenicstrainer;

import android.app.Activity;

public class ViewUserProfileActivity extends Activity {
}
