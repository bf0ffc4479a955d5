/*
 * Help screen that only shows the foco_cam layout under a white toolbar whose subtitle is the foco
 * string and whose back arrow calls onBackPressed.
 */
package com.lorverio.efivideosmart;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Indicaciones para ajustar a mano el foco de la camara.
 */
public class FocoCam extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foco_cam);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.miToolbar);
		mToolbar.setTitle(getString(R.string.app_name));
		mToolbar.setSubtitle(getString(R.string.foco));
		mToolbar.setSubtitleTextColor(getResources().getColor(android.R.color.white));
		mToolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
		mToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_24dp);
		// The arrow behaves like the system back key, so it simply finishes this screen.
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
}
