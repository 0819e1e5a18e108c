package com.zalbelor.calisthenicstrainer;

import android.app.Activity;

public class EditGroupActivity extends Activity {
}
