/*
 * Shows two tabs, evaluation and complaint, that swap a fragment into a single placeholder, and
 * passes the launching intent's extras to each fragment as arguments. The evaluation fragment is
 * put in place directly in onCreate, because the tabs are added, and the first one selected,
 * before the selection listener exists. After that, each tab selection replaces the placeholder
 * content with a new fragment for that tab.
 */
package cl.uc.buzz.activities;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cl.uc.buzz.R;
import cl.uc.buzz.dialog.ComplaintFragment;
import cl.uc.buzz.dialog.EvaluationFragment;

import com.google.android.material.tabs.TabLayout;

public class TabActivity extends BaseActivity {

    private FrameLayout tabFragmentPlaceholder;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_activity_layout);

        tabFragmentPlaceholder = (FrameLayout) findViewById(R.id.tab_fragment_placeholder);

        // Set up the action bar.
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.activity_toolbar);
        toolbar.setLogo(R.drawable.logo_actionbar);
        setSupportActionBar(toolbar);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.evaluation)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.complaint)));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.bicycle_action_bar_blue));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // May be null when the intent has no extras; the same Bundle object is handed to every
        // fragment created here.
        final Bundle extras = getIntent().getExtras();

        EvaluationFragment evaluationFragment = new EvaluationFragment();
        evaluationFragment.setArguments(extras);
        // Shows the first tab's content, since the listener below only hears later selections.
        getSupportFragmentManager().beginTransaction().replace(R.id.tab_fragment_placeholder, evaluationFragment).commit();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Fragment fragment = null;
                // Position 0 is evaluation and 1 is complaint; a new instance is made on each
                // switch, so a tab's fragment state does not carry over when the user returns to
                // it.
                switch (tab.getPosition()) {
                    case 0:
                        fragment = new EvaluationFragment();
                        break;
                    case 1:
                        fragment = new ComplaintFragment();
                        break;
                    default:
                        break;
                }
                fragment.setArguments(extras);
                getSupportFragmentManager().beginTransaction().replace(R.id.tab_fragment_placeholder, fragment).commit();
            }
        });
    }

}
