/*
 * Shows the recharge history layout under the shared action bar, with no data loading or handlers
 * of its own in this class.
 */
package com.gartara.ui.recharge;

import android.os.Bundle;

import com.gartara.MasterActivity;
import com.gartara.R;

public class HistoricoRecargas extends MasterActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.historico_recargas_activity);
        setupActionBar();
    }

    @Override
    public int getSelectedMenuId() {
        return  0;
    }
}
