package com.belmeria.kalplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belmeria.kaleider.KalPatt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Dialog for saving the pattern bitmap, or a tile made from it, as JPEG or PNG. dirStack runs from
 * the highest writable ancestor down to the current directory, and dirIndex always points at its
 * last entry: every descent appends then increments, and going back removes the last entry then
 * decrements.
 */
public class SaveImageFragment extends DialogFragment
    implements OnClickListener {

    /**
     * wind must not be null, since its settings are read at once. The references go on fields, not
     * in arguments, so a recreated instance has pattern null and onCreateView takes both from the
     * activity.
     */
    public static SaveImageFragment newInstance(KalWind wind) {
        SaveImageFragment frag;

        frag=new SaveImageFragment();
        frag.wind=wind;
        frag.pattern=wind.settings;

        return frag;
    } // end of SaveImageFragment newInstance static method

    public static class OverwriteDialog extends DialogFragment {
        SaveImageFragment owner;
        boolean useTile=false;

        static OverwriteDialog newInstance(SaveImageFragment owner) {
            OverwriteDialog frag;

            frag=new OverwriteDialog();
            frag.owner=owner;

            return frag;
        } // end of overwriteDialog newInstance static method

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder;

            builder=new AlertDialog.Builder(getActivity());
            builder.setTitle("File Exists!");
            builder
                .setMessage("The file (" + owner.saveFilePath
                    + ") already exists!  Do you want to replace it?");
            builder.setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        File oldFile;
                        String[] idColumns={MediaStore.MediaColumns._ID};
                        String[] selArgs;
                        String projection;
                        String selectQuery;
                        Cursor curs;
                        int index;
                        String fileId;
                        Uri uri;

                        // fileReplaced becomes true only when the file is gone after the delete;
                        // saveImage cleared it before showing this dialog, so the toast reports
                        // this attempt only.
                        oldFile=new File(owner.saveFilePath);
                        oldFile.delete();
                        if(!oldFile.exists()) {
                            owner.fileReplaced=true;

                            // remove it from the System MI Database ...
                            index=-1;
                            curs=null;
                            projection=idColumns[0];
                            // The media row is found by its stored file path. A failed query, a
                            // missing column or a failed URI build all count as no row found and
                            // leave the media entry alone.
                            selectQuery=MediaStore.MediaColumns.DATA + " = ?";
                            selArgs=new String[]{owner.saveFilePath};

                            // query the media database for the file by name
                            try {
                                curs=owner.pattern.context.getContentResolver().query(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    idColumns,
                                    selectQuery,
                                    selArgs,
                                    null);
                            } catch(Throwable t) {
                                curs=null;
                            } // end of try/catch/finally block

                            if(curs!=null) {
                                // delete the old file from the media database so that the
                                // system can regenerate it
                                try {
                                    index=curs.getColumnIndexOrThrow(projection);
                                } catch(Throwable t) {
                                    index=-1;
                                } // end of try/catch/finally block

                                // Only the first matching row is removed.
                                if(index>-1 && curs.getCount()>0) {
                                    // [may] need to delete the original file
                                    curs.moveToFirst();
                                    fileId=curs.getString(index);
                                    uri=null;
                                    try {
                                        uri=Uri.withAppendedPath(
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            fileId);
                                    } catch(Throwable t) {
                                        uri=null;
                                    } // end of try/catch/finally block

                                    if(uri!=null)
                                        try {
                                            // delete the old file using the URI
                                            owner.pattern.context.getContentResolver()
                                                .delete(uri,null,null);
                                        } catch(Throwable t) {
                                            // File not deleted
                                        } // end of try/catch block
                                } // end of if it was already inserted into the MediaStore
                                // The cursor is closed only on this path, where the query returned
                                // one.
                                curs.close();
                            } // end of if(curs!=null)
                        } // end of if file deleted

                        // output toast ...
                        Toast.makeText(getActivity(),
                            (owner.fileReplaced
                                ? "Old file deleted!" : "The file could not be deleted!"),
                            Toast.LENGTH_LONG)
                            .show();

                        // saveImage rebuilds the same path from the name field, which already
                        // carries any appended extension, and the label. If the delete failed, the
                        // file still exists and this dialog is shown again.
                        dialog.dismiss();

                        // retry the save now that the old file is gone
                        owner.saveImage(useTile);
                    } // end of onClick method
                }) // end of anonymous listener for Yes button of Overwrite dialog
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    } // end of onClick method
                }); // end of anonymous listener for No button of Overwrite dialog
            return builder.create();
        } // end of overwriteDialog onCreateDialog method
    } // end of inner static class overwriteDialog

    public static class NewDirFragment extends DialogFragment {
        SaveImageFragment owner;
        EditText nameInput;

        static NewDirFragment newInstance(SaveImageFragment fragment) {
            NewDirFragment frag;

            frag=new NewDirFragment();
            frag.owner=fragment;

            return frag;
        } // end of newDirFragment newInstance static method

        @Override
        public View onCreateView(LayoutInflater inflater,ViewGroup container,
            Bundle savedInstanceState) {
            View rootView;

            rootView=inflater.inflate(R.layout.newdir,container,false);

            getDialog().setTitle("Create New Directory");

            // Without an owner the layout is shown with no suggested name and no listeners.
            if(owner==null)
                return rootView;

            // New directories are suggested as "KalImages" instead of a blank name
            nameInput=rootView.findViewById(R.id.nd_NewDir);
            nameInput.setText("KalImages");

            OnClickListener clickListener;
            clickListener=new OnClickListener() {
                public void onClick(View v) {
                    String newDirectoryName;
                    File dirTest;
                    boolean createSuccess;
                    int id;
                    String absPath;

                    id=v.getId();

                    if(id==R.id.nd_Okay) {
                        newDirectoryName=nameInput.getText().toString();

                        // First make sure there is a name entered
                        if(newDirectoryName.isEmpty()) {
                            Toast.makeText(getActivity(),
                                "Please enter a Directory Name!",
                                Toast.LENGTH_LONG).show();
                            return;
                        } // end of if no new directory name input

                        // As long as there is a current directory and
                        // a name has been entered, we can add it as a
                        // new directory
                        absPath=owner.dirStack.get(owner.dirIndex).getAbsolutePath();
                        // The parent is the current directory at dirIndex. Example: current
                        // /a/b/Pictures and name Kal gives /a/b/Pictures/Kal.
                        absPath=absPath+"/"+newDirectoryName;
                        dirTest=new File(absPath);
                        // If it already exists, no point in proceeding
                        if(dirTest.exists()) {
                            Toast.makeText(getActivity(),
                                "That Directory already exists!",Toast.LENGTH_LONG).show();
                            return;
                        } // end of if directory already exists

                        createSuccess=false;
                        try {
                            // A SecurityException counts the same as mkdir returning false.
                            createSuccess=dirTest.mkdir();
                        } catch(SecurityException se) {
                        } // end of try/catch

                        if( !createSuccess) {
                            Toast.makeText(getActivity(),
                                "Directory create failed!",Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            // If the new directory was created, then add it to
                            // the stack of directories, recalulate the subdirectory
                            // list for the new directory, and update, since the
                            // new subdirectory becomes the current directory above
                            // a new and empty subdirectory list.
                            owner.dirStack.add(dirTest);
                            ++owner.dirIndex;
                            // saveDirPath is persisted after a save, and saveImage builds its path
                            // from the label text, so both take the new path.
                            owner.saveDirPath=absPath;
                            owner.saveDirLabel.setText(absPath);

                            // This refills the list the adapter already holds, so the adapter is
                            // only notified, not replaced.
                            owner.loadSubDirs();

                            owner.dirAdapter.notifyDataSetChanged();
                            owner.prevDirButton.setEnabled(true);
                            Toast.makeText(getActivity(),
                                "New Directory created!",
                                Toast.LENGTH_LONG).show();
                        } // end of if/else new directory create successful

                        dismiss();
                        return;
                    } // end of if okay button was pressed

                    // Clicks from any other view are ignored.
                    if(id!=R.id.nd_Cancel)
                        return;
                    // Only remaining button is cancel, which is handled below
                    dismiss();
                } // end of inner NewDirFragment> onClick method
            }; // end of anonymous OnClickListener for New Dir fragment

            rootView.findViewById(R.id.nd_Okay).setOnClickListener(clickListener);
            rootView.findViewById(R.id.nd_Cancel).setOnClickListener(clickListener);
            return rootView;
        } // end of newDirFragment onCreateView method

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NORMAL,
                android.R.style.Theme_Holo_Dialog);
        } // end of newDirFragment onCreate method
    } // end of newDirFragment inner static class

    KalWind wind=null;
    KalPatt pattern=null;
    Dialog dialog;
    View rootView;
    EditText fileNameInput;
    Button saveButton;
    Button saveTileButton;
    String saveFilePath;
    TextView saveDirLabel;
    String saveDirPath;
    boolean fileReplaced;
    boolean noSaveDir;
    ListView dirList;
    Button newDirButton;
    String defaultFileName;

    // note: dirIndex is the position of the current directory in dirStack,
    // whose children are listed in subDirs
    ArrayAdapter<String> dirAdapter;
    ImageButton prevDirButton;
    ArrayList<File> dirStack;
    ArrayList<File> subDirs;
    int dirIndex;
    ArrayList<String> subDirNames; // display names

    @Override
    public void onDestroyView() {
        // With the instance retained, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is torn down on a configuration change.
        if(getDialog()!=null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        } // end of necessary code to retain dialog on configuration change
        super.onDestroyView();
    } // end of saveImageFragment onDestroyView method

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,
        Bundle savedInstanceState) {
        View rootView;

        dialog=getDialog();

        // pattern is null when the fragment was recreated without newInstance; the hosting
        // activity must then be a KalWind.
        if(pattern==null) {
            wind=(KalWind)getActivity();
            pattern=wind.settings;
        } // end of if we need to construct the fragment

        // Set flag for full screen display
        if(pattern.fullScreen) {
            try {
                dialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } catch(Exception e) {
            } // end of try/catch block
        } // end of if full screen option selected

        // The lists are rebuilt on every view creation, from storage and the persisted save
        // directory.
        dirStack=new ArrayList<File>();
        subDirs=new ArrayList<File>();
        subDirNames=new ArrayList<String>();
        // Set up an array of possible sub-directories in which to store saved
        // images on the SD Card.  If one has already been selected by the user,
        //this will attempt to go to the selected sub-directory.
        initDirectories();

        // In the very unlikely case that the directory could not be created
        // we show a message in place of the directory where the image will be
        // saved
        if(noSaveDir)
            saveDirPath="Save Directory not available!";

        // Defaults to a sequential number name after a previously saved file
        defaultFileName="Kal"
            +String.format(Locale.US,"%05d",pattern.saveSlot + 1)
            +".jpg";

        // defaultFileName above uses saveSlot + 1: saveSlot 41 gives Kal00042.jpg, and Locale.US
        // keeps the digits ASCII.
        rootView=inflater.inflate(R.layout.saveimg,null,false);
        dialog.setTitle("Save Image");
        // Retaining the instance keeps dirStack and the other fields across configuration changes;
        // onDestroyView depends on this flag.
        setRetainInstance(true);

        // setupViews looks its views up under this view, so it must be assigned first.
        this.rootView=rootView.findViewById(R.id.si_Main);

        // When noSaveDir is set, saveDirPath holds message text that the label shows. onClick
        // refuses every button in that case, so the text is never used as a path.
        setupViews();

        return rootView;
    } // end of saveImageFragment onCreateView method

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setStyle(DialogFragment.STYLE_NORMAL,
            android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // These start empty so that later isEmpty checks never meet null.
        saveDirPath="";
        defaultFileName="";
        saveFilePath="";
    } // end of saveImageFragment onCreate method

    void showNewDirDialog() {
        FragmentManager FM;
        FragmentTransaction FT;
        Fragment prev;

        FM=wind.getSupportFragmentManager();
        FT=FM.beginTransaction();
        prev=FM.findFragmentByTag("newdir");
        if(prev!=null)
            FT.remove(prev);
        FT.addToBackStack("newdir");

        DialogFragment df=NewDirFragment.newInstance(this);
        df.show(FT,"newdir");
    } // end of saveImageFragment showNewDirDialog method

    /**
     * Builds dirStack from the highest writable ancestor down to the public Pictures directory,
     * then tries to descend toward pattern.saveDir. Example: /a/b/Pictures with /a/b writable and
     * /a not gives dirStack [/a/b, /a/b/Pictures] and dirIndex 1.
     */
    void initDirectories() {
        File savePath;
        File parent;
        int passesLeft;
        String absPath;
        File file;
        File[] children;

        dirStack.clear();
        dirIndex=0;

        // There may be no sd card
        if( !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            noSaveDir=true;
            savePath=null;
        } else {
            // We have a save directory
            noSaveDir=false;

            savePath=Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

            // In the unlikely event that the Pictures public directory doesn't
            // exist and can't be made, we can always use the sdcard
            // directory itself if it exists
            if(savePath==null) {
                savePath=Environment.getExternalStorageDirectory();
                if(savePath==null)
                    noSaveDir=true;
            } // end of if savePath == null
        } // end of check of media mounted

        if(noSaveDir)
            return; // savePath==null in this case

        // Now that we have validated our choice of file path for saving, create it
        // if necessary
        if( !savePath.exists())
            try {
                savePath.mkdirs();
            } catch(Exception e) {
                noSaveDir=true;
                return;
            } // end of try/catch block

        // set the first parent in our directory stack to the main save directory
        dirStack.add(savePath);
        // Now add in progressively parent directories until you get to the root
        // Once the root is added, or all parent directories are not writable, stop
        file=savePath;
        // noSaveDir serves only as the loop flag here and the loop can only end by setting it.
        // Each writable parent goes in at the front and dirIndex moves up one, so savePath stays
        // at dirIndex.
        while( !noSaveDir) {
            // For each directory of the save directory to determine if the
            // application has the ability to the write to it.
            parent=file.getParentFile();
            if(parent!=null && parent.canWrite())
                dirStack.add(0,parent); // insert each parrent at the beginning
            else {
                noSaveDir=true;
                break; // After reaching a non-writeable parent, stop any further
            } // end of if/else parent is not a writable directory
            ++dirIndex;
            file=parent;
        } // end of while(!noSaveDir)

        // Reset after the loop, which always leaves it true.
        noSaveDir=false;
        // The main save directory is the initial current directory
        try {
            saveDirPath=savePath.getAbsolutePath();
        } catch(NullPointerException e) {
            saveDirPath="";
        } // end of try/catch block
        // An empty path means there is no usable directory, and every button is then refused.
        if(saveDirPath.isEmpty()) {
            noSaveDir=true;
            return;
        } // end of if savePath is still invalid

        // Now figure out if our pattern object already been saved to a specified
        // directory below the main save directory, and if so descend to it.
        //
        // Because we are dealing with directory searches down whatever
        // directory structure we have (or don't have), we limit the search to 44
        // loops, each of which check the subdirectories of a single
        // specified directory looking for matches to the pattern Save Directory
        //
        if( !pattern.saveDir.isEmpty() && !pattern.saveDir.equals(saveDirPath)) {
            // There is a correct directory path, and we are not already
            // on it ...
            file=new File(pattern.saveDir);
            // Descent happens only when the saved directory still exists and its path contains the
            // main save path as a substring.
            if(file.exists() && pattern.saveDir.contains(saveDirPath)) {
                // We can find that directory and it corresponds to a
                // writable part of the directory structure on this device
                passesLeft=44;
                // Each pass scans the children of the current directory. An exact match is pushed
                // and ends the search; a child that saveDir lies inside is pushed, and the next
                // pass starts from it. A pass with no match leaves dirIndex where it is,
                // and 44 passes are the most ever made.
                while(passesLeft>0) {
                    --passesLeft;

                    // examine the subdirectories of the current directory to see
                    // if any of them match with the save directory of the main
                    // pattern being viewed
                    children=dirStack.get(dirIndex).listFiles();
                    if(children!=null) {
                        subdir_loop:
                        for(File child:children) {
                            if(child.isDirectory() && child.canWrite() && !child.isHidden()) {
                                absPath=child.getAbsolutePath();

                                if(absPath.equals(pattern.saveDir)) {
                                    dirStack.add(child);
                                    ++dirIndex;
                                    saveDirPath=absPath;
                                    passesLeft=0;
                                    break subdir_loop;
                                } else
                                    if(pattern.saveDir.startsWith(absPath+File.separator)) {
                                        // Found a common stopping point
                                        dirStack.add(child);
                                        ++dirIndex;
                                        saveDirPath=absPath;
                                        break subdir_loop;
                                    } // end of if/else found a common stopping point
                            } // end of if(child.isDirectory())
                        } // end of for(File child : children)
                    } // end of if(children!=null)
                } // end of while(passesLeft>0)
            } // end of if directory exists and contains a part of main storage directory
        } // end of if a correct save directory appears above this [last] one in directory tree

        // Runs whether or not a descent happened, listing the children of whatever directory ended
        // up at dirIndex.
        loadSubDirs();
    } // end of saveImageFragment initDirectories method

    /**
     * Refills subDirs and subDirNames in place, because the adapter holds subDirNames; callers
     * notify the adapter afterwards. Only writable, non-hidden directories are listed.
     */
    void loadSubDirs() {
        File dir; // holds the parent directory file
        File[] children;

        subDirs.clear();
        subDirNames.clear();

        if(dirIndex<dirStack.size() && dirStack.get(dirIndex)!=null) {
            dir=dirStack.get(dirIndex);
            children=dir.listFiles();
            if(children!=null) {
                for(File file:children) {
                    if(file.isDirectory() && file.canWrite() && !file.isHidden()) {
                        subDirs.add(file);
                        subDirNames.add(file.getName());
                    } // end of if we found a valid subdirectory
                } // end of for loop for subdirs
            }
        }

        // With no subdirectories, subDirNames gets one placeholder while subDirs stays empty, so
        // list positions no longer line up with subDirs; the click handler checks subDirs.size()
        // for that reason.
        if(subDirs.size()<1)
            subDirNames.add("[ No Subdirectories ]");
    } // end of saveImageFragment loadSubDirs method

    /**
     * Needs rootView and dialog already set. Also called from onConfigurationChanged after the
     * content view is replaced.
     */
    void setupViews() {
        wind=(KalWind)getActivity();
        pattern=wind.settings;
        dirList=rootView.findViewById(R.id.si_Dirs);
        dirAdapter=null;
        dirAdapter=new ArrayAdapter<String>(dialog.getContext(),
            R.layout.wzspinitm,subDirNames);
        dirList.setAdapter(dirAdapter);
        fileNameInput=rootView.findViewById(R.id.si_SaveFile);
        fileNameInput.setText(defaultFileName);

        saveButton=rootView.findViewById(R.id.si_Save);
        saveButton.setOnClickListener(this);
        saveTileButton=rootView.findViewById(R.id.si_SaveTl);
        saveTileButton.setOnClickListener(this);

        saveDirLabel=rootView.findViewById(R.id.si_SaveDir);
        saveDirLabel.setText(saveDirPath);

        prevDirButton=rootView.findViewById(R.id.si_PrevDir);
        prevDirButton.setOnClickListener(this);
        // Enabled only when there is a stack entry above the current directory.
        prevDirButton.setEnabled((dirIndex<1 ? false : true));

        newDirButton=rootView.findViewById(R.id.si_New);
        newDirButton.setOnClickListener(this);

        dirList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,View v,int pos,long id) {
                // Ignores taps on the placeholder row, which exists only when subDirs is empty.
                if(pos<subDirs.size() && subDirs.size()>0) {
                    saveDirPath=subDirs.get(pos).getAbsolutePath();
                    saveDirLabel.setText(saveDirPath);
                    // Appending and then incrementing keeps dirIndex on the last entry.
                    dirStack.add(subDirs.get(pos));
                    ++dirIndex;

                    loadSubDirs();
                    dirAdapter.notifyDataSetChanged();
                    prevDirButton.setEnabled(true);
                } // end of if a valid subdirectory position has been selected
            } // end of implemented abstract onItemClick in AdapterView.OnItemClickListener
        }); // end of implementation of AdapterView.OnItemClickListener object
    } // end of saveImageFragment setupViews method

    void showOverwriteDialog(boolean isTileImage) {
        FragmentManager FM;
        OverwriteDialog od;

        FM=wind.getSupportFragmentManager();

        od=OverwriteDialog.newInstance(this);
        // Must be set before the dialog is shown, since the Yes handler passes it back to
        // saveImage.
        od.useTile=isTileImage;
        od.show(FM,"flex");
    } // end of saveImageFragment showOverwriteDialog method

    /**
     * Writes the pattern bitmap, or a tile built from it, under the directory shown in the label.
     * It returns with a toast when the name is empty, the tile fails, the file exists or the write
     * fails.
     */
    void saveImage(boolean isTileImage) {
        boolean saveSuccessful;
        boolean tileCreated;
        Bitmap tileImage;
        OutputStream os;
        boolean validExt;
        boolean validJpeg;
        Bitmap.CompressFormat format;
        long saveTimeStamp;
        File savedFile;

        if(pattern.bitmap==null)
            return; // Something was wrong if this occurred

        // Check the filename and ensure that all image files have proper extension
        saveFilePath=fileNameInput.getText().toString();
        if(saveFilePath.isEmpty()) {
            Toast.makeText(getActivity(),
                "Please enter a Save File Name!",
                Toast.LENGTH_LONG).show();
            return;
        } // end of if no valid file path
        tileImage=null;
        tileCreated=false;
        // The tile is built before the extension and existence checks.
        if(isTileImage) {
            tileImage=pattern.createTileBitmap();
            tileCreated=tileImage!=null;
            if( !tileCreated) {
                // If the user indicated that a tile image should be created,
                // it won't be created if creation failed!
                Toast.makeText(getActivity(),
                    "A Tile Image could not be Saved!",
                    Toast.LENGTH_LONG).show();
                return;
            } // end of if !tileCreated
        } // end of if(isTileImage)

        // Check file name's extension:
        validExt=false;
        validJpeg=false;
        format=Bitmap.CompressFormat.JPEG; // default
        // Extension checks ignore case: photo.PNG saves as PNG, and photo.gif becomes
        // photo.gif.jpg saved as JPEG.
        if(saveFilePath.toLowerCase().endsWith(".jpg")
            || saveFilePath.toLowerCase().endsWith(".jpeg")) {
            validExt=true;
            validJpeg=true;
            format=Bitmap.CompressFormat.JPEG;
        } else if(saveFilePath.toLowerCase().endsWith(".png")) {
            validExt=true;
            format=Bitmap.CompressFormat.PNG;
        } // end of if/else if/else endsWith checks

        if( !validExt) {
            // Just add the jpg extension
            saveFilePath=saveFilePath+".jpg";
            // Writing the extended name back to the field lets a retry from the overwrite dialog
            // rebuild the same path.
            fileNameInput.setText(saveFilePath);
            validJpeg=true;
            format=Bitmap.CompressFormat.JPEG;
        } // end of if !validImageFile extension

        // The directory comes from the label text, not from saveDirPath, so every place that
        // changes one must also change the other.
        saveFilePath=saveDirLabel.getText()+("/")+saveFilePath;

        // Now check to see if the file already exists
        savedFile=new File(saveFilePath);
        if(savedFile.exists()) {
            // Prompt user to replace existing file
            fileReplaced=false;
            showOverwriteDialog(isTileImage);
            return;
            // after deleting, it calls the function again to attempt the save
        } // end of if file exists, show overwrite dialog

        // Save as either .jpg or .png
        //
        // Save File to Disk, Close the File Stream, & enter it in the
        // System MI Database:
        saveSuccessful=false;
        // Both caught exceptions leave saveSuccessful false, which leads to the failure toast
        // below, and a stream left open is closed after them.
        os=null;
        try {
            os=new FileOutputStream(saveFilePath); // full path of file
            if(isTileImage) {
                saveSuccessful=tileImage.compress(format,100,os);
            } else {
                saveSuccessful=pattern.bitmap.compress(format,100,os);
            } // end of if we are saving a Tile to Disk
            os.flush();
            os.close();
            os=null;
        } catch(IOException e1) {
            saveSuccessful=false;
        } catch(SecurityException e2) {
        } // end of try/catch block
        if(os!=null)
            try { os.close(); } catch(IOException e3) { }

        // Only the tile is recycled; pattern.bitmap is left in place.
        if(tileImage!=null)
            tileImage.recycle();
        tileImage=null;

        if( !saveSuccessful) {
            Toast.makeText(getActivity(),
                saveFilePath+" save failed!",
                Toast.LENGTH_LONG).show();
            return;
        } // end of else image save failed

        // Save completed successfully, update variables
        saveTimeStamp=System.currentTimeMillis();
        // Set the timestamps of the newly saved file
        savedFile=null;
        // The same timestamp goes to the file's modified time and to the media entry's dates.
        savedFile=new File(saveFilePath);
        if(savedFile.exists())
            savedFile.setLastModified(saveTimeStamp);

        // saveSlot advances after every successful save, even one with a typed name. Example:
        // saving with saveSlot 41 makes it 42, and the next default name is Kal00043.jpg.
        ++pattern.saveSlot;
        pattern.savePref(222);
        // Persisted so that initDirectories can descend back to this directory next time.
        pattern.saveDir=saveDirPath;
        pattern.savePref(242);

        Toast.makeText(getActivity(),
            saveFilePath+" saved okay!",
            Toast.LENGTH_LONG).show();

        // insert into mediastore ...
        ContentValues v;
        String extension;
        String mimeType;

        v=new ContentValues();

        // validJpeg is true for .jpg, .jpeg and appended names, so the MIME type follows the
        // format actually written.
        extension=(validJpeg ? "jpg" : "png");
        mimeType=MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(extension);

        v.put(MediaStore.Images.Media.DATA,saveFilePath);
        v.put(MediaStore.Images.Media.MIME_TYPE,mimeType);
        v.put(MediaStore.Images.Media.DESCRIPTION,"Kaleider Image");

        v.put(MediaStore.Images.Media.DATE_ADDED,Long.valueOf(saveTimeStamp));
        v.put(MediaStore.Images.Media.DATE_TAKEN,Long.valueOf(saveTimeStamp));
        // A failed media insert is ignored; the file on disk stays saved.
        try {
            pattern.context.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                v);
        } catch(SQLException s) {
        } // end of try/catch block

        if(pattern.imageSource==1 && wind!=null)
            wind.startRenderTask();

        dismiss();
    } // end of saveImageFragment saveImage method

    @Override
    public void onClick(View v) {
        int id;

        id=v.getId();

        // A missing save directory blocks every button, including directory navigation.
        if(noSaveDir) {
            // Not neccessary, but it might make sense to give the user
            // some kind of feedback that we just DID notice that the button
            // was pressed, even if it does nothing
            Toast.makeText(getActivity(),
                "An initial Save Directory could not be determined!",
                Toast.LENGTH_LONG).show();
            return;
        } // end of if no valid save directory

        if(id==R.id.si_Save)
            saveImage(false);
        else
            if(id==R.id.si_SaveTl)
                saveImage(true);
            else if(id==R.id.si_PrevDir) {
                // Removes the current directory and steps back one. Example: [/a/b, /a/b/Pictures]
                // with dirIndex 1 becomes [/a/b] with dirIndex 0, and the back button is disabled.
                if(dirIndex>0 && dirIndex<dirStack.size()) {
                    dirStack.remove(dirIndex);
                    saveDirPath=dirStack.get(--dirIndex).getAbsolutePath();
                    saveDirLabel.setText(saveDirPath);
                    loadSubDirs();
                    dirAdapter.notifyDataSetChanged();
                    if(dirIndex<1)
                        prevDirButton.setEnabled(false);
                } // end of if it is possible to go to the previous dir
            } else {
                // must be newdir button
                if(id==R.id.si_New)
                    showNewDirDialog();
            } // end of if/else if/else Save button or (assumed) New Directory button was pressed
    } // end of saveImageFragment onClick method

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        dialog=getDialog();
        // The layout is replaced on the existing dialog and setupViews rebinds listeners and the
        // adapter. dirStack, dirIndex and the lists are kept, so the current directory survives,
        // and the typed name is kept as the name the new field starts with.
        defaultFileName=fileNameInput.getText().toString();
        dialog.setContentView(R.layout.saveimg);
        rootView=dialog.findViewById(R.id.si_Main);
        setupViews();
    } // end of saveImageFragment onConfigurationChanged method
} // end of SaveImageFragment
