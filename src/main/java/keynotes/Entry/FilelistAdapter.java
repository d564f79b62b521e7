/*
 * Feeds the File array built by ExportActivity into a ListView. Each row shows the name, a date
 * for files and an icon for the row's kind and selection. The four icons are decoded once in the
 * constructor and shared by all rows. getCount stops at the first null slot, so unused trailing
 * slots in the array are never shown.
 */
package keynotes.Entry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;

public class FilelistAdapter extends ArrayAdapter<File> {

    private File[] files = null;
    private Context context;
    private Bitmap backupIconOld, backupIconNew, folderIcon32, checkIcon32;

    LayoutInflater inflater;

    /**
     * Holds a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView fileName;
        TextView fileDate;
        ImageView fileIcon;
    }

    public FilelistAdapter(Context context_in, int textViewResourceId, File[] objects) {
        super(context_in, textViewResourceId, objects);

        context = context_in;
        files = objects;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        backupIconOld = BitmapFactory.decodeResource(context.getResources(), R.drawable.backupo);
        checkIcon32 = BitmapFactory.decodeResource(context.getResources(), R.drawable.check_icon_32);
        backupIconNew = BitmapFactory.decodeResource(context.getResources(), R.drawable.backupn);
        folderIcon32 = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder_32);
    }

    /**
     * ExportActivity calls this after a file is chosen, so rows redraw with the new check icon.
     */
    public void refreshEvents() {
        notifyDataSetChanged();
    }

    // The list ends at the first unused (null) slot
    @Override
    public int getCount() {
        int l = 0;
        // For example, [.., a, b, null] gives a count of 3.
        for (l = 0; l < files.length; l++) {
            if (files[l] == null) {
                return (l);
            }
        }
        return (files.length);
    }

    @Override
    public File getItem(int index) {
        return files[index];
    }

    @Override
    public long getItemId(int position) {
        // ExportActivity's click listener uses this id as an index into its own array, which works
        // because the id equals the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FilelistAdapter.ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.importlist_item, parent, false);
            holder = new FilelistAdapter.ViewHolder();
            holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
            holder.fileDate = (TextView) convertView.findViewById(R.id.file_date);
            holder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
            convertView.setTag(holder);
        } else {
            holder = (FilelistAdapter.ViewHolder) convertView.getTag();
        }

        File file = getItem(position);

        try {
            if (file.isFile()) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(file.lastModified());
                DateFormat df = android.text.format.DateFormat.getDateFormat(context);
                String date = df.format(cal.getTime());

                holder.fileName.setText(file.getName());
                holder.fileDate.setText(date);

                // The comparison is by reference: Globals.selectedFile is set from the same array
                // that backs this adapter, so only that File object gets the check icon.
                if (Globals.selectedFile == file) {
                    holder.fileIcon.setImageBitmap(checkIcon32);
                } else if (file.getName().toLowerCase().endsWith(Globals.ZIP_EXTENSION)) {
                    holder.fileIcon.setImageBitmap(backupIconNew);
                } else {
                    holder.fileIcon.setImageBitmap(backupIconOld);
                }
            } else if (file.isDirectory()) {
                holder.fileName.setText(file.getName());
                holder.fileIcon.setImageBitmap(folderIcon32);
                holder.fileDate.setText("");
            }
            // Text colour is set on every bind from the theme name, since recycled rows keep the
            // colours of their previous use.
            if (Globals.theme.equals("DarkTheme")) {
                holder.fileName.setTextColor(Color.LTGRAY);
                holder.fileDate.setTextColor(Color.LTGRAY);
            } else {
                holder.fileName.setTextColor(Color.DKGRAY);
                holder.fileDate.setTextColor(Color.DKGRAY);
            }

        } catch (Exception e) {
            // An exception while binding is only printed, and the row is returned partly filled.
            e.printStackTrace();
        }
        return convertView;
    }
}
