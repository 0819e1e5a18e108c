package com.zalbelor.calisthenicstrainer;

import android.app.Activity;

public class Register extends Activity {
}
