/*
 * Shows a full-screen dialog for choosing the music a pattern plays, from one of five sources: all
 * music, a playlist, an artist, an album or a storage directory. A background LoadMusicTask fills
 * MusicListAdapter with groups (playlists, artists, albums or directories), each mapped by an
 * offset and a count onto one flat list of rows. That list is either a merged MediaStore cursor or
 * an array of file paths. Group and child clicks, and focused rows seen during view binding,
 * update the shared fields groupPosition, childPosition, selectedName and selectedItem.
 * commitSelection copies the chosen group's track ids or paths into the pattern and saves what
 * changed, then finishSelection reports to the host and dismisses. The loaded flag is set when a
 * load ends and gates the buttons and source changes.
 */
package com.belmeria.kaleider;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;


import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class MusicPickerFragment extends androidx.fragment.app.DialogFragment implements View.OnClickListener {
	/**
	 * False before the first load and while a LoadMusicTask is pending; only onPostExecute sets it
	 * true.
	 */
	boolean loaded;
	/**
	 * Index of the chosen spinner entry, matching sourceOptions: 0 all music, 1 playlist, 2
	 * artist, 3 album, 4 directory. It is -1 until setPattern copies it from the pattern.
	 */
	int sourceType;
	Dialog dialog;
	MusicPlayer host;
	KalPatt pattern;
	View contentView;
	Spinner sourceSpinner;
	ArrayList<String> sourceOptions;
	ArrayAdapter<String> sourceAdapter;
	ExpandableListView listView;
	MusicListAdapter adapter;
	Button selectButton, cancelButton;
	TextView statusText;
	/**
	 * -1 means no group or no child is chosen; group 0 is preselected for all music.
	 */
	int groupPosition, childPosition;
	/**
	 * For playlists selectedName holds the playlist id part of the group text; for other grouped
	 * sources it holds the group text itself. selectedItem is the text shown in the status line,
	 * or a chosen child's path.
	 */
	String selectedName, selectedItem;
	String dirPath, dirName;
	/**
	 * Passed to host.reloadTrack by finishSelection; commitSelection sets it once a selection is
	 * stored.
	 */
	boolean confirmed;
	/**
	 * Column order is relied on by index: getString(1) title, 2 artist, 3 album, getInt(4)
	 * duration in ms, getString(5) file path. The playlist query swaps index 0 for the member's
	 * AUDIO_ID.
	 */
	final static String MUSIC_COLUMNS[] = new String[] {
		MediaStore.Audio.AudioColumns._ID,
		MediaStore.Audio.AudioColumns.TITLE,
		MediaStore.Audio.AudioColumns.ARTIST,
		MediaStore.Audio.AudioColumns.ALBUM,
		MediaStore.Audio.AudioColumns.DURATION,
		MediaStore.Audio.AudioColumns.DATA
	};
	
	/**
	 * The no-argument constructor leaves host and pattern null; newInstance fills them afterwards.
	 */
	public MusicPickerFragment() {
		pattern = null;
		host = null;
	}
	
	/**
	 * host and pattern are set on fields, not in an arguments bundle. onCreate reads pattern, so
	 * this has to run before the fragment is created.
	 */
	public static MusicPickerFragment newInstance(MusicPlayer host) {
		MusicPickerFragment picker = new MusicPickerFragment();
		picker.host = host;
		picker.pattern = host.patt;
		return picker;
	}
	
	@Override
	public void onDestroy() { super.onDestroy(); }
	@Override
	public void onDestroyView() {
		// drop the dialog's dismiss message before the view is destroyed
		if ((getDialog() != null) && getRetainInstance()) { getDialog().setDismissMessage(null); }
		super.onDestroyView();
	}
	/**
	 * Clears confirmed so a confirmation from an earlier showing is not reported again.
	 */
	@Override
	public void onResume() { confirmed = false; super.onResume(); }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// dialog and contentView must both be set before setupViews, which returns early if either
		// is null.
		dialog = getDialog();
    	final View frmVw = inflater.inflate(R.layout.muzpick, container, false);
    	dialog.setTitle("Music Selection");
    	// The retained instance keeps host, pattern and the selection fields across a
    	// configuration change, which onConfigurationChanged relies on.
    	setRetainInstance(true);
    	contentView = frmVw.findViewById(R.id.muzpick);
		setupViews();
        return frmVw;
	}
	/**
	 * Restores the source, directory and saved name from the pattern. The music list loads on a
	 * call that finds an adapter while loaded is false: the first, and the first after a rotation.
	 */
	public void setPattern(MusicPlayer player, KalPatt patt) {
		host = player;
		pattern = patt;
		if (pattern == null) { return ; }
		sourceType = pattern.audioSource;
		dirPath = pattern.audioDir;
		selectedName = pattern.audioWhat;
		if (sourceSpinner != null) { sourceSpinner.setSelection(sourceType, true); }
		String status = "All Music";
		// Sources 1 to 4 start with no group chosen and show the saved name. All music and unknown
		// values preselect group 0.
		if ((sourceType > 0) && (sourceType < 5)) {
			groupPosition = -1;
			status = selectedName;
		}
		else { groupPosition = 0; }
		if (statusText != null) { statusText.setText(status); }
		// The adapter stores its own copy of sourceType, which getChild and the load task read.
		if (!loaded && (adapter != null)) {
			adapter.sourceType = sourceType;
			final LoadMusicTask task = new LoadMusicTask();
			task.execute();
			Toast.makeText(getActivity(), "Collecting Music", Toast.LENGTH_SHORT).show();
		}
	}
    /**
     * Builds the five spinner labels in sourceType order and resets the selection state. The
     * directory label gets the saved directory's name appended while that directory still exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        loaded = false;
        confirmed = false;
        setStyle(0, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        sourceOptions = new ArrayList<>();
        sourceOptions.add("All Music");
        sourceOptions.add("Select Playlist");
        sourceOptions.add("Select Artist");
        sourceOptions.add("Select Album");
        dirPath = "";
        dirName = "";
        selectedName = "";
        selectedItem = "";
        String srcDir = "Select Directory";
        if ((pattern != null) && !pattern.audioDir.isEmpty()) {
        	File savedDir = new File(pattern.audioDir);
        	if (savedDir.exists() && savedDir.isDirectory()) {
        		dirPath = pattern.audioDir;
        		dirName = savedDir.getName();
        		srcDir += " (" + dirName + ")";
        	}
        	else {
        		// A saved directory that is gone clears audioDir and turns a directory source
        		// (above 3) back into all music.
        		if (pattern.audioSource > 3) { pattern.audioSource = 0; }
        		pattern.audioDir = "";
        	}
        }
        sourceOptions.add(srcDir);
        groupPosition = -1;
        childPosition = -1;
        // -1 matches no spinner position, so the first real selection counts as a change in
        // SourceSelectedListener.
        sourceType = -1;
    }
    /**
     * Wires the spinner, list and buttons to the current contentView. Its last step calls
     * setPattern, which starts the first load when host and pattern are known.
     */
    void setupViews() {
    	if ((contentView == null) || (dialog == null)) { return; }
    	sourceSpinner = contentView.findViewById(R.id.mpMuzSrc);
		sourceAdapter = null;
		sourceAdapter = new ArrayAdapter<String>(dialog.getContext(), R.layout.wzspinitm, sourceOptions);
    	sourceSpinner.setAdapter(sourceAdapter);
		sourceSpinner.setPrompt("Select Music Source");
		sourceSpinner.setOnItemSelectedListener(new SourceSelectedListener());
		listView = contentView.findViewById(R.id.mpMuzList);
		// Each call makes a fresh, empty adapter, so after a rotation the list stays empty until a
		// new load fills it.
		adapter = new MusicListAdapter(getActivity());
		adapter.sourceType = sourceType;
		if (listView != null) {
			// The list stays disabled until onPostExecute attaches the filled adapter.
			listView.setEnabled(false);
			// A group click toggles the group's expansion and makes it the current choice. Example
			// for a playlist: group text "12%$%Road" gives selectedName "12" and status "Road".
			listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					if ((adapter == null) || !adapter.ready) { return false; }
					if ((adapter.groups == null)) { return false; }
					selectedItem = "";
					MusicPickerFragment.this.groupPosition = groupPosition;
					childPosition = -1;
					listView.setSelectedGroup(groupPosition);
					// A position past the known groups is left to the list's default handling.
					if (groupPosition >= adapter.groups.size()) { return false; }
					if (listView.isGroupExpanded(MusicPickerFragment.this.groupPosition))
						listView.collapseGroup(MusicPickerFragment.this.groupPosition);
					else listView.expandGroup(MusicPickerFragment.this.groupPosition);
					// Only all music, or the unset -1, has no group name; a directory's group name
					// is its path.
					if ((sourceType < 1) || (sourceType > 4)) {
						selectedName = "";
						selectedItem = "All Music";
					}
					else {
						selectedName = adapter.groups.get(groupPosition);
						if (sourceType == 1) {
							// playlist groups are stored as "id%$%name"
							int sepIdx = selectedName.indexOf("%$%");
							if (sepIdx >= 0) {
								selectedItem = selectedName.substring(sepIdx + 3);
								selectedName = selectedName.substring(0, sepIdx);
							}
							else { selectedItem = selectedName; }
						}
						else { selectedItem = selectedName; }
					}
					if (statusText != null) { statusText.setText(selectedItem); }
					return true;
				}
			});
			// Maps the child to its row in the flat list as childOffsets[group] + child. It reads
			// that row's path from cursor column 5 or from paths, and then commits at once without
			// the Select button.
			listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPos, int childPos, long id) {
					int tail = 0;
					if ((adapter == null) || !adapter.ready) { return false; }
					if ((adapter.childOffsets == null)) { return false; }
					selectedItem = "";
					if (groupPos < adapter.childOffsets.length) {
						int childIdx = adapter.childOffsets[groupPos] + childPos;
						if ((sourceType < 4) && (adapter.cursor != null)) {
							if (childIdx < adapter.cursor.getCount()) {
								adapter.cursor.moveToPosition(childIdx);
								selectedItem = adapter.cursor.getString(5);
								childPosition = childPos;
								listView.setSelectedChild(groupPos, childPos, true);
							}
						}
						else if ((sourceType == 4) && (adapter.paths != null)) {
							if (childIdx < adapter.paths.length) {
								selectedItem = adapter.paths[childIdx];
								childPosition = childPos;
								listView.setSelectedChild(groupPos, childPos, true);
							}
						}
					}
					// The status shows the last three path segments. Example: "/a/b/c/d.mp3" finds
					// the slash at 6, then 4 in "/a/b/", then 2 in "/a/", and shows "b/c/d.mp3".
					// An empty selectedItem gives tail 0 and an empty status.
					tail = selectedItem.lastIndexOf("/");
					if (tail >= 1) {
						tail = selectedItem.substring(0, tail - 1).lastIndexOf("/");
						if (tail >= 1) {
							tail = selectedItem.substring(0, tail - 1).lastIndexOf("/");
							if (tail >= 0) { ++tail; }
							else tail = 0;
						}
						else { tail = 0; }
					}
					else { tail = 0; }
					String stat = selectedItem.substring(tail);
					if (statusText != null) { statusText.setText(stat); }
					MusicPickerFragment.this.groupPosition = groupPos;
					commitSelection();
					return true;
				}
			});
		}
		selectButton = contentView.findViewById(R.id.mpSel);
		selectButton.setOnClickListener(this);
		cancelButton = contentView.findViewById(R.id.mpCan);
		cancelButton.setOnClickListener(this);
		statusText = contentView.findViewById(R.id.mpselwhat);
		if ((pattern != null) && (host != null)) { setPattern(host, pattern); }
    }
    /**
     * Also reached from onCancel and the Cancel button, with confirmed as it stands at that
     * moment.
     */
    public void finishSelection() {
    	if (host != null) { host.reloadTrack(confirmed); }
    	dismiss();
    }
    void commitSelection() {
    	if (adapter == null) { return; }
    	if (pattern == null) { return; }
    	// Grouped sources need a chosen group and a non-empty name. The message picks "a" or "an"
    	// by appending "n".
    	if ((sourceType > 0) && ((groupPosition < 0) || selectedName.equals(""))) {
    		String msg = "Please select a";
    		if (sourceType == 1) { msg += " Playlist"; }
    		else if (sourceType == 2) { msg += "n Artist"; }
    		else if (sourceType == 3) { msg += "n Album"; }
    		else { msg += " Directory"; }
    		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    		return;
    	}
	    int groupIndex, groupCount, itemCount;
		// Without group tables it dismisses without storing anything.
		if (adapter.childOffsets == null) { finishSelection(); return; }
		if (adapter.childCounts == null) { finishSelection(); return; }
		groupIndex = 0;
		itemCount = 0;
		// Sources below 4 read from the cursor and source 4 from paths. Any other case returns
		// without dismissing.
		if ((sourceType < 4) && (adapter.cursor != null)) { itemCount = adapter.cursor.getCount(); }
		else if ((sourceType == 4) && (adapter.paths != null)) { itemCount = adapter.paths.length; }
		else { return; }
		if (itemCount < 1) { return; }
		// The default range is the whole list, which is what all music uses.
		groupCount = itemCount;
		if ((sourceType > 0) && (groupPosition < adapter.childOffsets.length)) {
			groupIndex = adapter.childOffsets[groupPosition];
			groupCount = adapter.childCounts[groupPosition];
			// If the group's range runs past the list or is empty, it falls back to all music over
			// every row. Example: 50 rows, offset 45, count 10 gives 55 > 50.
			if (((groupIndex + groupCount) > itemCount) || (groupCount < 1)) {
				sourceType = 0;
				confirmed = false;
				groupIndex = 0;
				groupCount = itemCount;
			}
		}
		// The child index within the group, or -1 when only a group was chosen.
		pattern.audioChoice = childPosition;
		confirmed = true;
		pattern.audioIds = null;
		pattern.audioPaths = null;
		pattern.audioCount = groupCount;
		if ((sourceType < 4) && (adapter.cursor != null)) {
			pattern.audioIds = new int[groupCount];
			int idIdx = -1;
			// A playlist's rows carry the track's id as AUDIO_ID; their _ID is the member row's.
			String idName = (adapter.cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID) > -1)
				? MediaStore.Audio.Playlists.Members.AUDIO_ID : MediaStore.Audio.AudioColumns._ID;
			try { idIdx = adapter.cursor.getColumnIndexOrThrow(idName); }
			catch (Throwable t) { }
			// Copies the ids of rows groupIndex to groupIndex + groupCount - 1 into slots 0
			// onward. Slots whose row is past the cursor keep 0.
			for (int q = 0 ; q < groupCount ; q++) {
				int i = q + groupIndex;
				if (i >= itemCount) { continue; }
				adapter.cursor.moveToPosition(i);
				pattern.audioIds[q] = adapter.cursor.getInt(idIdx);
			}
        }
		else if (adapter.paths != null) {
			pattern.audioPaths = new String[groupCount];
			// For the directory source dirPath becomes the chosen group's absolute path.
			dirPath = adapter.groups.get(groupPosition);
			int pathCount = adapter.paths.length;
			for (int q = 0 ; q < groupCount ; q++) {
				int i = q + groupIndex;
				if (i >= pathCount) { continue; }
				pattern.audioPaths[q] = adapter.paths[i];
			}
		}
		else { return; }
		// Each changed field is saved with its own savePref argument, and savePref(7077) runs on
		// every commit that gets this far.
		if (sourceType != pattern.audioSource) {
			pattern.audioSource = sourceType;
			pattern.savePref(7007);
		}
		if ((sourceType == 4) && !dirPath.equals(pattern.audioDir)) {
			pattern.audioDir = dirPath;
			pattern.savePref(7017);
		}
		if (!selectedName.equals(pattern.audioWhat)) {
			pattern.audioWhat = selectedName;
			pattern.savePref(7070);
		}
		pattern.savePref(7077);
		finishSelection();
	}
	/**
	 * Holds groups that each cover a run of rows in one flat list, located by childOffsets and
	 * childCounts at the group's index. The rows live in cursor for sources 0 to 3 and in paths
	 * for source 4. Every getter returns empty or null until ready is set by onPostExecute.
	 */
	public class MusicListAdapter extends BaseExpandableListAdapter {
		LayoutInflater inflater;
		private MergeCursor cursor;
		private int sourceType;
		private ArrayList<String> groups;
		private int[] childOffsets;
		private int[] childCounts;
		private String[] paths;
		private int count;
		boolean ready;
		private MusicListAdapter(Context context) {
			super();
			this.reset();
			inflater = LayoutInflater.from(context);
		}
		/**
		 * Closes any previous cursor. The load task calls this on its background thread before
		 * rebuilding the tables.
		 */
		private void reset() {
			ready = false;
			if (cursor != null) { cursor.close(); }
			cursor = null;
			count = 0;
			groups = null;
			childOffsets = null;
			childCounts = null;
			paths = null;
		}
		@Override
		public int getGroupCount() {
			if (ready && (groups != null)) { return groups.size(); }
			return 0;
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			if (ready && (childCounts != null) && (groupPosition < childCounts.length)) {
				return childCounts[groupPosition];
			}
			return 0;
		}
		@Override
		public Object getGroup(int groupPosition) {
			if (ready && (groups != null) && (groupPosition < groups.size())) {
				return groups.get(groupPosition);
			}
			return null;
		}
		/**
		 * Returns the child's file path, found by the same offset-plus-index mapping as
		 * onChildClick.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			String filename;
			if (!ready || (childOffsets == null)) { return null; }
			if (groupPosition >= childOffsets.length) { return null; }
			int ddx = childOffsets[groupPosition] + childPosition;
			if ((sourceType < 4) && (cursor != null)) {
				if (ddx >= cursor.getCount()) { return null; }
				cursor.moveToPosition(ddx);
				filename = cursor.getString(5);
			}
			else if (sourceType == 4) {
				filename = "";
				if (paths == null) { return null; }
				if (ddx >= paths.length) { return null; }
				filename = paths[ddx];
			}
			else { return  null; }
			return filename;
		}
		/**
		 * Ids are plain positions and are not stable across reloads, which hasStableIds reports.
		 */
		@Override
		public long getGroupId(int groupPosition) { return groupPosition; }
		@Override
		public long getChildId(int groupPosition, int childPosition) { return childPosition; }
		@Override
		public boolean hasStableIds() { return false; }
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }
		/**
		 * Besides binding a group row, this updates the selection. A focused row becomes the
		 * current choice, parsed as in onGroupClick. A row whose name matches selectedName, or
		 * group 0 for all music, becomes groupPosition, so a restored choice is highlighted after
		 * a load.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View srcVue = convertView;
			if (srcVue == null) {
				srcVue = inflater.inflate(R.layout.muzlstsrc, parent, false);
			}
			if (ready && (srcVue != null) && (groups != null) && (childCounts != null) && (host != null)) {
				String groupName;
				srcVue.setId(-1);
				TextView sTag = srcVue.findViewById(R.id.mzlctg);
				TextView cTag = srcVue.findViewById(R.id.mzlcnt);
				if ((groupPosition < groups.size()) && (groupPosition < childCounts.length)) {
					groupName = groups.get(groupPosition);
					if (srcVue.hasFocus()) {
						MusicPickerFragment.this.groupPosition = groupPosition;
						if ((MusicPickerFragment.this.sourceType < 1) || (MusicPickerFragment.this.sourceType > 4)) {
							selectedName = "";
							selectedItem = "All Music";
						}
						else {
							selectedName = adapter.groups.get(groupPosition);
							if (MusicPickerFragment.this.sourceType == 1) {
								int sepIdx = selectedName.indexOf("%$%");
								if (sepIdx >= 0) {
									selectedItem = selectedName.substring(sepIdx + 3);
									selectedName = selectedName.substring(0, sepIdx);
								}
								else { selectedItem = selectedName; }
							}
							else { selectedItem = selectedName; }
						}
						if (statusText != null) { statusText.setText(selectedItem); }
					}
					if ((sourceType > 0) && (sourceType < 5)) {
						if (sourceType == 1) {
							int sepIdx = groupName.indexOf("%$%");
							if (sepIdx >= 0) {
								// Playlists match on the id part, and only the name after "%$%" is
								// displayed.
								if (groupName.substring(0, sepIdx).equals(selectedName)) { MusicPickerFragment.this.groupPosition = groupPosition; }
								groupName = groupName.substring(sepIdx + 3);
							}
						}
						else if (groupName.equals(selectedName)) { MusicPickerFragment.this.groupPosition = groupPosition; }
					}
					else if (groupPosition == 0) { MusicPickerFragment.this.groupPosition = groupPosition; }
					sTag.setText(groupName);
					// The count shown is the group's row count; for directories that includes
					// every directory below it.
					cTag.setText(Integer.toString(childCounts[groupPosition]));
					if (groupPosition == MusicPickerFragment.this.groupPosition) {
						listView.setSelectedGroup(groupPosition);
					}
				}
			}
			return srcVue;
		}
		/**
		 * Binds a song row from the cursor, or from path segments for the directory source. A
		 * focused row becomes the status text, as in onChildClick but without committing.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View srcVue = convertView;
			if (srcVue == null) {
				srcVue = inflater.inflate(R.layout.muzlstsng, parent, false);
			}
			if (ready && (srcVue != null) && (childOffsets != null) && (host != null)) {
				TextView tTag = srcVue.findViewById(R.id.mzltit);
				TextView aTag = srcVue.findViewById(R.id.mzlart);
				TextView bTag = srcVue.findViewById(R.id.mzlalb);
				TextView dTag = srcVue.findViewById(R.id.mzldur);
				String filename;
				if (groupPosition < childOffsets.length) {
					int ddx = childOffsets[groupPosition] + childPosition;
					if ((MusicPickerFragment.this.sourceType < 4) && (cursor != null)) {
						if (ddx >= cursor.getCount()) { return srcVue; }
						srcVue.setId(ddx);
						cursor.moveToPosition(ddx);
						tTag.setText(cursor.getString(1));
						aTag.setText(cursor.getString(2));
						bTag.setText(cursor.getString(3));
						int duration = cursor.getInt(4);
						// Splits milliseconds into h:mm:ss, or m:ss under an hour. Example:
						// 3725000 gives 1 hour, 2 minutes, 5 seconds, shown as "1:02:05"; 245000
						// gives "4:05".
						int hours = duration / 3600000;
						duration -= hours * 3600000;
						int mins = duration / 60000;
						duration -= mins * 60000;
						duration /= 1000;
						String dString = "";
						if (hours > 0) {
							dString += hours + ":";
							if (mins  < 10) { dString += "0"; }
						}
						dString += mins + ":";
						if (duration < 10) { dString += "0"; }
						dString += duration;
						dTag.setText(dString);
						filename = cursor.getString(5);
                     }
					else if (MusicPickerFragment.this.sourceType == 4) {
						filename = "";
						if (paths == null) { return srcVue; }
						if (ddx >= paths.length) { return srcVue; }
						filename = paths[ddx];
						if (ddx < paths.length) {
							String title, artist, album;
							int head = 0, tail = 0, n = 0;
							// Takes the last three path segments as title, artist and album.
							// Example: "/s/Band/Album/song.mp3" shows title "song.mp3", artist
							// "Album" and album "Band".
							tail = filename.lastIndexOf("/");
							if (tail < 1) {
								title = filename;
								artist = "";
								album = "";
							}
							else {
								title = filename.substring(tail+1);
								n = filename.substring(0, tail).lastIndexOf("/");
								if (n < 1) {
									artist = filename.substring(0, tail);
									album = "";
								}
								else {
									artist = filename.substring(n+1, tail);
									head = filename.substring(0, n).lastIndexOf("/");
									if (head < 1) { album = filename.substring(0, n); }
									else { album = filename.substring(head+1, n); }
								}
							}
							tTag.setText(title);
							aTag.setText(artist);
							bTag.setText(album);
							dTag.setText("");
						}
					}
					else { return srcVue; }
					if (srcVue.hasFocus() && !filename.equals("")) {
						selectedItem = filename;
						int tail = selectedItem.lastIndexOf("/");
						if (tail >= 1) {
							// Same last-three-segments trimming as in onChildClick.
							tail = selectedItem.substring(0, tail-1).lastIndexOf("/");
							if (tail >= 1) {
								tail = selectedItem.substring(0, tail-1).lastIndexOf("/");
								if (tail >= 0) { ++tail; }
								else tail = 0;
							}
							else { tail = 0; }
						}
						else { tail = 0; }
						String stat = selectedItem.substring(tail);
						if (statusText != null) { statusText.setText(stat); }
						listView.setSelectedChild(groupPosition, childPosition, false);
					}
                 }
             }
			return srcVue;
		}
		
	}
	/**
	 * Switching source clears the selection and the list, resets the adapter and starts a new
	 * load.
	 */
	public class SourceSelectedListener implements AdapterView.OnItemSelectedListener {
			
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Ignored while a load runs and when the same source is picked again. setSelection
			// in setPattern also lands here.
			if (loaded && (pattern != null) && (sourceType != position)) {
				sourceType = position;
				selectedName = "";
				if ((sourceType < 1) || (sourceType > 4)) {
					groupPosition = 0;
				}
				else {
					groupPosition = -1;
				}
				childPosition = -1;
				if (listView != null) {
					listView.setEnabled(false);
					// The list is detached first, so it does not read the adapter while reset and
					// the task rebuild its tables.
					listView.setAdapter((ExpandableListAdapter)null);
				}
				if (adapter != null) { adapter.reset(); }
				loaded = false;
				final LoadMusicTask task = new LoadMusicTask();
				task.execute();
				Toast.makeText(getActivity(), "Collecting Music", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// do nothing
		}
		
	}
	@Override
	public void onClick(View V) {
		// Buttons do nothing until a load has ended.
		if (!loaded) { return; }
		final int id = V.getId();
		if (id == R.id.mpSel) { commitSelection(); }
		else if (id == R.id.mpCan) {
			confirmed = false;
			finishSelection();
		}
	}
	/**
	 * A back press or outside touch still reports the current confirmed state to the host before
	 * dismissing.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		finishSelection();
		super.onCancel(dialog);
	}
	/**
	 * Inflates a fresh layout into the dialog and rebinds every view to it; the retained fields
	 * keep the selection.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    	dialog = getDialog();
		dialog.setContentView(R.layout.muzpick);
		contentView = dialog.findViewById(R.id.muzpick);
		// setupViews makes a new, empty adapter; setPattern fills it only while loaded is false
		loaded = false;
		setupViews();
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * doInBackground builds the adapter's groups and rows for the current sourceType off the UI
	 * thread. onPostExecute then marks the adapter ready and attaches it on the UI thread.
	 */
	private class LoadMusicTask extends AsyncTask<Void,Void,Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			Cursor levelCursor;
			if (adapter == null) { return Integer.valueOf(1); }
			if (pattern == null) { return Integer.valueOf(1); }
			adapter.sourceType = sourceType;
			adapter.reset();
			int idColumn, nameColumn;
			// Playlists: one members cursor per playlist, all merged into one cursor in playlist
			// order. Each offset is the running total of the earlier counts; for example, tracks
			// of 3 and 5 give offsets 0 and 3.
			if (sourceType == 1) {
				final String[] PLIST_PROJECTION = new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };
				final Uri media = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
				levelCursor = null;
				try { levelCursor = pattern.context.getContentResolver().query(media, PLIST_PROJECTION, null, null, MediaStore.Audio.Playlists.NAME + " ASC"); }
				catch (Throwable tw) {};
				if (levelCursor == null) { return Integer.valueOf(1); }
				adapter.reset();
				int levelCount = levelCursor.getCount();
				idColumn = -1;
				try { idColumn = levelCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID); }
				catch (Throwable tw) { }
				nameColumn = -1;
				try { nameColumn = levelCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME); }
				catch (Throwable tw) { }
				// With no playlists, or no id column, the load ends with empty tables.
				if ((levelCount < 1) || (idColumn == -1)) { levelCursor.close(); return Integer.valueOf(1); }
				Cursor cursorArray[] = new Cursor[levelCount];
				adapter.groups = new ArrayList<String>();
				adapter.childOffsets = new int[levelCount];
				adapter.childCounts = new int[levelCount];
				int childIndex = 0;
				// Column 0 becomes the member's AUDIO_ID, so rows keep the MUSIC_COLUMNS indexes
				// and commitSelection finds the track id.
				String[] memberColumns = MUSIC_COLUMNS.clone();
				memberColumns[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
				if (levelCursor.moveToFirst()) {
					for (int ppx = 0; ppx < levelCount; ppx++) {
						levelCursor.moveToPosition(ppx);
						long plistId = levelCursor.getLong(idColumn);
						Uri membersUri = null;
						try { membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", plistId); }
						catch (Throwable tw) { }
						if (membersUri == null) { continue; }
						try { cursorArray[ppx] = pattern.context.getContentResolver().query(membersUri, memberColumns, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC"); }
						catch (Throwable tw) { cursorArray[ppx] = null; }
						if (cursorArray[ppx] != null) {
							adapter.groups.add(levelCursor.getString(idColumn) + "%$%" + levelCursor.getString(nameColumn));
							adapter.childOffsets[ppx] = childIndex;
							adapter.childCounts[ppx] = cursorArray[ppx].getCount();
							// Restores the saved playlist by comparing its id with selectedName.
							if (selectedName.equals(levelCursor.getString(idColumn))) { groupPosition = ppx; }
							childIndex += adapter.childCounts[ppx];
						}
					}
				}
				adapter.cursor = new MergeCursor(cursorArray);
				adapter.count = adapter.cursor.getCount();
				levelCursor.close();
			}
			else if (sourceType < 4) {
				final String LEVEL_FIELD[] = new String[] {
					MediaStore.Audio.AudioColumns.ARTIST,
					MediaStore.Audio.AudioColumns.ALBUM,
					MediaStore.Audio.AudioColumns.TITLE
				};
				final String WHERE = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0";
				final Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				String order;
				if (sourceType == 3) { order = LEVEL_FIELD[1] + " ASC, " + LEVEL_FIELD[0] + " ASC, " + LEVEL_FIELD[2] + " ASC"; }
				else { order = LEVEL_FIELD[0] + " ASC, " + LEVEL_FIELD[1] + " ASC, " + LEVEL_FIELD[2] + " ASC"; }
				Cursor cursorArray[] = new Cursor[1];
				cursorArray[0] = null;
				try { cursorArray[0] = pattern.context.getContentResolver().query(media, MUSIC_COLUMNS, WHERE, null, order); }
				catch (Throwable tw) { cursorArray[0] = null; }
				if (cursorArray[0] == null) { return Integer.valueOf(1); }
				cursorArray[0].moveToFirst();
				adapter.reset();
				adapter.groups = new ArrayList<String>();
				int rowCount = adapter.count = cursorArray[0].getCount();
				if (rowCount < 1) { cursorArray[0].close(); return Integer.valueOf(1); };
				boolean noFilter = true;
				if ((sourceType == 2) || (sourceType == 3)) {
					String field = LEVEL_FIELD[0];
					if (sourceType == 3) { field = LEVEL_FIELD[1]; }
					int dx = -1;
					try { dx = cursorArray[0].getColumnIndexOrThrow(field); } catch (Throwable e) { }
					int levelCount = 0;
					int ddx = 0;
					// Two passes over the sorted rows. The first collects each run of equal values
					// (compared ignoring case) as a group; the second records where each run
					// starts and how long it is. Example: artists A, A, B give groups [A, B],
					// offsets [0, 2] and counts [2, 1].
					String level = "<%&>";
					if ((dx > -1) && cursorArray[0].moveToFirst()) {
						for (ddx = 0; ddx < rowCount; ddx++) {
							cursorArray[0].moveToPosition(ddx);
							String value = cursorArray[0].getString(dx);
							if (!value.equalsIgnoreCase(level)) {
								adapter.groups.add(value);
								level = value;
								if (level.equalsIgnoreCase(selectedName)) { groupPosition = levelCount; }
								levelCount++;
							}
						}
					}
					if (levelCount > 0) {
						noFilter = false;
						adapter.childOffsets = new int[levelCount];
						adapter.childCounts = new int[levelCount];
						level = "<%&>";
						ddx = 0;
						int dex = 0;
						int rowsInGroup = 0;
						if (cursorArray[0].moveToFirst()) {
							for (ddx = 0; ddx < rowCount; ddx++) {
								cursorArray[0].moveToPosition(ddx);
								String value = cursorArray[0].getString(dx);
								if (!value.equalsIgnoreCase(level)) {
									if (dex < levelCount) {
										adapter.childOffsets[dex] = ddx;
										if (dex > 0) { adapter.childCounts[dex - 1] = rowsInGroup; }
										++dex;
									}
									level = value;
									rowsInGroup = 0;
								}
								++rowsInGroup;
							}
							if (dex > 0) { adapter.childCounts[dex - 1] = rowsInGroup; }
						}
						adapter.cursor = new MergeCursor(cursorArray);
					}
				}
				// All music, or a grouping that found no values, becomes one "All Music" group
				// over every row.
				if (noFilter) {
					adapter.cursor = new MergeCursor(cursorArray);
					adapter.groups.add("All Music");
					adapter.childOffsets = new int[1];
					adapter.childCounts = new int[1];
					adapter.childOffsets[0] = 0;
					adapter.childCounts[0] = cursorArray[0].getCount();
				}
			}
			else if (sourceType == 4) {
				final String state = Environment.getExternalStorageState();
				if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					return Integer.valueOf(1);
				}
				ArrayList<File> treeRoots = pattern.listStorageRoots();
				if ((treeRoots == null) || (treeRoots.size() < 1)) { return Integer.valueOf(1); }
				File rootFile = treeRoots.get(0);
				ArrayList<String> treeFiles = new ArrayList<String>();
				ArrayList<Integer> fileOffsets = new ArrayList<Integer>();
				ArrayList<Integer> fileCounts = new ArrayList<Integer>();
				ArrayList<File> fileList = new ArrayList<File>();
				final String FEXT[] = new String[] { ".mp3", ".ogg", ".flac", ".aac", ".3gp", ".m4a", ".mid" };
				File treeFile = null;
				boolean longPass = true;
				// depth-first walk: subdirectories are queued in front of the remaining ones
				while (longPass) {
					if (treeRoots.size() < 1) {
						longPass = false;
						continue;
					}
					treeFile = treeRoots.get(0);
					String title = treeFile.getAbsolutePath();
					int fileCount = fileList.size();
					File[] fileArray = treeRoots.get(0).listFiles();
					treeRoots.remove(0);
					int nx = 0;
					int fileFound = 0;
					if (fileArray != null) {
						for (File fx : fileArray) {
							if (!fx.canRead()) { continue; }
							if (fx.isDirectory()) {
								// a hidden subdirectory is passed over
								if (fx.getName().startsWith(".")) { continue; }
								// nx keeps the subdirectories in listing order at the front of the
								// queue. Each directory's subtree is walked before its siblings,
								// so a directory's files and all files below it form one
								// contiguous run in fileList.
								treeRoots.add(nx++, fx.getAbsoluteFile());
								continue;
							}
							String ftitle = fx.getName().toLowerCase();
							// a .nomedia marker ends the scan of this directory and drops its files
							if (ftitle.equals(".nomedia")) {
								fileList.subList(fileCount, fileList.size()).clear();
								fileFound = 0;
								break;
							}
							boolean fileInclude = false;
							for (String ext : FEXT) {
								if (ftitle.endsWith(ext)) {
									fileInclude = true;
									break;
								}
							}
							if (fileInclude) {
								fileList.add(fx);
								++fileFound;
							}
						}
					}
					// Every directory visited gets an entry, even with no files; its offset is
					// where its own files start in fileList.
					treeFiles.add(title);
					fileOffsets.add(Integer.valueOf(fileCount));
					fileCounts.add(Integer.valueOf(fileFound));
				}
				adapter.count = fileList.size();
				if (adapter.count > 0) {
					adapter.paths = new String[adapter.count];
					for (int kx = 0 ; kx < adapter.count ; kx++) {
						adapter.paths[kx] = fileList.get(kx).getAbsolutePath();
					}
					int treeCount = treeFiles.size();
					int dirCount = 0;
					// each directory counts the files of all directories below it
					for (int ppx = 0 ; ppx < treeCount ; ppx++) {
						String ppxFile = treeFiles.get(ppx);
						int fileTotal = fileCounts.get(ppx);
						for (int qqx = 0 ; qqx < treeCount ; qqx++) {
							if (qqx == ppx) { continue; }
							// Appending the separator keeps "/r/ab" from counting as below "/r/a".
							// Example: "/r" with no own files and "/r/a" with 2 gives "/r" a total
							// of 2.
							if (treeFiles.get(qqx).startsWith(ppxFile + File.separator)) {
								fileTotal += fileCounts.get(qqx);
							}
						}
						if (fileTotal > 0) {
							fileCounts.set(ppx, Integer.valueOf(fileTotal));
							++dirCount;
						}
					}
					// Directories whose total is 0 are dropped. Offset plus total covers the
					// directory's own files and then those of every directory below it.
					if (dirCount > 0) {
						adapter.groups = new ArrayList<String>();
						adapter.childOffsets = new int[dirCount];
						adapter.childCounts = new int[dirCount];
						int ddx = 0;
						for (int ppx = 0 ; ppx < treeCount ; ppx++) {
							if (fileCounts.get(ppx) <= 0) { continue; }
							adapter.groups.add(treeFiles.get(ppx));
							adapter.childOffsets[ddx] = fileOffsets.get(ppx);
							adapter.childCounts[ddx] = fileCounts.get(ppx);
							++ddx;
						}
					}
				}
				else {
					// With no files found, one empty group for the root is shown, backed by a
					// single empty path.
					adapter.paths = new String[1];
					adapter.paths[0] = "";
					adapter.groups = new ArrayList<String>();
					adapter.groups.add(rootFile.getAbsolutePath());
					adapter.childOffsets = new int[1];
					adapter.childOffsets[0] = 0;
					adapter.childCounts = new int[1];
					adapter.childCounts[0] = 0;
				}
             }
			return Integer.valueOf(1);
		}
		@Override
		protected void onPostExecute(Integer RESULT) {
			// Set at the end of every load, even one that ended early. Button clicks and source
			// changes wait for it, so none of them meets a half-built adapter.
			loaded = true;
			// The adapter is attached only here, after its tables are complete.
			if ((listView != null) && (adapter != null)) {
				adapter.ready = true;
				listView.setAdapter(adapter);
				listView.setEnabled(true);
			}
		}
		
	}
	
}
