/*
 * Displays a static screen from the lvl_error layout, with no logic of its own.
 */
package com.pelveza.pianofull;

import android.app.Activity;
import android.os.Bundle;

public class LVLErrorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lvl_error);
	}

}
