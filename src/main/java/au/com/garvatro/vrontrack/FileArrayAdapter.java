package au.com.garvatro.vrontrack;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * This class is meant to be used in conjunction with a ArrayAdapter to turn a file array into a
 * format that will be parsed easily by this adapter and then using this adapter to display the
 * formatted information in a layout.
 */
public class FileArrayAdapter extends ArrayAdapter<Item> {

    private Context context;
    private int layoutId;
    private List<Item> items;

    /**
     * Constructor for the adapter.
     * @param context The context to this activity.
     * @param layoutId Layout id for the layout to accept data.
     * @param items List of items.
     */
    public FileArrayAdapter(Context context, int layoutId, List<Item> items) {
        // The list is kept as the same reference, so later changes to it show up in both the
        // adapter and the superclass.
        super(context, layoutId, items);
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
    }

    /**
     * @param position Gets the id of the item in the list.
     * @return The Item at the given position.
     */
    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    /**
     * @param position Id of the item in the list.
     * @param convertView Recycled row view, or null.
     * @param parent List view row object.
     * @return Layout of a single row of list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Creates the row of the list_view from the given layout
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent drops the row's layout params from the root element.
            view = vi.inflate(layoutId, null);
        }
        Item o = items.get(position);
        if (o != null) {
            TextView textName = (TextView) view.findViewById(R.id.TextView01);
            TextView textData = (TextView) view.findViewById(R.id.TextView02);
            TextView textDate = (TextView) view.findViewById(R.id.TextViewDate);
            ImageView image = (ImageView) view.findViewById(R.id.fd_Icon1);
            // SEARCH FOR BITMAP IMAGE ELSE USE GENERIC ICON
            String bmpFileName = o.getPath().substring(0, Math.max(0,o.getPath().length()- 4)) + ".bmp";
            File f = new File(bmpFileName);
            if (f.exists()) {
                image.setImageDrawable(new BitmapDrawable(context.getResources(), bmpFileName));
            } else {
                // look up the drawable resource by its name
                String thisDrawable = "drawable/" + o.getImage();
                // The resource is looked up by name at runtime, so Item image names must match
                // drawable resource names exactly.
                int imageResource = context.getResources().getIdentifier(thisDrawable, null, context.getPackageName());
                Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), imageResource, null);
                image.setImageDrawable(drawable);
            }
            if (textName != null) {
                textName.setText(o.getName());
            }
            if (textData != null) {
                textData.setText(o.getData());
            }
            if (textDate != null) {
                textDate.setText(o.getDate());
            }
        }
        return view;
    }
}
