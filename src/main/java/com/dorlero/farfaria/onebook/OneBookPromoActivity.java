package com.dorlero.farfaria.onebook;

import android.os.Bundle;
import android.view.WindowManager;

import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;

/**
 * The one-book app's info page. Started without a result; the "fullscreen" extra hides the status
 * bar.
 */
public class OneBookPromoActivity extends FarFariaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra("fullscreen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_one_book_promo);
    }
}
