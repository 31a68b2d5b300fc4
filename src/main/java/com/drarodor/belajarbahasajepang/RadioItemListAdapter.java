/*
 * Fills the playlist rows for RadioItem entries. Each row is built from the item's title,
 * description and two drawable names, which are resolved at run time. The title gets a suffix when
 * a downloaded audio file of enough length already sits in the lessons directory, and a local file
 * that is too short is deleted. A row is clickable only while its item is live, which is checked
 * against the activity's static list.
 */
package com.drarodor.belajarbahasajepang;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

@SuppressWarnings("SpellCheckingInspection")
public class RadioItemListAdapter extends ArrayAdapter<RadioItem> {
	private Context context;
    private int resource;
    private LayoutInflater inflater;
    /**
     * Taken from RadioPlayerActivity's static list rather than from objects; the activity builds
     * this adapter with that same list, so positions line up with getItem.
     */
    private List<RadioItem> radioList = null;
    /**
     * Static, so it is recomputed, and shared, each time an adapter is built.
     */
    private static String directoryPath;
	
	public RadioItemListAdapter(Context context, int resourceId, List<RadioItem> objects) {
		super(context, resourceId, objects);
		this.resource = resourceId;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		radioList = RadioPlayerActivity.radioList;
		directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + Utilities.getExternalLessonsDir(context);
	}

	@SuppressLint("ViewHolder")
    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, so each row freshly
        // shows the current download state.
        RelativeLayout radioView = (RelativeLayout) inflater.inflate(resource, null);

        RadioItem radioItem = getItem(position);

        // title
        String title = null;

        // the radio link
        String radioLink = radioItem.getRadioPath();
        // The substring keeps the leading "/", so a path ending in "/lesson3.mp3" maps to
        // directoryPath + "/lesson3.mp3".
        String localAudioPath = directoryPath + radioLink.substring(radioLink.lastIndexOf("/"));

        long duration;
        File f = new File(localAudioPath);
        // if we already download a MP3 file?
        if (f.exists()) {
            duration = Utilities.getMp3Duration(localAudioPath);
            // A file shorter than LESSON_DURATION counts as an incomplete download; deleting it
            // means the row shows the plain title and the file can be fetched again.
            if (duration >= Utilities.LESSON_DURATION) {
                title = radioItem.getRadioTitle() + context.getString(R.string.msg_already_downloaded);
            } else {
                // remove invalid file
                f.delete();
                title = radioItem.getRadioTitle();
            }
        } else {
            title = radioItem.getRadioTitle();
        }

        // title
        TextView txtTitle = radioView.findViewById(R.id.radioTitle);
        txtTitle.setText(title);

        // description
        TextView txtDescription = radioView.findViewById(R.id.radioDescription);
        txtDescription.setText(radioItem.getRadioDescription());

        // thumbnail
        ImageView imgThumbnail = radioView.findViewById(R.id.radioThumbnail);
        String url = "drawable/" + radioItem.getRadioThumbnail();
        // getIdentifier looks a drawable up by name, for example "drawable/img0" for the first
        // lesson, and returns 0 when no such resource exists.
        int imageResource = context.getResources().getIdentifier(url, null, context.getPackageName());
        imgThumbnail.setImageResource(imageResource);

        // arrow
        ImageView imgArrow = radioView.findViewById(R.id.arrowImage);
        url = "drawable/" + radioItem.getArrowImage();
        imageResource = context.getResources().getIdentifier(url, null, context.getPackageName());
        imgArrow.setImageResource(imageResource);

        return radioView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows whose item is outside its broadcast times are disabled, so clicks on them never
        // reach onItemClick.
        return radioList.get(position).isLiveTime();
    }
}
