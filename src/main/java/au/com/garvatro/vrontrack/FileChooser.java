/*
 * Lets the user browse for a GPX track in either the app's external files folder or the phone's
 * Download folder, chosen by the msgFolder extra, and returns the choice to the caller. fill lists
 * one folder at a time as FileArrayAdapter rows; tapping a folder row calls fill again, and
 * tapping a file row sends back the current folder, the file name and msgFolder as the activity
 * result. currentDir holds the folder on screen and is what the result reports.
 */
package au.com.garvatro.vrontrack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooser extends ListActivity {

    private String listHeader;
    private File currentDir;
    private FileArrayAdapter adapter;
    private static final int REQUEST_PATH = 101;
    private String topDirectory;
    private Dialog dialogProgress;
    private String msgFolder;

    /**
     * This method performs initial set up and assigns values to the data members when they
     * are created. (Builds the layout, set listeners for the buttons etc.)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // getExtras() is used directly, so the caller must supply extras that include a msgFolder
        // value.
        msgFolder = intent.getExtras().getString("msgFolder");

        // SAVED TRACK FOLDER
        if (msgFolder.equals("SAVED")) {
            currentDir = getExternalFilesDir(null);
            // topDirectory is compared with the listed folder's own name to decide when to leave
            // off the Parent Folder row, which stops browsing above the starting folder.
            topDirectory = "files";
            listHeader = "Your Saved / Imported Tracks:";
        }
        // DOWNLOAD FOLDER
        else {
            if (msgFolder.equals("DOWNLOADS")) {
                if (Environment.getExternalStorageState() != null) {
                    currentDir = new File(Environment.getExternalStorageDirectory() + "/Download/");
                    topDirectory = "Download";
                    listHeader = "Your Phone's Download Folder:";
                }
            }
        }

        fill(currentDir);

        // POPUP PROCESSING DIALOG AHEAD
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Not cancellable, so the spinner stays until onDestroy dismisses it.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(R.layout.progress);
        dialogProgress = dialogBuilder.create();

        // Enable up navigation in the action bar
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * @param status Show the Processing Animation dialog or make it dissapear.
     */
    // SHOW PROCESSING DIALOG BOX
    private void setProgressDialog(boolean status)
    {
        if (status) {
            if (!dialogProgress.isShowing()) {
                this.dialogProgress.show();
            }
        } else {
            if (dialogProgress.isShowing()) {
                this.dialogProgress.dismiss();
            }
        }
    }

    /**
     * @param f Folder whose sub folders and gpx files are parsed into an array list and displayed on screen.
     */
    private void fill(File f)
    {
        // listFiles returns null for an unreadable or missing folder; the loop below then throws
        // inside the try, and the list shows only the Parent Folder row where one applies.
        File[]dirs = f.listFiles();
        this.setTitle(listHeader);
        List<Item>dir = new ArrayList<Item>();
        List<Item>fls = new ArrayList<Item>();
        try{
            for(File ff: dirs)
            { 
                Date lastModDate = new Date(ff.lastModified());
                SimpleDateFormat form = new SimpleDateFormat("d-MMM-yyyy h:mm a");
                String date_modify = form.format(lastModDate);
                if(ff.isDirectory()){

                    // Each subfolder shows how many .gpx files sit directly in it, matched without
                    // regard to case; folders nested inside it are not counted.
                    File[] fbuf = ff.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name)
                        {
                            return name.toLowerCase().endsWith(".gpx");
                        }
                    });
                    int buf = 0;
                    if(fbuf != null){
                        buf = fbuf.length;
                    }
                    else buf = 0;
                    String num_item = String.valueOf(buf);
                    if(buf == 1)num_item = num_item + " item";
                    else num_item = num_item + " items";

                    dir.add(new Item(ff.getName(),num_item," ",ff.getAbsolutePath(),"directory_icon"));
                }
                else
                {
                // Keeps files whose last four characters are .gpx in any case, except the exact
                // name on-track.gpx; Math.max lets names shorter than four characters compare
                // whole instead of throwing.
                if (ff.getName().substring(Math.max(0,ff.getName().length()- 4)).equalsIgnoreCase(".gpx") && !(ff.getName().equals("on-track.gpx")))
                        {
                            // Size in KB, one added after integer division: 2,500 bytes gives 2 +
                            // 1 = 3 KB, and a 1,000-byte file shows 2 KB.
                            long KBytes = ff.length() / 1000 + 1;
                            fls.add(new Item(ff.getName(), KBytes + " KB", date_modify + " ", ff.getAbsolutePath(), "file_icon"));
                        }
                }
            }
        }catch(Exception e)
        {}
        Collections.sort(dir);
        // Folders use Item's natural order and files the reverse of it, and the folders are placed
        // first.
        Collections.sort(fls, Collections.reverseOrder());
        dir.addAll(fls);
        // Compared by name only and without regard to case, so any folder whose name matches the
        // top directory also gets no Parent Folder row.
        if(!f.getName().equalsIgnoreCase(topDirectory))
            dir.add(0,new Item("Parent Folder","","",f.getParent(),"directory_up"));
        adapter = new FileArrayAdapter(FileChooser.this,R.layout.file_view,dir);
        this.setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Item o = adapter.getItem(position);
        // The row type is read from the icon name set in fill, so changing those names means
        // changing this check.
        if(o.getImage().equalsIgnoreCase("directory_icon")||o.getImage().equalsIgnoreCase("directory_up")){
                currentDir = new File(o.getPath());
                fill(currentDir);
        }
        else
        {
            onFileClick(o);
        }
    }
    private void onFileClick(Item o)
    {
        setProgressDialog(true);

        Intent i = new Intent();
        // The folder reported is currentDir, not a path from the item, so it is the folder on
        // screen when the file was tapped.
        i.putExtra("GetPath", currentDir.toString());
        i.putExtra("GetFileName", o.getName());
        i.putExtra("msgFolder", msgFolder);
        setResult(RESULT_OK,i);
        finish();
    }

    /**
     * Dismisses the progress dialog before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Dismissing before super.onDestroy keeps the non-cancellable dialog from outliving the
        // activity's window.
        setProgressDialog(false);
        super.onDestroy();
    }

    /////////////// BACK TO PREV ACTIVITY
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up finishes without calling setResult, so the caller gets RESULT_CANCELED.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
