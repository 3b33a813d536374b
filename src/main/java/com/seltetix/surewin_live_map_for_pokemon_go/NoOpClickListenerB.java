package com.seltetix.surewin_live_map_for_pokemon_go;

import android.view.View;

// Click listener that consumes clicks without doing anything.
class NoOpClickListenerB implements View.OnClickListener {
    final MainActivity activity;

    NoOpClickListenerB(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // do nothing
    }
}
