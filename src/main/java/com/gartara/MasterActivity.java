/*
 * Gives each screen a shared frame. Subclasses call setLayout with their own layout, which is
 * inflated into the content frame of the master layout, and report their menu button through
 * getSelectedMenuId. All four bottom menu buttons share one listener that opens the matching
 * screen, and the up arrow closes the current one.
 */
package com.gartara;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.gartara.ui.RadarActivity;
import com.gartara.ui.account.ContaActivity;
import com.gartara.ui.historic.HistoricoActivity;
import com.gartara.ui.recharge.RecargaActivity;

/**
 * Base of the app's screens: the layout goes into a frame over the bottom menu, which is shown on the
 * four menu screens with their own button marked.
 */
public abstract class MasterActivity extends Activity {

    protected MotaxisApplication motaxisApp;

    /**
     * Every id here must exist in the master layout, since the loop in setLayout calls methods on
     * each found view.
     */
    private static final int[] menuButtons = {R.id.btHome, R.id.btHistorico, R.id.btRecharge, R.id.btConta};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        motaxisApp = (MotaxisApplication) getApplication();
    }

    public MotaxisApplication getMotaxisApplication() {
        return motaxisApp;
    }

    /**
     * The menu button of this screen, or 0 for a screen outside the menu.
     */
    public abstract int getSelectedMenuId();

    /**
     * Sets the content view, so a subclass can look up its own views only after calling this.
     */
    public void setLayout(int layoutId) {
        setContentView(R.layout.activity_master);
        getLayoutInflater().inflate(layoutId, (ViewGroup) findViewById(R.id.content_frame));

        // With 0 the menu is hidden, and no button matches in the loop below, so none is marked.
        findViewById(R.id.bottomMenu).setVisibility(getSelectedMenuId() == 0 ? View.GONE : View.VISIBLE);
        for (int id : menuButtons) {
            View button = findViewById(id);
            button.setSelected(id == getSelectedMenuId());
            button.setOnClickListener(menuClickListener);
        }
    }

    /**
     * Without an action bar in the theme, getActionBar returns null and nothing happens.
     */
    public void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow leaves the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void replaceFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the button of the current screen does nothing.
            if (v.getId() == getSelectedMenuId()) {
                return;
            }
            // The radar is the default, so any button not listed in the switch, btHome among them,
            // opens it.
            Class<?> screen = RadarActivity.class;
            switch (v.getId()) {
                case R.id.btHistorico:
                    screen = HistoricoActivity.class;
                    break;
                case R.id.btRecharge:
                    screen = RecargaActivity.class;
                    break;
                case R.id.btConta:
                    screen = ContaActivity.class;
                    break;
            }
            // A screen already open comes back to the front rather than starting again.
            startActivity(new Intent(MasterActivity.this, screen).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    };
}
