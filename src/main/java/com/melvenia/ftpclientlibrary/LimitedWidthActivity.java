package com.melvenia.ftpclientlibrary;

import android.content.res.Configuration;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

public abstract class LimitedWidthActivity extends ActionBarActivity {

  private int maxWidth;
  private View layout;

  /**
   * Must be called after the content view containing limited_width_layout has been set; the width
   * is capped at 480 dip, for example 960 px at density 2.0.
   */
  public void limitWidth() {
  	// Set the max layout width
  	maxWidth = Util.dipsToPixels(480);
  	
  	// Initialize and update the layout
  	layout = findViewById(R.id.limited_width_layout);
    update();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    
		// Update the layout
    update();
		}

	private void update() {
		// Get display width
    Display display = getWindowManager().getDefaultDisplay();
    int displayWidth = display.getWidth();
    
    // If display width is greater than max layout width, set
    // layout width to max layout width; otherwise, set
    // layout width to full screen
    ViewGroup.LayoutParams params = layout.getLayoutParams();
    // Example at 960 px max: a 1280 px wide display gets 960 px, and a 720 px wide display gets
    // MATCH_PARENT.
    if (displayWidth > maxWidth) {
    	params.width = maxWidth;
    	}
    else {
    	params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    	}
    layout.setLayoutParams(params);
		}

	}
