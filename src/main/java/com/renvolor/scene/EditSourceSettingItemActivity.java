/*
 * Lets the user pick which source a scene's input command should name, using a column of on/off
 * switch images with one row per source. initListener loads the scene from the "scene_id" extra
 * and shows only the rows named in the first device's '='-separated button names. It then lights
 * the switch that matches the stored command name and gives each switch a handler that writes its
 * name at the scene's input index. The choice is held in the scene object and in selectedSwitch,
 * and the back button writes the scene to the store before the screen closes.
 */
package com.renvolor.scene;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.Program;
import com.renvolor.data.Scene;
import com.renvolor.util.AnalyticsTracker;

/**
 * Each switch handler works in a fixed order: it draws the previous selectedSwitch off, draws
 * itself on, then records itself in selectedSwitch and the scene. Swapping the first two steps
 * would leave nothing lit when the same switch is tapped twice, because the second drawing would
 * turn it off again.
 */
public class EditSourceSettingItemActivity extends BaseActivity implements OnClickListener {

	/**
	 * Index in the scene's command list that holds the input command; every getCommandName and
	 * setCommandName call here uses it. When it is negative, no row is hidden and no switch gets a
	 * listener, so the screen keeps its layout defaults.
	 */
	private int sourceIndex;
    private ImageView sourceSwitch;
    private ImageView hdmiSwitch;
    private ImageView hdmi1Switch;
    private ImageView hdmi2Switch;
    private ImageView hdmi3Switch;
    private ImageView hdmi4Switch;
    private ImageView avSwitch;
    private ImageView av1Switch;
    private ImageView av2Switch;
    private ImageView av3Switch;
    private ImageView av4Switch;
    /**
     * The switch image most recently drawn as on, which each click handler turns off before
     * lighting itself.
     */
    private ImageView selectedSwitch;

    private View hdmiRow;
    private View hdmi1Row;
    private View hdmi2Row;
    private View hdmi3Row;
    private View hdmi4Row;
    private View avRow;
    private View av1Row;
    private View av2Row;
    private View av3Row;
    private View av4Row;
	
	/**
	 * Loaded in initListener; it stays null when no scene matches the id, and then none of the
	 * switch listeners are attached.
	 */
	private Scene scene = null;
	
	@Override
	public int contentView() {
		return R.layout.source_item_edit;
	}

	@Override
	public void findViewsById() {
        sourceSwitch = (ImageView) findViewById(R.id.source_switch);
        hdmiSwitch = (ImageView) findViewById(R.id.hdmi_switch);
        hdmi1Switch = (ImageView) findViewById(R.id.hdmi1_switch);
        hdmi2Switch = (ImageView) findViewById(R.id.hdmi2_switch);
        hdmi3Switch = (ImageView) findViewById(R.id.hdmi3_switch);
        hdmi4Switch = (ImageView) findViewById(R.id.hdmi4_switch);
        avSwitch = (ImageView) findViewById(R.id.av_switch);
        av1Switch = (ImageView) findViewById(R.id.av1_switch);
        av2Switch = (ImageView) findViewById(R.id.av2_switch);
        av3Switch = (ImageView) findViewById(R.id.av3_switch);
        av4Switch = (ImageView)findViewById(R.id.av4_switch);
        // Starting on the generic source switch means a handler always has a switch to turn off,
        // even when the stored name matches no branch.
        selectedSwitch = sourceSwitch;

        hdmiRow = findViewById(R.id.hdmi);
        hdmi1Row = findViewById(R.id.hdmi1);
        hdmi2Row = findViewById(R.id.hdmi2);
        hdmi3Row = findViewById(R.id.hdmi3);
        hdmi4Row = findViewById(R.id.hdmi4);
        avRow = findViewById(R.id.av);
        av1Row = findViewById(R.id.av1);
        av2Row = findViewById(R.id.av2);
        av3Row = findViewById(R.id.av3);
        av4Row = findViewById(R.id.av4);
	}

	@Override
	public void initListener() {
		
		// Sends this screen's class name through the shared CommandSender before any scene lookup,
		// so it goes out even when the lookup fails.
		CommandSender.getInstance().sendCommand(getClass().getName());
		
		// The id arrives as a long extra and is narrowed to int, with -1 as the default when the
		// extra is absent.
		scene = DeviceManager.findControllerById((int) getIntent().getLongExtra("scene_id", -1));
		if (scene != null){
			
			// initListener reads the row and switch fields, so it relies on findViewsById having
			// filled them first.
			sourceIndex = scene.getInputIndex();
	        if (sourceIndex >= 0) {
	 
                // All ten rows are hidden first and only those named by the device are shown
                // again; a name that matches none of the ten shows nothing.
                hdmiRow.setVisibility(View.GONE);
                hdmi1Row.setVisibility(View.GONE);
                hdmi2Row.setVisibility(View.GONE);
                hdmi3Row.setVisibility(View.GONE);
                hdmi4Row.setVisibility(View.GONE);
                avRow.setVisibility(View.GONE);
                av1Row.setVisibility(View.GONE);
                av2Row.setVisibility(View.GONE);
                av3Row.setVisibility(View.GONE);
                av4Row.setVisibility(View.GONE);

                // Only the scene's first device is consulted for the available sources.
                Program program = scene.getDeviceAt(0);
                int sourceCount = program.getButtonCount();
                String[] sources = new String[sourceCount];

                // source names are separated by '='
                String str = program.getButtonNames();
                // Example: button names "HDMI1=HDMI2=AV" with a button count of 3 split into
                // {"HDMI1","HDMI2","AV"}, so the hdmi1, hdmi2 and av rows become visible and the
                // other seven stay gone. The loop reads getButtonCount entries of this split
                // result.
                String[] strAry = str.split("=");
                for (int j = 0; j < sourceCount; j ++){
                    String sourceName = strAry[j];
                    // Matching is exact but ignores case, so "hdmi1" shows the HDMI1 row while
                    // "HDMI 1" shows none.
                    if (sourceName.equalsIgnoreCase("HDMI")) {
                        hdmiRow.setVisibility(View.VISIBLE);
                    } else if (sourceName.equalsIgnoreCase("HDMI1")) {
                        hdmi1Row.setVisibility(View.VISIBLE);
                    } else if (sourceName.equalsIgnoreCase("HDMI2")) {
                        hdmi2Row.setVisibility(View.VISIBLE);
                    } else if (sourceName.equalsIgnoreCase("HDMI3")) {
                        hdmi3Row.setVisibility(View.VISIBLE);
                    } else if (sourceName.equalsIgnoreCase("HDMI4")) {
                        hdmi4Row.setVisibility(View.VISIBLE);
                    } else if (sourceName.equalsIgnoreCase("AV")) {
                        avRow.setVisibility(View.VISIBLE);
                    } else if (sourceName.equalsIgnoreCase("AV1")) {
                        av1Row.setVisibility(View.VISIBLE);
                    } else if (sourceName.equalsIgnoreCase("AV2")) {
                        av2Row.setVisibility(View.VISIBLE);
                    } else if (sourceName.equalsIgnoreCase("AV3")) {
                        av3Row.setVisibility(View.VISIBLE);
                    } else if (sourceName.equalsIgnoreCase("AV4")) {
                        av4Row.setVisibility(View.VISIBLE);
                    }
	            }
	            
	            // The stored command name decides which switch starts lit. INPUT and SOURCE keep
	            // the generic switch, and so does a name that matches no branch, which leaves
	            // selectedSwitch on sourceSwitch.
	            String activity = scene.getCommandName(sourceIndex);
	            if (activity.equalsIgnoreCase("INPUT") || activity.equalsIgnoreCase("SOURCE")) {
	                // the source switch stays selected
	            } else if (activity.equalsIgnoreCase("HDMI")) {
	                // Example: a stored name of "hdmi" turns the generic switch off, lights
	                // hdmiSwitch and makes it selectedSwitch, so the first tap on another switch
	                // turns hdmiSwitch off again.
	                sourceSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                    hdmiSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                    selectedSwitch = hdmiSwitch;
	            } else if (activity.equalsIgnoreCase("HDMI1")) {
                    sourceSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                    hdmi1Switch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                    selectedSwitch = hdmi1Switch;
                } else if (activity.equalsIgnoreCase("HDMI2")) {
                    sourceSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                    hdmi2Switch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                    selectedSwitch = hdmi2Switch;
                } else if (activity.equalsIgnoreCase("HDMI3")) {
                    sourceSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                    hdmi3Switch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                    selectedSwitch = hdmi3Switch;
                } else if (activity.equalsIgnoreCase("HDMI4")) {
                    sourceSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                    hdmi4Switch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                    selectedSwitch = hdmi4Switch;
                } else if (activity.equalsIgnoreCase("AV")) {
			            sourceSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
	                    avSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
	                    selectedSwitch = avSwitch;
	            } else if (activity.equalsIgnoreCase("AV1")) {
                    sourceSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                    av1Switch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                    selectedSwitch = av1Switch;
                } else if (activity.equalsIgnoreCase("AV2")) {
                    sourceSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                    av2Switch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                    selectedSwitch = av2Switch;
                } else if (activity.equalsIgnoreCase("AV3")) {
                    sourceSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                    av3Switch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                    selectedSwitch = av3Switch;
                } else if (activity.equalsIgnoreCase("AV4")) {
                    sourceSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                    av4Switch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                    selectedSwitch = av4Switch;
                }
			// All eleven switches get listeners whatever their row's visibility. The generic
			// switch always writes "INPUT", so a scene that stored "SOURCE" is rewritten to
			// "INPUT" when it is chosen.
			sourceSwitch.setOnClickListener(new OnClickListener() {
				public void onClick(View paramView) {
					selectedSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
					sourceSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
					selectedSwitch = sourceSwitch;
		            scene.setCommandName(sourceIndex, "INPUT");
				}
			});
	        // Each handler below writes the same string that the matching branch above compares
	        // against. Once the scene is saved, reopening the screen lights the switch that was
	        // last chosen.
	        hdmiSwitch.setOnClickListener(new OnClickListener() {
	            public void onClick(View paramView) {
	                selectedSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                    hdmiSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                    selectedSwitch = hdmiSwitch;
	                scene.setCommandName(sourceIndex, "HDMI");
	            }
	        });
	        hdmi1Switch.setOnClickListener(new OnClickListener() {
	            public void onClick(View paramView) {
	                selectedSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                    hdmi1Switch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                    selectedSwitch = hdmi1Switch;
	                scene.setCommandName(sourceIndex, "HDMI1");
	            }
	        });
	        hdmi2Switch.setOnClickListener(new OnClickListener() {
	            public void onClick(View paramView) {
	                selectedSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                    hdmi2Switch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                    selectedSwitch = hdmi2Switch;
	                scene.setCommandName(sourceIndex, "HDMI2");
	            }
	        });
	        hdmi3Switch.setOnClickListener(new OnClickListener() {
	            public void onClick(View paramView) {
	                selectedSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                    hdmi3Switch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                    selectedSwitch = hdmi3Switch;
	                scene.setCommandName(sourceIndex, "HDMI3");
	            }
	        });
	        hdmi4Switch.setOnClickListener(new OnClickListener() {
	            public void onClick(View paramView) {
	                selectedSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                    hdmi4Switch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                    selectedSwitch = hdmi4Switch;
	                scene.setCommandName(sourceIndex, "HDMI4");
	            }
	        });
	        avSwitch.setOnClickListener(new OnClickListener() {
	            public void onClick(View paramView) {
	                selectedSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
		            avSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
		            selectedSwitch = avSwitch;
	                scene.setCommandName(sourceIndex, "AV");
	            }
	        });
	        av1Switch.setOnClickListener(new OnClickListener() {
                public void onClick(View paramView) {
                    selectedSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                    av1Switch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                    selectedSwitch = av1Switch;
                    scene.setCommandName(sourceIndex, "AV1");
                }
            });
            av2Switch.setOnClickListener(new OnClickListener() {
                public void onClick(View paramView) {
                    selectedSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                    av2Switch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                    selectedSwitch = av2Switch;
                    scene.setCommandName(sourceIndex, "AV2");
                }
            });
            av3Switch.setOnClickListener(new OnClickListener() {
                public void onClick(View paramView) {
                    selectedSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                    av3Switch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                    selectedSwitch = av3Switch;
                    scene.setCommandName(sourceIndex, "AV3");
                }
            });
            av4Switch.setOnClickListener(new View.OnClickListener()
            {
              public void onClick(View paramAnonymousView)
              {
                selectedSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                av4Switch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                selectedSwitch = av4Switch;
                scene.setCommandName(sourceIndex, "AV4");
              }
            });
	        }
		}
	}
	
    /**
     * Starts the analytics page under "EditSourceSettings", the same name that onPause ends.
     */
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart("EditSourceSettings");
        AnalyticsTracker.onResume(this);
    }
    
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageEnd("EditSourceSettings");
        AnalyticsTracker.onPause(this);
    }

	@Override
	public void initValue() {
		// Only the back button is routed to this activity's onClick; the switches use their own
		// anonymous listeners.
		findViewById(R.id.back_btn).setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:
			// Save before leaving so the command names set by the switch clicks are kept. This is
			// the only call to updateController in this class.
			ServiceLocator.getInstance().getStore().updateController(scene);
			onBackPressed();
			break;
		default:
			break;
		}
	}

}
