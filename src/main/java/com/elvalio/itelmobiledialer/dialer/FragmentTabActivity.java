package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.elvalio.itelmobiledialer.util.BaseActivity;

/** A RootActivity tab that shows one fragment, named by the extra {@link #FRAGMENT}. */
public class FragmentTabActivity extends FragmentActivity {
    public static final String FRAGMENT = "fragment";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(BaseActivity.inChosenLanguage(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), getIntent().getStringExtra(FRAGMENT))).commitNow();
        }
    }
}
