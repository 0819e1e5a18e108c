package com.zalbelor.calisthenicstrainer;

import android.app.Activity;

public class ExerciseHistoryActivity extends Activity {
}
