/*
 * Common superclass for this package's screens; adds nothing to AppCompatActivity.
 */
package cl.uc.buzz.activities;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
