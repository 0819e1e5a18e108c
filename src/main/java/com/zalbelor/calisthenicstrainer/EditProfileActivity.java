package com.zalbelor.calisthenicstrainer;

import android.app.Activity;

public class EditProfileActivity extends Activity {
}
