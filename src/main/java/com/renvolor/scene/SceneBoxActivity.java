/*
 * Remote-control screen for a scene built around a box device; button taps become key names passed
 * to dispatchKey or dispatchPrimary. Those methods, together with scene, devices,
 * deviceControllers and repeatHandler, come from BaseSceneActivity. initListener first checks that
 * each device controller is configured, then picks a Brand from the second device's brand string
 * and caches the scene's input index. The left and right arrows repeat while held by posting
 * messages to the inherited handler.
 */
package com.renvolor.scene;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.layout.ToastHelper;
import com.renvolor.util.AnalyticsTracker;

public class SceneBoxActivity extends BaseSceneActivity implements OnClickListener, OnTouchListener {

	/**
	 * A Brand value is set only in initListener, and so far only kLeTV changes how the screen
	 * looks.
	 */
	public enum Brand
    {
        kXiaomi, kLeTV, kApple;
    }
    /**
     * Input index read once in initListener; the input button sends whatever command name the
     * scene stores at this index, such as "HDMI2".
     */
    private int activityId = 0;
    private Brand brand;
    
	@Override
	public int contentView() {
		return R.layout.scene_box;
	}

	@Override
	public void findViewsById() {

	}

	@Override
	public void initListener() {
		super.initListener();
		
		// If any controller is not configured, a toast appears and the method returns early. Then
		// brand stays null, activityId stays 0, no class name is sent and the OK button keeps its
		// default background.
		for (int i=0; i<deviceControllers.length; i++) {
			if (!deviceControllers[i].isConfigured()) {
			    ToastHelper.showToast(getApplicationContext(), getString(R.string.brandchoose_toast_internetconnectionerror));
			   return;
			}
		}
		
        // devices[1] is taken as the box, so at least two devices are needed here; a brand
        // matching none of the three strings leaves brand null.
        if (devices[1].getBrand().equalsIgnoreCase("XIAOMI")) {
            brand = Brand.kXiaomi;
        } else if (devices[1].getBrand().equalsIgnoreCase("LETV")) {
            brand = Brand.kLeTV;
        } else if (devices[1].getBrand().equalsIgnoreCase("APPLE")) {
            brand = Brand.kApple;
        }
        
        activityId = scene.getInputIndex();
        
        CommandSender.getInstance().sendCommand(getClass().getName());
        
        updateOkButton();
	}
    /**
     * Only kLeTV swaps the OK button background to a selector; every other brand keeps the
     * layout's default.
     */
    private void updateOkButton() {
        ImageView okBtn = (ImageView) findViewById(R.id.activity_box_ok);
        // brand stays null for other brands: a switch on null would throw.
        if (brand == null) {
            return;
        }
        switch (brand) {
            case kLeTV:
                okBtn.setBackgroundResource(R.drawable.selector_letv_play);
                break;
            default:
                break;
        }
    }

    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart("SceneBox");
        AnalyticsTracker.onResume(this);
    }
    
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageEnd("SceneBox");
        AnalyticsTracker.onPause(this);
    }

	@Override
	public void initValue() {
		
		findViewById(R.id.activity_back_btn).setOnClickListener(this);
		findViewById(R.id.activity_title).setOnClickListener(this);
		findViewById(R.id.activity_setting_btn).setOnClickListener(this);
		
		findViewById(R.id.activity_box_power).setOnClickListener(this);
		findViewById(R.id.activity_box_home).setOnClickListener(this);
		findViewById(R.id.activity_box_return).setOnClickListener(this);
		findViewById(R.id.activity_box_input).setOnClickListener(this);
		findViewById(R.id.activity_box_up).setOnClickListener(this);
		findViewById(R.id.activity_box_down).setOnClickListener(this);
		findViewById(R.id.activity_box_left).setOnClickListener(this);
		findViewById(R.id.activity_box_right).setOnClickListener(this);
		// The arrows also get onTouch, so their LEFT and RIGHT onClick cases run only if a press
		// reaches the view without onTouch taking its down event.
		findViewById(R.id.activity_box_left).setOnTouchListener(this);
		findViewById(R.id.activity_box_right).setOnTouchListener(this);
		findViewById(R.id.activity_box_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.activity_back_btn:
			onBackPressed();
			break;
			
		case R.id.activity_setting_btn:
			Intent intent = new Intent(this, SceneSettingsActivity.class);
            intent.putExtra("activity_id", scene.getId());
            startActivity(intent);
			break;
			
		case R.id.activity_box_home:
			dispatchKey("HOME");
			break;
			
		case R.id.activity_box_power:
			// Power goes through dispatchPrimary, while every other remote button here uses
			// dispatchKey.
			dispatchPrimary("POWER");
			break;
			
		case R.id.activity_box_input:
		    // Sends the stored input command name instead of a fixed key.
		    dispatchKey(scene.getCommandName(activityId));
			break;
			
		case R.id.activity_box_return:
			dispatchKey("RETURN");
			break;
			
		case R.id.activity_box_ok:
			dispatchKey("OK");
			break;
			
        case R.id.activity_box_up:
            dispatchKey("UP");
            break;
            
        case R.id.activity_box_down:
            dispatchKey("DOWN");
            break;
            
        case R.id.activity_box_left:
            dispatchKey("LEFT");
            break;
            
        case R.id.activity_box_right:
            dispatchKey("RIGHT");
            break;
            
		default:
			break;
		}			
	}
	
	/**
	 * Left and right send repeat messages MSG_LEFT and MSG_RIGHT while they are held. Returning
	 * true means the view's own touch handling, including its click, does not run for this press.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    // Both arrow views are looked up on every touch event and compared with v by identity.
	    ImageView left  = (ImageView) findViewById(R.id.activity_box_left);
	    ImageView right = (ImageView) findViewById(R.id.activity_box_right);
	    
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        if (left == v) {
                left.setActivated(true);
                repeatHandler.sendEmptyMessage(MSG_LEFT);
                return true;
            } else if (right == v) {
                right.setActivated(true);
                repeatHandler.sendEmptyMessage(MSG_RIGHT);
                return true;
            }
	    } else if (event.getAction() == MotionEvent.ACTION_UP) {
	        // Any release clears both repeat messages and both highlight states, whichever arrow
	        // was held.
	        repeatHandler.removeMessages(MSG_LEFT);
            repeatHandler.removeMessages(MSG_RIGHT);
	        left.setActivated(false);
	        right.setActivated(false);
	    }
	    
	    // Moves, releases and down events on any other view return false.
	    return false;
	}

}
