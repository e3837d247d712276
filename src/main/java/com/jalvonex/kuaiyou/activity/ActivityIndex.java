package com.jalvonex.kuaiyou.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.jalvonex.kuaiyou.fragments.IndexFragment;

/**
 * 首页activity
 */
public class ActivityIndex extends BaseActivity {

    private static final String TAG = "ActivityIndex";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	FragmentManager fragmentManager = getSupportFragmentManager();
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	Fragment fragment = IndexFragment.newInstance();
    	// There is no setContentView; the index fragment fills the window's content root under the
    	// tag "ActivityIndex". Recreated, the activity gets it back from the saved state.
    	if (savedInstanceState == null) {
    		fragmentTransaction.add(android.R.id.content, fragment, TAG);
    		fragmentTransaction.commit();
    	}
    }
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is consumed here and goes through exit(this) rather than simply finishing. Other
		// keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit(this);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
    }
    
}
