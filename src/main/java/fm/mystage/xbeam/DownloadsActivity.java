/*
 * Lists the download history newest first and lets the user open any file whose size on disk still
 * matches the recorded byte count. onCreate copies the history from DownloadManager, sorts it,
 * fills the adapter and shows the storage directory. Each row then checks its file on disk and
 * labels it Deleted, Incomplete or its size.
 */
package fm.mystage.xbeam;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadsActivity extends AppCompatActivity {
    private static final String TAG = "DownloadsActivity";
    private DownloadManager mDownloadMan;
    private DownloadsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("Your Downloads");
        mAdapter = new DownloadsAdapter(this);
        mDownloadMan = DownloadManager.getInstance(this);

        List<Download> list = mDownloadMan.getDownloads();
        Collections.sort(list, new Comparator<Download>() { // sort by date, descending order
            @Override
            public int compare(Download lhs, Download rhs) {
                // Multiplying by -1 flips the comparison, so a later timestamp sorts ahead of an
                // earlier one.
                return lhs.timestamp.compareTo(rhs.timestamp) * -1;
            }
        });
        mAdapter.addAll(list);

        // Only getCanonicalPath can throw here, and it runs after setAdapter, so the list is still
        // shown when the storage note fails.
        try {
            ((ListView) findViewById(R.id.dl_list)).setAdapter(mAdapter);
            ((TextView) findViewById(R.id.dl_storagedir)).setText("Note: Files you receive are stored in\n" + mDownloadMan.getStorageDir().getCanonicalPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the record to Util.openDownload, which builds a view intent from its path and its
     * name's extension.
     */
    public void onClickDownload(Download dl) {
        Util.openDownload(dl, this);
    }

    public class DownloadsAdapter extends ArrayAdapter<Download> {

        public DownloadsAdapter(@NonNull Context context) {
            super(context, R.layout.dlitem_fragment);
        }

        @Override
        public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is ignored, so nothing from a
            // previously shown item can carry over into this row.
            View rowView = inflater.inflate(R.layout.dlitem_fragment, parent, false);
            final Download item = getItem(position);
            File file = new File(item.path);

            ((TextView) rowView.findViewById(R.id.dl_fname)).setText(item.name);
            ((TextView) rowView.findViewById(R.id.dl_timestamp)).setText(Util.formatDate(item.timestamp, DownloadsActivity.this));
            if (!file.exists()) {
                ((TextView) rowView.findViewById(R.id.dl_filesize)).setText("Deleted");
            } else if (file.length() != item.bytes) {
                ((TextView) rowView.findViewById(R.id.dl_filesize)).setText("Incomplete");
            } else {
                ((TextView) rowView.findViewById(R.id.dl_filesize)).setText(item.bytes + " bytes");
                // Only rows whose file exists with the expected length get a click handler;
                // Deleted and Incomplete rows do nothing when tapped.
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickDownload(item);
                    }
                });
            }

            return rowView;
        }
    }
}
