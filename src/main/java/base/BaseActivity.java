package base;

import android.support.v7.app.AppCompatActivity;

/**
 * The app's one base activity: every plain screen extends it. The screens use nothing beyond the
 * AppCompatActivity API.
 */
public class BaseActivity extends AppCompatActivity {
}
