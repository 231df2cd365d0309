/*
 * Robolectric tests of FileChooser's list. They create folders and files under the Download folder
 * or the app's external files folder, open the chooser with a msgFolder extra, then read the
 * adapter's Items, click rows and check the result returned. names() renders each row as its name
 * and data, so one string checks both the order and the sizes or counts shown.
 */
package au.com.garvatro.vrontrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    /**
     * The folder that the DOWNLOADS choice lists.
     */
    private final File downloads = new File(Environment.getExternalStorageDirectory(), "Download");

    private static FileChooser open(String folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileChooser.class).putExtra("msgFolder", folder);
        // setup() runs onCreate, so the list is filled before the test reads it.
        return Robolectric.buildActivity(FileChooser.class, intent).setup().get();
    }

    private static String names(FileChooser chooser) {
        ListAdapter list = chooser.getListAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Item item = (Item) list.getItem(i);
            names.append(item.getName()).append(" (").append(item.getData()).append(") ");
        }
        return names.toString().trim();
    }

    private static void click(FileChooser chooser, int position) {
        // Clicks through the list's item click listener, as a tap would.
        shadowOf(chooser.getListView()).performItemClick(position);
    }

    @Test
    public void downloadsListsFoldersWithTheirGpxCountsThenGpxFiles() throws Exception {
        Gpx.ride(new File(downloads, "Rides"), "one.gpx");
        Gpx.ride(new File(downloads, "Rides"), "two.GPX");
        new File(downloads, "Empty").mkdirs();
        for (String name : new String[] {"a.gpx", "b.gpx", "on-track.gpx", "notes.txt"}) {
            new File(downloads, name).createNewFile();
        }
        FileChooser chooser = open("DOWNLOADS");

        assertEquals("Your Phone's Download Folder:", chooser.getTitle());
        // Folders come first, each with its count of .gpx files, and the upper-case .GPX is
        // counted. The expected string leaves out notes.txt and on-track.gpx, and shows each empty
        // .gpx as 1 KB.
        assertEquals("Empty (0 items) Rides (2 items) b.gpx (1 KB) a.gpx (1 KB)", names(chooser));
    }

    @Test
    public void folderClickListsItAndTheParentEntryGoesUp() throws Exception {
        Gpx.ride(new File(downloads, "Rides"), "one.gpx");
        FileChooser chooser = open("DOWNLOADS");

        // Row 0 is the only folder, Rides. Opening it lists a Parent Folder entry with empty data
        // above its file, and clicking that entry goes back up.
        click(chooser, 0);
        assertEquals("Parent Folder () one.gpx (2 KB)", names(chooser));
        click(chooser, 0);
        assertEquals("Rides (1 item)", names(chooser));
    }

    @Test
    public void fileClickReturnsItsFolderAndName() throws Exception {
        // SAVED lists the app's external files folder.
        File saved = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        Gpx.ride(saved, "ride.gpx");
        FileChooser chooser = open("SAVED");
        assertEquals("Your Saved / Imported Tracks:", chooser.getTitle());

        // The file is the last row, after any folders.
        click(chooser, chooser.getListAdapter().getCount() - 1);

        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        // The result carries the folder and the name separately, and echoes the msgFolder the
        // chooser was opened with.
        assertEquals(saved.toString(), result.getStringExtra("GetPath"));
        assertEquals("ride.gpx", result.getStringExtra("GetFileName"));
        assertEquals("SAVED", result.getStringExtra("msgFolder"));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void rowsShowTheTrackPictureOrTheIcon() throws Exception {
        new File(downloads, "Rides").mkdirs();
        new File(downloads, "plain.gpx").createNewFile();
        new File(downloads, "pictured.gpx").createNewFile();
        // A picture file with the same base name as pictured.gpx.
        try (FileOutputStream bmp = new FileOutputStream(new File(downloads, "pictured.bmp"))) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bmp);
        }
        FileChooser chooser = open("DOWNLOADS");
        ListAdapter list = chooser.getListAdapter();

        int[] widths = new int[3];
        for (int i = 0; i < 3; i++) {
            View row = list.getView(i, null, chooser.getListView());
            widths[i] = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.fd_Icon1)).getDrawable()).getBitmap().getWidth();
            assertEquals(((Item) list.getItem(i)).getName(), ((TextView) row.findViewById(R.id.TextView01)).getText());
        }
        // The picture file is not listed itself.
        assertEquals("Rides plain.gpx pictured.gpx", names(chooser).replaceAll(" \\(.*?\\)", ""));
        // Rows without a picture use the 48-pixel-wide icon, while the pictured row shows its own
        // 3-pixel-wide bitmap.
        assertEquals(48, widths[0]);
        assertEquals(48, widths[1]);
        assertEquals(3, widths[2]);
    }
}
