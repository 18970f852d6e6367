/*
 * Shows a full-screen picker dialog for choosing an image from one of four sources: resource
 * drawables listed in the shared KalPatt settings, every image in the MediaStore, one MediaStore
 * bucket (album), or one storage directory walked recursively. The source spinner sets sourceType.
 * ImageListTask then fills imageIds or imagePaths and imageCount in the background, and the grid
 * adapter starts a ThumbnailTask per shown cell to decode a scaled thumbnail. AlbumScanTask and
 * DirScanTask build the lists for the two nested picker dialogs, which write the chosen album or
 * directory straight into this fragment's fields and reload. Tapping a cell stores the choice in
 * settings and its SharedPreferences, then asks the host KalWind to reset its image.
 */
package com.belmeria.kalplus;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belmeria.kaleider.KalPatt;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImagePickFragment extends androidx.fragment.app.DialogFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Host activity, set by newInstance or recovered from getActivity in onCreate and
     * onCreateView; it supplies the content resolver, toasts and the fragment manager for the
     * nested pickers.
     */
    KalWind kalWind = null;
    /**
     * Shared settings object: holds the persisted source, index, directory and album, the resource
     * drawables, the preferences and the cached image lists that commitSelection writes back.
     */
    KalPatt settings = null;
    
    // Current Image Source
    int sourceType = 0; // 0 = Kaleider sample images
                        // 1 = (Local) Gallery All Images
                        // 11 = Gallery Single Album Images
                        // 3 = Directory of Images
    String imageDir;
    /**
     * Last path element of imageDir, used only for the spinner's directory label.
     */
    String dirName;
    /**
     * MediaStore bucket display name used as the filter for source 11; kept as an empty string,
     * never null, once onCreateView has run.
     */
    String albumName;
    /**
     * When true, the spinner has an extra "Gallery Album Images" entry at position 2, so every
     * later entry moves down by one.
     */
    boolean hasAlbum;
    /**
     * When true, the spinner has a "Directory Images" entry just before "Select Directory", at
     * position 3, or 4 when hasAlbum is also true.
     */
    boolean hasDir;
    
    /**
     * Spinner entries in a fixed order: samples, all gallery images, optional album, select album,
     * optional directory, select directory. SourceSelectListener, updateSourceSpinner and both
     * pickers find entries by position in this order, so the order must not change.
     */
    ArrayList<String> sourceLabels;
    ArrayAdapter<String> spinnerAdapter;
    /**
     * Parallel arrays filled by DirScanTask, one path and one image total per folder; null means
     * no scan result, which makes showDirPicker start a scan.
     */
    String[] dirNames;
    int[] dirCounts;
    /**
     * Parallel arrays filled by AlbumScanTask, one bucket name and one image count per album; null
     * makes showAlbumPicker start a scan.
     */
    String[] albumNames;
    int[] albumCounts;
    /**
     * Non-null from the start of a scan until the picker is shown, so repeated taps don't start a
     * second scan while one runs.
     */
    DirScanTask dirScan;
    AlbumScanTask albumScan;
    
    // Image Details
    int selectedIndex;
    /**
     * Number of grid cells, returned by the adapter's getCount. It equals settings.drawableCount
     * for the samples and the length of the MediaStore or path list otherwise.
     */
    int imageCount;
    /**
     * Absolute file paths, filled only for the directory source; grid position i shows
     * imagePaths[i].
     */
    String[] imagePaths;
    /**
     * MediaStore _ID values, filled only for the two gallery sources; ThumbnailTask turns each
     * into a content URI.
     */
    int[] imageIds;
    /**
     * Target thumbnail edge in pixels, recomputed in getView from the grid width before any
     * ThumbnailTask starts, and never below 100.
     */
    int thumbSize;
    
    // Layout Components
    boolean ready;
    /**
     * Passed to KalWind.resetImage when picking ends: commitSelection sets it true, and onResume
     * and the cancel button set it false.
     */
    boolean changed;
    View rootView;
    GridView gridView;
    /**
     * Rebuilt by each setupViews call; loadThumbs on it gates whether getView starts thumbnail
     * loads.
     */
    ImageGridAdapter gridAdapter;
    Spinner sourceSpinner;
    Button galleryAppButton;
    Button cancelButton;
    
    /**
     * Kept so the nested pickers can build a spinner adapter from this dialog's context.
     */
    Dialog dialog;
    
    // Async loaders
    private class DirScanTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Runs on the UI thread after the scan and calls showDirPicker again, which now finds the
		 * arrays set and opens the picker; when the fragment isn't resumed, the result stays
		 * cached for the next request.
		 */
		@Override
		protected void onPostExecute(Integer result) {
		    if (isResumed()) { showDirPicker(); }
		}

		/**
		 * Walks every storage root depth-first and records each visible folder with the number of
		 * qualifying images directly inside it. It then sums each folder's subtree and keeps only
		 * folders whose total is positive. Nulling the arrays first means a run that finds no
		 * roots leaves both null.
		 */
		@Override
		protected Integer doInBackground(Void... z) {
            dirNames = null;
		    dirCounts = null;
			ArrayList<File> files;
		    String parName;
		    String thisName;
		    int parTot;
		    File[] children;
		    boolean halt;

		    // When listStorageRoots gives no roots, the method returns with both arrays still
		    // null.
		    files = settings.listStorageRoots();
		    if ((files == null) || (files.size() < 1)) {
		        return 1;
		    }
		    
            // Kept so the picker can still offer the first root when no folder holds any images.
            File defaultDir = files.get(0);
		    
            ArrayList<String> parentNames = new ArrayList<String>();
	        ArrayList<Integer> parentCounts = new ArrayList<Integer>();
	        
            halt = false;
	        // Each pass takes the head of the queue, lists it, removes it and inserts its
	        // readable, non-hidden subfolders at the front in listing order, j counting the
	        // inserts. The result is a pre-order depth-first walk. Example: root R with subfolders
	        // A and B, where A holds A1, visits R, A, A1, B as the queue goes [R], [A,B], [A1,B],
	        // [B].
	        while (!halt) {
	            if (files.size() < 1) {
	                halt = true;
	                continue;
	            }
	            
	            parName = files.get(0).getAbsolutePath();
	            parTot = 0;

	            children = files.get(0).listFiles();
	            files.remove(0);

	            if (children != null) {
	                int n = children.length;
	                
	                int j = 0;
	                boolean skip = false;
	                for (int i = 0; i < n; i++) {
	                    if (!skip && children[i].canRead()) {
	                        if (children[i].isDirectory()) {
	                            thisName = children[i].getName();
	                            if (!thisName.startsWith(".")) {
	                                files.add(j, children[i].getAbsoluteFile());
	                                j++;
	                            }
	                            // a hidden subfolder is passed over
	                        }
	                        else {
	                            thisName = children[i].getName().toLowerCase();
	                            // A .nomedia file ends this folder and zeroes its own count,
	                            // but subfolders already queued from earlier entries stay queued
	                            // and are still counted.
	                            if (thisName.equals(".nomedia")) {
	                                parTot = 0;
	                                skip = true;
	                                i = n;
	                            }
	                            else if ((thisName.endsWith(".jpg")) || (thisName.endsWith(".png"))) {
	                                // Only .jpg and .png names count, in any letter case since the
	                                // name was lowercased, and only files longer than 22222 bytes.
	                                if (children[i].length() > 22222) {
	                                    parTot++;
	                                }
	                            }
	                        }
	                    }
	                }
	            }
	            
	            // Every visited folder is recorded, even with a zero count, so its images can
	            // still reach its ancestors' totals below.
	            parentNames.add(parName);
	            parentCounts.add(parTot);
	        }
	        
	        // Now count up family totals
	        int k = parentNames.size();
	        int sp = 0;
	        if (k > 0) {
		        for (int i = 0; i < k; i++) {
		            parName = parentNames.get(i);
		            int cnt = parentCounts.get(i);
		            for (int j = 0; j < k; j++) {
		                if (j == i) { continue; }
		                thisName = parentNames.get(j);
		                // Appending the separator stops a sibling that merely shares a prefix,
		                // such as /x/Pics2 under /x/Pics, from being counted.
		                if (thisName.startsWith(parName + File.separator)) {
		                    cnt += parentCounts.get(j);
		                }
		            }

		            // sp counts the folders that end with a positive total; only these are copied
		            // out below.
		            if (cnt > 0) {
	                    parentCounts.set(i, cnt);
		                sp++;
		            }
		        }
	        }
	        
	        // Copies the kept folders in walk order, so parents appear before their subfolders in
	        // the picker.
	        if (sp > 0) {
                dirNames = new String[sp];
                dirCounts = new int[sp];
                
                int cxr = 0;
                for (int i = 0; i < k; i++) {
                    if (parentCounts.get(i) > 0) {
                        dirNames[cxr] = parentNames.get(i);
                        dirCounts[cxr] = parentCounts.get(i);
                        cxr++;
                    }
                }
	        }
	        else {
                // When no folder holds a qualifying image, the picker still gets a single entry,
                // the first storage root, with a count of zero.
                dirNames = new String[1];
                dirCounts = new int[1];
   
	            dirNames[0] = defaultDir.getAbsolutePath();
	            dirCounts[0] = 0;
	        }
	        
	            
			return 1;
		}
    	
    }
    
    /**
     * Builds the album list for AlbumPickerDialog from the MediaStore bucket names, using the same
     * scan-then-reopen handshake as DirScanTask.
     */
    private class AlbumScanTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPostExecute(Integer result) {
		    // Reopens the album picker with the fresh arrays only when the fragment is resumed;
		    // otherwise the arrays stay cached for the next request.
		    if (isResumed()) { showAlbumPicker(); }
		}

		@Override
		protected Integer doInBackground(Void... z) {
		    // Queries every external image sorted by bucket name, then path, and folds each run of
		    // equal bucket names into one album with its row count. Example: Camera, Camera,
		    // Screenshots gives Camera 2 and Screenshots 1. Any failure leaves both arrays null,
		    // so the picker opens empty.
		    albumNames = null;
		    albumCounts = null;
		    Cursor cursor = null;
		    ContentResolver resolver = null;
		    
		    try {
		        resolver = kalWind.getContentResolver();
		    }
		    catch (Throwable t) { }
		    
		    if (resolver != null) {
		        try {
		            String[] columns = new String[] { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA };
		            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " ASC, " + MediaStore.Images.ImageColumns.DATA+" ASC");
		        }
		        catch (Throwable t) { }
		        if (cursor != null) {
		            ArrayList<String> runNames = new ArrayList<String>();
		            ArrayList<Integer> runCounts = new ArrayList<Integer>();
		            // n is the total row count, including rows whose bucket is null; those rows
		            // are skipped below without ending the current run.
		            int n = cursor.getCount();
		            if (n > 0) {
		                String folderName;
		                // The start value only has to differ from the first bucket name. A run is
		                // emitted only when runCount > 0, so no row is ever added for it.
		                String lastName = "<!>";
		                int runCount = 0;

		                int idx = -1;
		                try {
		                    idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		                }
		                catch (Throwable t) { }
		                // A missing bucket column leaves the arrays null.
		                if (idx > -1) {
	                        if (cursor.moveToFirst()) {
				                for (int i = 0; i < n; i++) {
				                    cursor.moveToPosition(i);
				                    folderName = cursor.getString(idx);
				                    // an image with no bucket, such as one at the storage root,
				                    // belongs to no album
				                    if (folderName == null) { continue; }
				                    if (!folderName.equals(lastName)) {
				                        if (runCount > 0) {
				                            runNames.add(lastName);
				                            runCounts.add(runCount);
				                        }
				                        lastName = folderName;
				                        runCount = 0;
				                    }
				                    runCount++;
				                }
			                    // The last run has no following name change to emit it, so it is
			                    // added after the loop.
			                    if (runCount > 0) {
			                        runNames.add(lastName);
			                        runCounts.add(runCount);
			                    }
				        	}
			            	
		                    // When every row had a null bucket, no runs exist and the arrays stay
		                    // null.
		                    int nn = runNames.size();
				            if (nn > 0) {
				                albumNames = new String[nn];
				                albumCounts = new int[nn];
    	                        for (int i = 0; i < nn; i++) {
						            albumNames[i] = runNames.get(i);
						            albumCounts[i] = runCounts.get(i);
    	                        }
    	                    }
		                }
		            }
		            cursor.close();
		        }
		    }
            
			return 1;
		}
    	
    }
    
    /**
     * Rebuilds the image list for the current source off the UI thread; reloadImages detaches the
     * grid first, and onPostExecute reattaches it.
     */
    private class ImageListTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPostExecute(Integer result) {

			if (gridView != null) {
				if (gridAdapter != null) {
				    gridAdapter.loadThumbs = true;
					ready = true;
					gridView.setAdapter(gridAdapter);
					gridView.setEnabled(true);
				}
			}
			if (imageCount < 1) {
			    if (kalWind != null) {
			        Toast.makeText(kalWind, "No Images found! -- Please choose a different Image Source", Toast.LENGTH_LONG).show();
			    }
			    sourceSpinner.requestFocus();
			}
			else {
			    ready = true;
			    if (selectedIndex > -1) {
			        try {
	                    gridView.setSelection(selectedIndex);
	                    gridView.smoothScrollToPosition(selectedIndex);
			        }
			        catch (Throwable t) { }
			    }

			    try {
			       gridView.requestFocus();
			    }
			    catch (Throwable t) { }
			}

		}

		@Override
		protected Integer doInBackground(Void... z) {
		    if (settings == null) { return 1; }
		    
		    imagePaths = null;
            imageIds = null;
		    imageCount = 0;
		    
		    if ((sourceType == 1) || (sourceType == 11)) {
		        ContentResolver resolver = null;
    			Cursor cursor = null;
    			
    			try {
                    resolver = kalWind.getContentResolver();
    			}
    			catch (Throwable t) { }
    			if (resolver == null) { return 1; }

                // The album source keeps only rows whose bucket equals albumName, passed as a
                // selection argument and sorted by path. The all-images query uses the same
                // bucket-then-path order as AlbumScanTask.
                if (sourceType == 11) {
                    String[] columns = new String[] { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
                    String sortOrder = MediaStore.Images.Media.DATA + " ASC";
                    String filterStr = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?";
                    String arg = albumName;
                    try {
                        cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, filterStr, new String[]{arg}, sortOrder);
                    }
                    catch (Throwable t) { }
                }
                else {
                    String[] columns = new String[] { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
                    try {
                        cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " ASC, " + MediaStore.Images.ImageColumns.DATA+" ASC");
                    }
                    catch (Throwable t) { }
                }
    			
    			if (cursor != null) {
    				// imageCount is the cursor's row count; each grid position i maps to row i's
    				// _ID.
    				imageCount = cursor.getCount();
    
    				if (imageCount > 0) {
    					imageIds = new int[imageCount];
    					int c = -1;
    					
    					try {
    						c = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
    					}
    					catch (Throwable t) { }
    					if ((c > -1) && cursor.moveToFirst()) {
    						for (int i = 0; i < imageCount; i++) {
    							cursor.moveToPosition(i);
    							imageIds[i] = cursor.getInt(c);
    						}
    					}
    				}
    
    				cursor.close();
    			}

		    }
		    else {
		        String state = Environment.getExternalStorageState();
		        // The directory source is read only when external storage is mounted, read-only
		        // included; otherwise the list stays empty.
		        if ((Environment.MEDIA_MOUNTED.equals(state)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
		            File imageDirObject = null;
		            
		            if ((imageDir != null) && !imageDir.equals("")) {
		                imageDirObject = new File(imageDir);
		            }
		            if ((imageDirObject == null) || !imageDirObject.exists()) { return 1; }
		            if (!imageDirObject.isDirectory()) { return 1; }
		            
		            ArrayList<String> folderFiles = new ArrayList<String>();
		            ArrayList<File> scanDirs = new ArrayList<File>();
		            File[] children;
		            boolean halt = false;

		            // Same pre-order depth-first walk and same .jpg/.png size filter as
		            // DirScanTask, but it collects the file paths of qualifying images instead of
		            // counting them.
		            scanDirs.add(imageDirObject.getAbsoluteFile());
		            while (!halt) {
			            if (scanDirs.size() < 1) {
			                halt = true;
			                continue;
			            }
			            children = scanDirs.get(0).listFiles();
			            
			            scanDirs.remove(0);
			            if (children != null) {
			            	String thisName;
		                    int k = children.length;
		                    
		                    int j = 0;
		                    // Index in folderFiles where this folder's own images begin, so a
		                    // .nomedia marker can remove exactly those.
		                    int first = folderFiles.size();
		                    boolean skip = false;
		                    for (int i = 0; i < k; i++) {
		                        if (!skip && children[i].canRead()) {
		                            if (children[i].isDirectory()) {
		                                thisName = children[i].getName();
		                                if (!thisName.startsWith(".")) {
		                                    scanDirs.add(j, children[i].getAbsoluteFile());
		                                    j++;
		                                }
		                                // a hidden subfolder is passed over
		                            }
		                            else {
		                                thisName = children[i].getName().toLowerCase();
		                                // A .nomedia file stops this folder's remaining entries
		                                // and drops its images taken before it, as DirScanTask
		                                // zeroes its count. Subfolders taken before it are kept.
		                                if (thisName.equals(".nomedia")) {
		                                    folderFiles.subList(first, folderFiles.size()).clear();
		                                    skip = true;
		                                    i = k;
		                                }
		                                else if ((thisName.endsWith(".jpg")) || (thisName.endsWith(".png"))) {
		                                    if (children[i].length() > 22222) {
		                                        folderFiles.add(children[i].getAbsolutePath());
		                                    }
		                                }
		                            }
		                        }
		                    }
		                }
		            } // while

		            // The grid shows paths in walk order: each folder's images, then its
		            // subfolders' images.
		            if (folderFiles.size() > 0) {
		                imageCount = folderFiles.size();
		                imagePaths = new String[imageCount];
		                for (int i = 0; i < imageCount; i++) {
		                    imagePaths[i] = folderFiles.get(i);
		                }
		            }
		        }
		    }
					
			return 1;
		}
    	
    }
    
	
	/**
	 * Finds the thumbnail task bound to a grid cell through its placeholder drawable. It returns
	 * null once the cell shows a finished bitmap, because setImageBitmap replaces the placeholder,
	 * and also when the task has already been collected.
	 */
	private static ThumbnailTask taskOf(ImageView imageView) {
		if ( imageView != null ) {
			final Drawable drawable = imageView.getDrawable();

			if ( drawable instanceof TaskDrawable ) {
				final TaskDrawable taskDrawable = (TaskDrawable)drawable;
				return taskDrawable.getTask();
			}
		}

		return null;
	}

	/**
	 * Returns false when the cell already has a pending load for the same position, so no
	 * duplicate starts. A recycled cell's task for another position is cancelled and true is
	 * returned. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its stale
	 * bitmap is never shown.
	 */
	public static boolean cancelPreviousLoad(int position, ImageView imageView) {
		final ThumbnailTask task = taskOf(imageView);

		if ( task != null ) {
			if ( task.position == position ) {
				return false;
			}
			task.cancel(true);
		}

		return true;
	}
	
    /**
     * Wires the activity and its settings before the fragment is shown; a recreated instance lacks
     * these and recovers them in onCreate or onCreateView.
     */
    public static ImagePickFragment newInstance (KalWind wind) {
    	ImagePickFragment frag = new ImagePickFragment();
    	frag.kalWind = wind;
    	frag.settings = frag.kalWind.settings;

    	return frag;
    }
    
    @Override
    public void onDestroy() {
    	
    	super.onDestroy();
    }
    
    @Override
    public void onDestroyView() {
        // a retained dialog must not send its dismiss message when the view goes away
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
    
    /**
     * Each time the dialog comes back, it starts with no pending change to report.
     */
    @Override
    public void onResume() {

        changed = false;
        
        super.onResume();
    }

	/**
	 * Turns spinner positions into actions, using the label order built in onCreateView: "Select"
	 * entries open the pickers, and the other entries switch sourceType.
	 */
	public class SourceSelectListener implements AdapterView.OnItemSelectedListener {
		
	    /**
	     * The "Select Gallery Album" entry is at 2, or 3 with an album entry; "Select Directory"
	     * is at 3, plus one for each of the album and directory entries. Example with both: 0
	     * samples, 1 all, 2 album, 3 select album, 4 directory, 5 select directory.
	     */
	    @Override
	    public void onItemSelected(AdapterView<?> parent,
	                                      View view, int position, long rowid) {
	    	if (!ready) { return; }
            if (settings == null) {
                return;
            }
	    	
	    	int idx;
	    	
	    	idx = 2;
	    	if (hasAlbum) { idx++; }
	    	if (position == idx) {
	    	    showAlbumPicker();
	    	    return;
	    	}
	    	idx = 3;
            if (hasAlbum) { idx++; }
            if (hasDir) { idx++; }
            if (position == idx) {
                showDirPicker();
                return;
            }
            
	    	// Positions 0 and 1 map directly to sources 0 and 1, the album entry at 2 maps to 11,
	    	// and the directory entry at 3 or 4 maps to 3.
	    	int src = 0;
	    	if (position < 2) {
	    	    src = position;
	    	}
	    	else { // gallery images
	    	    idx = 3;
	    	    if (hasAlbum) {
	    	    	if (position == 2) {
	    	    	    src = 11;
	    	    	}
	    	        idx++;
	    	    }
	    	    if (hasDir && position == idx) {
	    	    	src = 3;
	    	    }
	    	}
	    	// Only a real change of source clears the selection and reloads; reselecting the
	    	// current source leaves the grid untouched.
	    	if (sourceType != src) {
	    		sourceType = src;
				selectedIndex = -1;

	    		if (sourceType > 0) {
    		    	imageCount = 0;
			        reloadImages();
		    	}
		    	else {
			        // The sample images need no background listing: the grid is detached, the
			        // count set from settings, and the adapter reattached so the grid picks up the
			        // new count at once.
			        if (gridView != null) {
			            gridView.setEnabled(false);
					    gridView.setAdapter(null);
				        gridView.invalidateViews();
			        }
			        if (gridAdapter != null) {
			        	gridAdapter.stopLoading();
			        }
	    	        imageCount = settings.drawableCount;
			        if (gridView != null) {
					    if (gridAdapter != null) {
						    gridAdapter.loadThumbs = true;
							gridView.setAdapter(gridAdapter);
							gridView.setEnabled(true);
						}
			        }
		    	}
	    		
			}

    	}

		@Override
        public void onNothingSelected(AdapterView<?> parent) {
		}
		
    }
    
    /**
     * Placeholder shown in a cell while its thumbnail loads. It carries a weak reference to the
     * task, so taskOf can find the task without keeping it alive.
     */
    static class TaskDrawable extends BitmapDrawable {
		private final WeakReference<ThumbnailTask> taskRef;

		TaskDrawable(Resources res, Bitmap bitmap, ThumbnailTask tTask) {
			super(res, bitmap);
			taskRef = new WeakReference<ImagePickFragment.ThumbnailTask>(tTask);
		}

		ThumbnailTask getTask() {
			return taskRef.get();
		}
	}
    
    /**
     * Decodes one grid thumbnail off the UI thread and puts it into its cell only if the cell view
     * still exists.
     */
    class ThumbnailTask extends AsyncTask<Integer, Void, Bitmap> {
    	int position = 0;
		private final WeakReference<ImageView> viewRef;

		ThumbnailTask (ImageView imageView) {
			viewRef = new WeakReference<ImageView>(imageView);
		}
		 
		@Override
		protected Bitmap doInBackground(Integer... params) {
		    BitmapFactory.Options options;
		    Uri uri;
		    InputStream input;
		    Bitmap bitmap;
		    boolean success;
		    boolean isContent = false;
		    int imgId = 0;
		    boolean isSD = false;
		    String imPath = "";
		    boolean isResource = false;
		    
		    // loadThumbnail sets position before the task is queued, so cancelPreviousLoad can
		    // compare against it while the task still waits to run.
		    position = params[0];

		    // imageIds is checked before imagePaths because ImageListTask leaves at most one of
		    // them set.
		    if (sourceType > 0) {
		    	if ((position >= 0) && (position < imageCount)) {
	            	if (imageIds != null) {
	            	    if (position < imageIds.length) {
	            	        imgId = imageIds[position];
	            	        isContent = true;
	            	    }
	            	}
	                else if ((imagePaths != null) && (position < imagePaths.length)) {
	                	imPath = imagePaths[position];
	                	isSD = true;
	                }
	                if (!isContent && !isSD) {
	                    return null;
	                }
		    	}
	            else {
	                return null;
	            }
		    }
		    else {
		    	if ((position >= 0) && (position < settings.drawableCount)) {
		    		isResource = true;
		    	}
		    	else {
		    		return null;
		    	}
		    }

		    success = false;
		    options = new BitmapFactory.Options();
		    // The first pass only fills outWidth and outHeight; no pixels are decoded.
		    options.inJustDecodeBounds = true;
		    options.inScaled = false;
		    bitmap = null;

			if (isContent) {
			    uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imgId);
				
				success = false;
				input = null;
				try {
					input = settings.context.getContentResolver().openInputStream(uri);
				    success = true;
				}
				catch (Throwable fnf) { }
                if (success) {
                    try {
                        bitmap = BitmapFactory.decodeStream(input, null, options);
                    }
                    catch (Throwable e) {
                        success = false;
                    }
                    finally {
                        try { input.close(); } catch (Throwable e) { }
                    }
                }
			}
			else if (isSD) {
				try {
					bitmap = BitmapFactory.decodeFile(imPath, options);
					success = true;
				}
				catch (Throwable e) { }
			}
			else if (isResource) {
				try {
			        bitmap = BitmapFactory.decodeResource(settings.resources, settings.drawableIds[position], options);
			        success = true;
				}
				catch (Throwable e) { }
			}
			
			if (!success) { 
                if (bitmap != null) {
                    bitmap.recycle();
                }
			    return null;
			}
			
			int w = options.outWidth;
			int h = options.outHeight;
			if ((w < 4) || (h < 4)) {
	            if (bitmap != null) {
	                bitmap.recycle();
	            }
			    return null;
			}
			
		    int appxSize = 0;
		    
		    // The sample factor is the smaller of w/thumbSize and h/thumbSize, at least 1, so the
		    // shorter side stays near thumbSize. Example: 4000x3000 with thumbSize 200 gives 20
		    // and 15, so 15, for about 266x200.
		    if ((w > thumbSize) || (h > thumbSize)) {
		        int scale = w / thumbSize;
		        int hs = h / thumbSize;
		        if (scale > hs) { scale = hs; }
		        if (scale < 1) { scale = 1; }
		        appxSize = scale;
		    }
		    else {
		        appxSize = 1;
		    }
		    
            options.inScaled = false;
		    options.inJustDecodeBounds = false;
		    options.inSampleSize = appxSize;
            options.inDither = true;

		    // The second pass decodes the pixels with the sample factor, reading the source again
		    // the same way as the first pass.
		    success = false;
			if (isContent) {
			    uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imgId);
			    input = null;
				try {
					input = settings.context.getContentResolver().openInputStream(uri);
				    success = true;
				}
				catch (Throwable fnf) { }
                if (success) {
                    try {
                        bitmap = BitmapFactory.decodeStream(input, null, options);
                    }
                    catch (Throwable e) {
                        success = false;
                    }
                    finally {
                        try { input.close(); } catch (Throwable e) { }
                    }
                }
			}
			else if (isSD) {
				try {
					bitmap = BitmapFactory.decodeFile(imPath, options);
					success = true;
				}
				catch (Throwable e) { }
			}
			else if (isResource) {
				try {
			        bitmap = BitmapFactory.decodeResource(settings.resources, settings.drawableIds[position], options);
			        success = true;
				}
				catch (Throwable e) { }
			}
            
            if (success && (bitmap != null)) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                if ((width < 4) || (height < 4)) {
                    bitmap.recycle();
                    return null;
                }
                float fw = width;
                float fh = height;
                float aspect = fw / fh;
                int newW = 0;
                int newH = 0;
                // A landscape image gets its width capped at thumbSize. Otherwise the height is
                // capped, and the width follows from the aspect ratio, rounded. Example: 150x200
                // with thumbSize 180 gives newH 180 and newW 135.
                if (aspect > 1) {
                    newW = (width <= thumbSize) ? width : thumbSize;
                }
                else {
                    newH = (height <= thumbSize) ? height : thumbSize;
                    newW = (int) (newH * aspect + 0.5F);
                }
                // A floor of 10 keeps the scale above zero for very narrow images.
                if (newW < 10) { newW = 10; }
                
                // The uniform scale is newW over the decoded width, applied to both axes. Example:
                // 266x200 with thumbSize 200 gives 200/266, for 200x150.
                aspect = newW / fw;
                
                Matrix matrix = new Matrix();
                matrix.setScale(aspect, aspect);

                // Scale down and copy as a mutable ARGB_8888 bitmap
                Bitmap cb = null;
                try {
                	cb = Bitmap.createBitmap(bitmap, 0, 0,
                			width, height, matrix, true).copy(Bitmap.Config.ARGB_8888, true);
                }
                catch (Throwable t) { }
                // copy always makes a separate bitmap, so recycling the decoded source here cannot
                // free the thumbnail being returned.
                bitmap.recycle();
                if ((cb != null) && ((cb.getWidth() < 1) || (cb.getHeight() < 1))) {
                    cb.recycle();
                    cb = null;
                }
        		return cb;
            }
            else if (bitmap != null) {
                bitmap.recycle();
            }
			
			return null;
		}
		
		 @Override
		 protected void onPostExecute(Bitmap thumb) {
			// The view is held weakly, so a cell discarded while its thumbnail decoded is skipped.
			if ( viewRef != null && thumb != null ) {
				final ImageView imageView = viewRef.get();
				if ( imageView != null ) {
					imageView.setImageBitmap(thumb);
				}
			}
	     }
	}
    
    /**
     * Grid adapter whose count follows the fragment's imageCount; it starts thumbnail loads only
     * while loadThumbs is true, so reloadImages can pause them.
     */
    private class ImageGridAdapter extends BaseAdapter {
        private final Context context;
        public boolean loadThumbs = false;

        ImageGridAdapter(Context ctx) {
            context = ctx;
        }
        
        /**
         * Stops new loads from later getView calls; tasks already running finish or are cancelled
         * by cell reuse.
         */
        void stopLoading() {
        	loadThumbs = false;
        }

        @Override
        public int getCount() {
            return imageCount;
         }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
		    
    	@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            int width = 100;
            
            if (gridView != null) {
            	try {
            		width = gridView.getWidth();
            	}
            	catch (Exception bleh) { }
            }
            thumbSize = width / 4 - 4;
            if (thumbSize < 100) { thumbSize = 100; }

            if ((convertView != null) || (context == null)) {
                view = convertView;
            }
            else {
                view = new ImageView(context);
                ((ImageView)view).setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setLayoutParams(new android.widget.AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
                ((ImageView)view).setAdjustViewBounds(true);
            }
            
            if (loadThumbs) {
                loadThumbnail(position, (ImageView) view);       		
            }
            
            return view;
        }
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		dialog = getDialog();
		// The title feature must be requested before the dialog gets its content.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View v = inflater.inflate(R.layout.imgpick, container, false);
		setRetainInstance(true);

	    rootView = v.findViewById(R.id.ipMain);

	    ready = false;
        changed = false;
	    
	    // After recreation the fields set by newInstance are gone and are taken from the activity;
	    // without them only the bare layout is returned.
	    if ((kalWind == null) || (settings == null)) {
	        kalWind = (KalWind) getActivity();
	        if (kalWind != null) { settings = kalWind.settings; }
            if ((kalWind == null) || (settings == null)) {
                return v;
            }
	        
	    }

	    sourceType = settings.imageSource;

	    imageDir = settings.imageDir;
	    albumName = settings.albumName;

	    dirName = "";
        hasDir = false;
	    hasAlbum = false;
	    
	    // Nulls become empty strings, so later equals and isEmpty calls always get a string.
	    if (imageDir == null) { imageDir = ""; }
	    if (albumName == null) { albumName = ""; }
        
        if (!imageDir.isEmpty()) {
            File dirChk = new File(imageDir);
	        if (dirChk.exists() && dirChk.isDirectory()) {
	            dirName = dirChk.getName();
	            hasDir = true;
	        }
	        else {
	            // A directory that no longer exists sends a directory source back to the sample
	            // images. An album source does not depend on it.
	            if (sourceType == 3) { sourceType = 0; }
	            imageDir = ""; 
	        }
        }
	    
        if (!albumName.isEmpty()) {
            hasAlbum = true;
        }
        
        // Label order is fixed; SourceSelectListener, updateSourceSpinner and both pickers rely on
        // these positions.
        sourceLabels = new ArrayList<String>();
        sourceLabels.add("Kaleider Sample Images");
        sourceLabels.add("Gallery All Images");
        if (hasAlbum) {
            sourceLabels.add("Gallery Album Images (" + albumName + ")");
        }
        sourceLabels.add("Select Gallery Album");
        if (hasDir) {
            sourceLabels.add("Directory Images (" + dirName + ")");
        }
        sourceLabels.add("Select Directory");

	    // Scan results are cleared, so each new view rescans albums and directories when a picker
	    // is first opened.
	    dirNames = null;
        dirCounts = null;
        albumNames = null;
        albumCounts = null;
        
        imageCount = 0;
        imagePaths = null;
        imageIds = null;
        
	    if (sourceType > 0) {
	        selectedIndex = settings.imageIndex;
	        
	        if (settings.imageCount > 0) { // avoid rechecking image presence if we possibly can
	            // The cached lists are copied, so later edits here don't change the settings'
	            // arrays until commitSelection writes them back.
	            if (settings.imageIds != null) {
	                imageCount = settings.imageIds.length;
	                imageIds = new int[imageCount];
	                for (int i = 0; i < imageCount; i++) {
	                    imageIds[i] = settings.imageIds[i];
	                }
	            }
	            else if (settings.imagePaths != null) {
	                imageCount = settings.imagePaths.length;
	                imagePaths = new String[imageCount];
	                for (int i = 0; i < imageCount; i++) {
	                    imagePaths[i] = settings.imagePaths[i];
	                }
	            }
	        }
	        
	        // With no cached list, the images are listed again in the background; the grid stays
	        // empty until that finishes.
	        if (imageCount < 1) {
	            reloadImages();
	        }
	    }
	    else {
            imageCount = settings.drawableCount;
	        selectedIndex = settings.drawableIdx;
	    }
	
		// An index outside the current list becomes -1, meaning no preselected cell.
		if ((selectedIndex < 0) || (selectedIndex >= imageCount)) {
        	selectedIndex = -1;
		}
		setupViews();

		// The sample images are listed already, so thumbnails start and the grid scrolls to the
		// saved drawable index straight away.
		if (sourceType < 1) {
			ready = true;
			gridAdapter.loadThumbs = true;
			if (selectedIndex > -1) {
				gridView.setSelection(selectedIndex);
				gridView.smoothScrollToPosition(selectedIndex);
			}
		}

	    if (imageCount > 0) {
	        gridAdapter.loadThumbs = true;
	        gridView.requestFocus();
	    }
	    else {
	        sourceSpinner.requestFocus();
	    }

    	return v;
    }
    
    /**
     * Puts a placeholder that points at the new task into the cell before starting it, so a later
     * getView on the same cell can find and cancel that task.
     */
    public void loadThumbnail(int position, ImageView imageView) {
		if (cancelPreviousLoad(position, imageView)) {
			final ThumbnailTask task = new ThumbnailTask(imageView);
			final TaskDrawable placeholder = new TaskDrawable(settings.resources, null, task);
			task.position = position;
			
			imageView.setImageDrawable(placeholder);
			task.execute(position);
		}
	}
    
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        setHasOptionsMenu(true);
        // Shows the picker full-screen without a title bar.
        setStyle(0, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        
        if ((kalWind == null) || (settings == null)) {
            kalWind = (KalWind) getActivity();
	        if (kalWind != null) { settings = kalWind.settings; }
        }    
    }

    /**
     * Detaches the grid and pauses thumbnail loads while ImageListTask replaces imageIds,
     * imagePaths and imageCount; its onPostExecute reattaches the adapter.
     */
    public void reloadImages() {
        if (gridView != null) {
            gridView.setEnabled(false);
            gridView.setAdapter(null);
        }
        if (gridAdapter != null) {
        	gridAdapter.stopLoading();
        }
	    ImageListTask task = new ImageListTask();
	    task.execute();
    }
    
    /**
     * Builds a new grid adapter, spinner and button handlers on the current rootView; it is called
     * from onCreateView and again after a configuration change. It ends in updateSourceSpinner,
     * which sets ready.
     */
    void setupViews() {
	
	    ready = false;
	    
	    gridAdapter = null;
	    
	    if (kalWind==null) { return; }
	
	    gridAdapter = new ImageGridAdapter(kalWind);
		gridView = rootView.findViewById(R.id.ipImgGrid);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(this);

	    sourceSpinner = rootView.findViewById(R.id.ipImgSrc);
	    spinnerAdapter = null;
		spinnerAdapter = new ArrayAdapter<String>(kalWind, R.layout.wzspinitm, sourceLabels);
		sourceSpinner.setAdapter(spinnerAdapter);
		sourceSpinner.setPrompt("Select Image Source");
		sourceSpinner.setOnItemSelectedListener(new SourceSelectListener());
		
	    galleryAppButton = rootView.findViewById(R.id.ipGalApp);
		galleryAppButton.setOnClickListener(this);

        cancelButton = rootView.findViewById(R.id.ipCanIt);
        cancelButton.setOnClickListener(this);
        
        updateSourceSpinner();
    }
    
    /**
     * Takes the activity again, since the stored one may belong to a recreated instance, and
     * passes on whether a new image was committed.
     */
    public void finishPicking() {
        kalWind = (KalWind) getActivity();
        kalWind.resetImage(changed);
        dismiss();
    }
	
    void showAlbumPicker() {
        
        // Albums are scanned once and reused while the fields stay set. The scan runs in the
        // background and calls here again when it ends, so the picker opens with the arrays
        // filled.
        if (((albumNames == null) || (albumCounts == null)) && (albumScan == null)) {
            albumScan = new AlbumScanTask();
            albumScan.execute();
            Toast.makeText(kalWind, "Collecting Gallery Albums", Toast.LENGTH_SHORT).show();
            return;
        }
        // Clearing the scan marker lets a later request rescan if the arrays are cleared again.
        albumScan = null;
        
        androidx.fragment.app.FragmentManager manager = kalWind.getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = manager.beginTransaction();
        // Any picker already shown under this tag is removed first, so only one is open, and the
        // back stack entry lets Back close it.
        Fragment prev = manager.findFragmentByTag("pkglab");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack("pkglab");
        
        AlbumPickerDialog ipd = AlbumPickerDialog.newInstance(this);
        ipd.show(ft, "pkglab");
        
    }

    void showDirPicker() {
        
        // Directories are scanned once and reused while the fields stay set. The scan runs in
        // the background and calls here again when it ends, so the picker opens with the arrays
        // filled.
        if (((dirNames == null) || (dirCounts == null)) && (dirScan == null)) {
            dirScan = new DirScanTask();
            dirScan.execute();
            Toast.makeText(kalWind, "Collecting Image Directories", Toast.LENGTH_SHORT).show();
            return;
        }
        // Same handshake as showAlbumPicker: clearing the marker allows a later rescan.
        dirScan = null;
        
        androidx.fragment.app.FragmentManager manager = kalWind.getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = manager.beginTransaction();
        Fragment prev = manager.findFragmentByTag("pkimdr");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack("pkimdr");
        
        DirPickerDialog ipd = DirPickerDialog.newInstance(this);
        ipd.show(ft, "pkimdr");
        
    }
    
    /**
     * Only a selection inside the current list is committed. The index goes to imageIndex for
     * gallery and directory sources and to drawableIdx for the samples. The source, directory and
     * album are written to preferences only when they differ from settings.
     */
    void commitSelection() {
        if (selectedIndex <= -1) { return; }
        if (sourceType > 0) {
            if (selectedIndex >= imageCount) { return; }
            settings.imageIndex = selectedIndex;
        }
        else {
            if (selectedIndex >= settings.drawableCount) { return; }
            settings.drawableIdx = selectedIndex;
        }

        SharedPreferences.Editor editor = settings.prefs.edit();
        boolean prefChange = false;
        if (sourceType != settings.imageSource) {
            settings.imageSource = sourceType;
            editor.putInt("ImgSrc", sourceType);
            prefChange = true;
        }
        if (!imageDir.equals(settings.imageDir)) {
            settings.imageDir = imageDir;
            editor.putString("ImgDir", imageDir);
            prefChange = true;
        }
        if (!albumName.equals(settings.albumName)) {
            settings.albumName = albumName;
            editor.putString("GalAlb", albumName);
            prefChange = true;
        }
        // The index alone may have changed, so the host is told to reset its image even without a
        // preference change.
        changed = true;

        if (prefChange) {
            editor.apply();
            
            // After a source, directory or album change, the new list is cached in settings so the
            // next onCreateView can skip a reload. Copies are stored, not this fragment's arrays.
            if (sourceType > 0) {
                settings.imageCount = imageCount;
                settings.imageIds = null;
                settings.imagePaths = null;

                if (imageIds != null) {
                    int n = imageIds.length;
                    settings.imageCount = n;
                    settings.imageIds = new int[n];
                    for (int i = 0; i < n; i++) {
                        settings.imageIds[i] = imageIds[i];
                    }
                }
                else if (imagePaths != null) {
                    int n = imagePaths.length;
                    settings.imageCount = n;
                    settings.imagePaths = new String[n];
                    for (int i = 0; i < n; i++) {
                        settings.imagePaths[i] = imagePaths[i];
                    }
                }
            }
            
        }
            
        finishPicking();
    }
    
    /**
     * Maps sourceType back to a spinner position: 0 and 1 stay, 11 with an album entry gives 2,
     * and 3 with a directory entry gives 3 plus one if the album entry exists. Anything else
     * selects position 0, though sourceType itself is left unchanged.
     */
    public void updateSourceSpinner() {
    	int s = sourceType;
    	
    	if (sourceType >= 2) {
        	if (hasAlbum && (sourceType == 11)) {
        		s = 2;
        	}
        	else {
        		s = 0;
    			if (hasAlbum) { s = 1; }
        		if (hasDir && (sourceType < 11)) { s += 3; }
        		else { s = 0; }
        	}
    	}
    	sourceSpinner.setSelection(s);
    	ready = true;
    }
	
	@Override
	public void onCancel (DialogInterface dialog) {
	    finishPicking();

		super.onCancel(dialog);
    }
	
    @Override
    public void onClick(View v) {
    	if (!ready) { return; }
    	
    	int id = v.getId();

    	if (id == R.id.ipGalApp) {
            kalWind = (KalWind) getActivity();
    		kalWind.pickImage();
    		dismiss();
    	}
    	else if (id == R.id.ipCanIt) {
    	    // Cancel hands no change on to resetImage.
    	    changed = false;
    	    finishPicking();
        }

    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        dialog = getDialog();
        dialog.setContentView(R.layout.imgpick);

        rootView = dialog.findViewById(R.id.ipMain);

        setupViews();
        // The new grid loads thumbnails as onCreateView's does; a list still loading turns
        // them on when it ends.
        if (imageCount > 0) { gridAdapter.loadThumbs = true; }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;
        commitSelection();
    }

    /**
     * Lists the owner's album scan results with their counts, checks the current album (letter
     * case ignored), and applies a choice on a row tap or OK by switching the owner to source 11.
     */
    public static class AlbumPickerDialog extends androidx.fragment.app.DialogFragment {
        
        ImagePickFragment owner;
        ListView albumList;
        Button okButton;
        Button cancelButton;
        ArrayList<String> albumLabels;
    
        /**
         * The owner is set directly, so a picker recreated by the system has no owner and shows
         * only its bare layout.
         */
        static AlbumPickerDialog newInstance(ImagePickFragment own) {
            AlbumPickerDialog apd = new AlbumPickerDialog();
            apd.owner = own;
            
            return apd;
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater,
                ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.selimgdir, container, false);
            int selIdx = 0;
            
            getDialog().setTitle("Select Gallery Album");
            
            if (owner == null) { return v; }
            
            albumList = v.findViewById(R.id.sid_DirList);
            okButton = v.findViewById(R.id.sid_Okay);
            cancelButton = v.findViewById(R.id.sid_Cancel);
            
            albumList.setEnabled(true);
            albumList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            selIdx = -1;
            albumLabels = new ArrayList<String>();
            int n = 0;
            if (owner.albumNames != null) {
            	n = owner.albumNames.length;
                for (int i = 0; i < n; i++) {
                	albumLabels.add(owner.albumNames[i] + "  [" + owner.albumCounts[i] + "]");
                    if (owner.albumNames[i].equalsIgnoreCase(owner.albumName)) {
                        selIdx = i;
                    }
                }
            }
            if (selIdx < 0) { selIdx = 0; }
            
            ArrayAdapter<String> labelAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, albumLabels);
            albumList.setAdapter(labelAdapter);
            labelAdapter.notifyDataSetChanged();
            
            // With a single row nothing is checked, so getCheckedItemPosition reports no choice
            // and applyChoice falls back to row 0.
            if (n > 1) {
                albumList.setItemChecked(selIdx, true);
            }
            
        	AdapterView.OnItemClickListener onItem = new AdapterView.OnItemClickListener() {
    
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view,
    					int position, long id) {
    				// In single choice mode the tapped row is already checked when this runs, so
    				// applyChoice reads it.
    				applyChoice();
    			}
                
        	};
        	albumList.setOnItemClickListener(onItem);
   
        	View.OnClickListener onButton = new View.OnClickListener() {
    
    			@Override
    			public void onClick(View view) {
    		    	int vid = view.getId();

    		    	if (vid == R.id.sid_Okay) {
    		    		applyChoice();
    		    	}
    		    	else if (vid == R.id.sid_Cancel) {
    		    	    // The spinner still sits on "Select Gallery Album", so it is moved back to
    		    	    // the entry for the owner's current source.
    		    	    owner.updateSourceSpinner();
    		    		dismiss();
    		    	}
    			}
                
        	};
        	
        	okButton.setOnClickListener(onButton);
        	cancelButton.setOnClickListener(onButton);
            
            return v;
        }
    
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
    
            setStyle(0, android.R.style.Theme_Dialog);
        }
    
        /**
         * Switches the owner to the chosen album and reloads, then updates or inserts the album
         * label at position 2. Inserting moves the later entries down by one, so the spinner
         * adapter is rebuilt and updateSourceSpinner selects the new entry. An empty list changes
         * nothing but the spinner.
         */
        void applyChoice() {

            int selIdx = albumList.getCheckedItemPosition();
            
            // A missing or out-of-range check falls back to the first row.
            if ((selIdx < 0) || (selIdx >= albumLabels.size())) { selIdx = 0; }

            if ((selIdx < albumLabels.size()) && (owner.albumNames != null)) {
            	String albumName = owner.albumNames[selIdx];

	            owner.sourceType = 11;
	
	        	owner.albumName = albumName;
	        	
    		    owner.imageCount = 0;
    	        owner.selectedIndex = -1;
    	        owner.reloadImages();
    	
    	        String lbl = "Gallery Album Images (" + owner.albumName + ")";
    	        if (owner.hasAlbum) {
    	            owner.sourceLabels.set(2, lbl);
    	        }
    	        else {
    	            owner.hasAlbum = true;
    	            owner.sourceLabels.add(2, lbl);
    	        }
    	        owner.spinnerAdapter = null;
    	        owner.spinnerAdapter = new ArrayAdapter<String>(owner.dialog.getContext(), R.layout.wzspinitm, owner.sourceLabels);
    	        owner.sourceSpinner.setAdapter(owner.spinnerAdapter);
            }

	        owner.updateSourceSpinner();
	        dismiss();
            
        }
        
    }

    /**
     * Lists the owner's directory scan results with their image totals, checks the owner's current
     * directory by full path, and applies a choice by switching the owner to source 3.
     */
    public static class DirPickerDialog extends androidx.fragment.app.DialogFragment {
    	
    	ImagePickFragment owner;
        ListView dirList;
        Button okButton;
        Button cancelButton;
        ArrayList<String> dirLabels;
    
        /**
         * As with the album picker, the owner is set only here, so a system-recreated picker shows
         * just its layout.
         */
        static DirPickerDialog newInstance(ImagePickFragment own) {
        	DirPickerDialog dpd = new DirPickerDialog();
        	dpd.owner = own;
            
            return dpd;
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater,
                ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.selimgdir, container, false);
            int selIdx = 0;
            
            getDialog().setTitle("Select Image Directory");
            
            if (owner == null) { return v; }
            
            dirList = v.findViewById(R.id.sid_DirList);
            okButton = v.findViewById(R.id.sid_Okay);
            cancelButton = v.findViewById(R.id.sid_Cancel);
            
            dirList.setEnabled(true);
            dirList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            selIdx = -1;
            dirLabels = new ArrayList<String>();
            int n = 0;
            if (owner.dirNames != null) {
            	n = owner.dirNames.length;
                for (int i = 0; i < n; i++) {
                	dirLabels.add(owner.dirNames[i] + "  [" + owner.dirCounts[i] + "]");
                    if (owner.dirNames[i].equalsIgnoreCase(owner.imageDir)) {
                        selIdx = i;
                    }
                }
            }
            if (selIdx < 0) { selIdx = 0; }
            
            ArrayAdapter<String> labelAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, dirLabels);
            dirList.setAdapter(labelAdapter);
            labelAdapter.notifyDataSetChanged();
            
            // With a single row nothing is checked, and applyChoice then falls back to row 0.
            if (n > 1) {
                dirList.setItemChecked(selIdx, true);
            }
            
        	AdapterView.OnItemClickListener onItem = new AdapterView.OnItemClickListener() {
    
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view,
    					int position, long id) {
    				applyChoice();
    			}
                
        	};
        	dirList.setOnItemClickListener(onItem);
   
        	View.OnClickListener onButton = new View.OnClickListener() {
    
    			@Override
    			public void onClick(View view) {
    		    	int vid = view.getId();

    		    	if (vid == R.id.sid_Okay) {
    		    		applyChoice();
    		    	}
    		    	else if (vid == R.id.sid_Cancel) {
    		    	    // Returns the spinner from "Select Directory" to the owner's current
    		    	    // source.
    		    	    owner.updateSourceSpinner();
    		    		dismiss();
    		    	}
    			}
                
        	};
        	
        	okButton.setOnClickListener(onButton);
        	cancelButton.setOnClickListener(onButton);
            
            return v;
        }
    
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
    
            setStyle(0, android.R.style.Theme_Dialog);
        }
    
        /**
         * Switches the owner to the chosen directory and reloads, then updates or inserts the
         * directory label and rebuilds the spinner so updateSourceSpinner can select it.
         */
        void applyChoice() {

            int selIdx = dirList.getCheckedItemPosition();
            
            if ((selIdx < 0) || (selIdx >= dirLabels.size())) { selIdx = 0; }

            if ((selIdx < dirLabels.size()) && (owner.dirNames != null)) {
            	String folderName = owner.dirNames[selIdx];

	            owner.sourceType = 3;
	
	        	owner.imageDir = folderName;
	        	
	        	File localDir = new File(owner.imageDir);
	        	owner.dirName = localDir.getName();
	        	
				// The directory label sits right after "Select Gallery Album": position 3 without
				// the album entry, 4 with it.
				int idx = 3;
	            if (owner.hasAlbum) {
	            	idx = 4;
	            }
    		    owner.imageCount = 0;
    	        owner.selectedIndex = -1;
    	        owner.reloadImages();
    	
    	        String lbl = "Directory Images (" + owner.dirName + ")";
    	        if (owner.hasDir) {
    	            owner.sourceLabels.set(idx, lbl);
    	        }
    	        else {
    	            owner.hasDir = true;
    	            owner.sourceLabels.add(idx, lbl);
    	        }
    	        owner.spinnerAdapter = null;
    	        owner.spinnerAdapter = new ArrayAdapter<String>(owner.dialog.getContext(), R.layout.wzspinitm, owner.sourceLabels);
    	        owner.sourceSpinner.setAdapter(owner.spinnerAdapter);
            }

	        owner.updateSourceSpinner();
	        dismiss();
            
        }
        
    }

}
