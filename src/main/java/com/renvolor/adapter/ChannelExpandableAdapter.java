/*
 * Backs an expandable list of channel schedules grouped under title strings, with one row per
 * channel showing a three-digit number, name, logo and current program. Group 0 is treated as the
 * favorites. The number badge is activated when the channel's name appears in group 0, tapping the
 * badge adds or removes the channel there, and setChannels replaces group 0's contents in place.
 * Taps on a row, its badge or its program-list button go to an optional ChannelActionListener. The
 * list button also records the channel in the static lastChannelClicked.
 */
package com.renvolor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.renvolor.R;
import com.renvolor.data.remote.HttpRequestTask;
import com.renvolor.tv.ChannelSchedule;
import com.renvolor.tv.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChannelExpandableAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater;
    private List<String> groups;
    private List<List<ChannelSchedule>> children;
    private Context context;
    
    /**
     * Set only when the program-list button is tapped while a listener is registered; it is shared
     * by all instances.
     */
    public static ChannelSchedule lastChannelClicked;
    
    public interface ChannelActionListener {
        public void onChannelClick(ChannelSchedule c);
        public void onChannelCollectChanged(ChannelSchedule c, boolean favorite);
        public void onProgramListClick(ChannelSchedule c, boolean isSell);
    }
    private ChannelActionListener listener;
    private DisplayImageOptions imageOptions;

    @Override
    public Object getChild(int groupPos, int childPos) {
        return getChannel(groupPos, childPos);
    }

    public ChannelExpandableAdapter(Context context, List<String> groups, List<List<ChannelSchedule>> children) {
        super();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.groups = groups;
        this.children = children;
        this.context = context;
        // While loading, the app icon is shown as a placeholder. Images are cached in memory and
        // on disk, scaled exactly to the view, and drawn with corners rounded by 20 pixels.
        imageOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.icon)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .displayer(new RoundedBitmapDisplayer(20))
        .build();
    }

    @Override
    public long getGroupId(int groupPos) {
        return groupPos;
    }

    @Override
    public long getChildId(int groupPos, int childPos) {
        return childPos;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPos) {
        return children.get(groupPos).size();
    }

    @Override
    public Object getGroup(int groupPos) {
        return groups.get(groupPos);
    }

    @Override
    public View getGroupView(int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder = null;
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = inflater.inflate(R.layout.item_choose_program_group_title, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            holder.groupTitle = (TextView)convertView.findViewById(R.id.choose_program_group);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        Object name = getGroup(groupPos);
        String nameStr = name.toString();
        holder.groupTitle.setText(nameStr);
        holder.groupTitle.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            }
        });
        return convertView;
    }

    public ChannelSchedule getChannel(int groupPos, int childPos) {
        return children.get(groupPos).get(childPos);
    }

    @Override
    public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
        // The listeners below are created on every bind and capture this channel, so a recycled
        // view always acts on the channel it currently shows.
        final ChannelSchedule c = children.get(groupPos).get(childPos);
        ChannelViewHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.channellist_assist,  null);
            holder = new ChannelViewHolder();
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.channel_list_layout);
            holder.collectId 		= (TextView) convertView.findViewById(R.id.collect_id);
            holder.channelName 		= (TextView) convertView.findViewById(R.id.channel_name);
            holder.programName 		= (TextView) convertView.findViewById(R.id.channel_program_name);
            holder.programTime 		= (TextView) convertView.findViewById(R.id.channel_program_time);
            holder.logo        		= (ImageView) convertView.findViewById(R.id.tv_icon);
            holder.programListButton 	= (ImageView) convertView.findViewById(R.id.program_list_btn);
            convertView.setTag(holder);
        } else {
            holder = (ChannelViewHolder) convertView.getTag();
        }
        
        String channelId;
        // Pads non-negative ids to three digits: 7 becomes "007" and 42 becomes "042", while 123
        // or longer stay as they are. Negative ids show "?".
        if(c.getChannelId() >= 0){
        	channelId = c.getChannelId().toString();
        	if(channelId.length()==1){
        		channelId = "00"+channelId;
        	}
        	else if(channelId.length()==2){
        		channelId = "0"+channelId;
        	}
        }
        else{
        	channelId = "?";
        }
        holder.collectId.setText(channelId);
        
        // getChannelNames rebuilds the favorite name list on each bind. Matching is by channel
        // name, so any favorite with the same name activates the badge.
        int tempId = getChannelNames().indexOf(c.getChannelName());
        if (tempId != -1) {
            holder.collectId.setActivated(true);
        }else{
        	holder.collectId.setActivated(false);
        }
        final TextView collectView = holder.collectId;
        
        String channelNameStr = c.getChannelName();
        String tempStr = context.getString(R.string.tv_guide_shanghai);
        // Only a name that starts with the prefix string is trimmed. substring(2) drops exactly
        // two characters, so it removes the prefix only when that string is two characters long.
        int str_pos = channelNameStr.indexOf(tempStr);
        if(str_pos == 0) {
            channelNameStr = channelNameStr.substring(2);
        }
        
        holder.channelName.setText(channelNameStr);
        DateTime current = c.getCurrentProgram();
        // The logo URL is built from the plain channel name with a .png suffix and passed through
        // HttpRequestTask.resolveUrl before loading.
        String url = c.getPlainChannelName();
        
        final String imageurl = HttpRequestTask.resolveUrl("http://203.0.113.10/TV-logos/" + url + ".png");
        ImageLoader.getInstance().displayImage(imageurl, holder.logo, imageOptions);
        
        if (current != null) {
            String nameString = current.getLabel();
            // Labels of ten or more characters lose everything up to the first localized colon, or
            // else the first ASCII colon. For example, "News:Evening 7" (14 characters, colon at
            // index 4) becomes "Evening 7". Shorter labels are kept whole.
            int index = nameString.indexOf(context.getString(R.string.tv_guide_colon_zh));
            int colonIndex = nameString.indexOf(":");
            if (nameString.length() >= 10 && index != -1) {
                nameString = nameString.substring(index+1);
            }else if (nameString.length() >= 10 && colonIndex != -1) {
            	nameString = nameString.substring(colonIndex+1);
            }
            holder.programName.setText(nameString);
            holder.programTime.setText(current.formatTime());
        } else {
            holder.programName.setText("");
            holder.programTime.setText("");
        }
        
        holder.layout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChannelClick(c);
                }
            }
        });

        holder.collectId.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Toggles this channel object in group 0 using equals. The listener then gets the
                // opposite of the badge's activation, which still shows the state from the last
                // bind. notifyDataSetChanged rebinds the rows so the badges update.
                if (children.get(0).indexOf(c) != -1) {
                    children.get(0).remove(c);
                } else {
                    children.get(0).add(c);
                }
                if (listener != null) {
                    listener.onChannelCollectChanged(c, !v.isActivated());
                }
                notifyDataSetChanged();
            }
        });

        holder.programListButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                	lastChannelClicked = c;
                    listener.onProgramListClick(c, collectView.isActivated());
                }
            }
        });
        
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return false;
    }

    /**
     * A HashMap serves as a seen-set so each name appears once, in the order first met in group 0;
     * an empty group 0 gives an empty list. Group 0 must exist, or children.get(0) throws.
     */
    public List<String> getChannelNames(){
    	HashMap<String, Integer> map = new HashMap<String,Integer>();
    	List<String> channelNames = new ArrayList<String>();
    	List<ChannelSchedule> favoriteChannels = children.get(0);
    	for(ChannelSchedule s : favoriteChannels){
    		if(!map.containsKey(s.getChannelName())){
    			channelNames.add(s.getChannelName());
    			map.put(s.getChannelName(), 1);
    		}
    	}
    	return channelNames;
    }
    
    /**
     * A null list is ignored. Otherwise group 0's list object is cleared and refilled in place, so
     * anyone holding that list sees the change.
     */
    public void setChannels(List<ChannelSchedule> channels){
        if(channels != null){
            children.get(0).clear();        // first clear children's data
            children.get(0).addAll(channels);	// then add channels
            notifyDataSetChanged();
        }
    }

    public void setListener(ChannelActionListener listener) {
        this.listener = listener;
    }

    class GroupViewHolder {
        TextView groupTitle;
    }

    class ChannelViewHolder {
    	TextView   collectId;
        TextView   channelName;
        TextView   programName;
        TextView   programTime;
        ImageView  programListButton;
        ImageView  logo;
        RelativeLayout layout;
    }
}
