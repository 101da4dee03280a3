/*
 * Shows SettingsFragment in the content container under a toolbar whose home button navigates up;
 * unlike the other screens it extends AppCompatActivity directly.
 */
package cl.uc.buzz.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cl.uc.buzz.R;
import cl.uc.buzz.dialog.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// The fragment is replaced on every onCreate, including when the activity is recreated.
		getSupportFragmentManager().beginTransaction().replace(R.id.content, new SettingsFragment()).commit();

		// Set up the action bar.
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.activity_toolbar);
		toolbar.setLogo(R.drawable.logo_actionbar);
		setSupportActionBar(toolbar);
		setTitle(R.string.nav_settings);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
}
