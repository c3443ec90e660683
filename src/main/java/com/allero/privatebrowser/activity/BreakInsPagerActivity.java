/*
 * Pages through stored break-in report images full screen. Reports are read asynchronously from
 * the NoSQL bucket "break_ins" in comparator order, and retrievedResults rebuilds the list and
 * adapter and jumps to the media_index extra. Delete asks for confirmation, removes the current
 * entity and points media_index at a neighbor, then reloads, or finishes when the last report is
 * gone. Export copies the current image file into the public Pictures directory and asks the media
 * scanner to index it. Each page is an ImageDetailFragment that toggles the host's controls on
 * tap.
 */
package com.allero.privatebrowser.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.allero.privatebrowser.ControlDisplay;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.model.BreakInReport;
import com.allero.privatebrowser.util.BreakInReportTimeDataComparator;
import com.colintmiller.simplenosql.NoSQL;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.OperationObserver;
import com.colintmiller.simplenosql.RetrievalCallback;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class BreakInsPagerActivity extends BasePagerActivity implements RetrievalCallback<BreakInReport> {
    public static final String TAG = BreakInsPagerActivity.class.getCanonicalName();

    /**
     * Replaced wholesale on each retrieval and kept in the same order as the pager's pages; null
     * until the first retrieval returns.
     */
    private List<BreakInReport> breakInReports;


    /**
     * Results arrive later in retrievedResults on this activity; the delete observer calls this
     * again to refresh the pager.
     */
    private void retrieveBreakInReports() {
        NoSQL.with(this)
                .using(BreakInReport.class)
                .bucketId("break_ins")
                .orderBy(new BreakInReportTimeDataComparator())
                .retrieve(this);
    }

    @Override
    protected void exportCurrentMedia() {
        // The pager index equals the list index because the adapter is built from this same list.
        final String path = breakInReports.get(galleryViewPager.getCurrentItem()).getFilePath();

        File exportFile = null;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            // createTempFile creates a new file whose name starts with pic and ends in .jpg, so a
            // repeated export does not overwrite an earlier one.
            exportFile = File.createTempFile("pic", ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));

            fos = new FileOutputStream(exportFile);
            fis = new FileInputStream(path);
            IOUtils.copy(fis, fos);

            // The scan broadcast asks the media scanner to index the new file so that gallery apps
            // can see it.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(exportFile)));
        } catch (IOException e) {
            Timber.e(e);
            // Removes a partial copy; deleteQuietly also accepts null, which is the case when
            // createTempFile itself failed.
            FileUtils.deleteQuietly(exportFile);
            Toast.makeText(this, R.string.issues_exporting_media, Toast.LENGTH_SHORT).show();
        } finally {
            // Closed quietly in finally, so a null stream or a failing close cannot replace the
            // outcome of the copy.
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.break_in_reports_title);
        // Delete and export are this screen's menu; the layout's delete/share bar is the gallery pager's.
        ((View) findViewById(R.id.delete).getParent()).setVisibility(View.GONE);
        retrieveBreakInReports();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_break_in_report_pager, menu);
        return true;
    }

    @Override
    protected boolean onDelete() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.break_in_delete_confirm))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Index and report are captured when the user confirms, so the observer
                        // below works with the report that was actually deleted.
                        final int index = galleryViewPager.getCurrentItem();
                        final BreakInReport breakInReport = breakInReports.get(index);
                        NoSQL.with(BreakInsPagerActivity.this)
                                .using(BreakInReport.class)
                                .bucketId("break_ins")
                                .entityId(breakInReport.getId())
                                .addObserver(new OperationObserver() {
                                    @Override
                                    public void hasFinished() {
                                        Timber.v("deleted: " + breakInReport);
                                        // Example: with 3 reports, deleting index 2 gives min(2,
                                        // 1) = 1, the new last page. Deleting index 0 keeps 0,
                                        // which now shows the former second report. With 1 report
                                        // the value is -1, but the activity finishes instead.
                                        getIntent().putExtra("media_index", Math.min(index, breakInReports.size() - 2));
                                        // size still counts the deleted report here, because the
                                        // list is only refreshed by the next retrieval.
                                        if (breakInReports.size() > 1) {
                                            retrieveBreakInReports();
                                        } else {
                                            finish();
                                        }

                                    }
                                })
                                .delete();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
        return true;
    }

    @Override
    public void retrievedResults(List<NoSQLEntity<BreakInReport>> data) {
        // Builds a fresh list each time, and the adapter is recreated below, so a previous adapter
        // keeps its own list.
        breakInReports = new LinkedList<>();
        for (NoSQLEntity<BreakInReport> entity : data) {
            breakInReports.add(entity.getData());
        }
        galleryViewPager.setAdapter(new BreakInsPagerAdapter(breakInReports));
        // On first open, media_index comes from the caller or defaults to 0; after a delete or
        // recreation it holds the page stored there.
        galleryViewPager.setCurrentItem(getIntent().getIntExtra("media_index", 0));
    }

    @Override
    public String getExportBucketNameOfCurrentItem() {
        // Export always writes into the public Pictures directory, so the album named in the
        // confirmation dialog is fixed.
        return "Pictures";
    }

    /**
     * Makes one ImageDetailFragment per report and passes it only the file path;
     * FragmentStatePagerAdapter keeps the saved state of off-screen pages rather than their live
     * fragments.
     */
    private final class BreakInsPagerAdapter extends FragmentStatePagerAdapter {
        private List<BreakInReport> breakInReports;

        BreakInsPagerAdapter(List<BreakInReport> breakInReports) {
            super(getSupportFragmentManager());
            this.breakInReports = breakInReports;
        }

        @Override
        public int getCount() {
            return breakInReports.size();
        }

        @Override
        public Fragment getItem(int position) {
            ImageDetailFragment fragment = new ImageDetailFragment();
            Bundle args = new Bundle();
            args.putString("media_path", breakInReports.get(position).getFilePath());
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Displays one image file in a zoomable subsampling view. It must be hosted by an activity
     * that implements ControlDisplay, or the cast in onCreate throws.
     */
    public static class ImageDetailFragment extends Fragment {
        private ViewGroup rootView;
        ControlDisplay controlDisplay;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            controlDisplay = ((ControlDisplay) getActivity());
        }

        @Nullable
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = (ViewGroup) inflater
                    .inflate(R.layout.fragment_image_detail, container, false);
            String imagePath = getArguments().getString("media_path");


            final SubsamplingScaleImageView imageView = rootView.findViewById(R.id.image);

            // EXIF orientation makes camera photos display upright, whatever rotation the file was
            // stored with.
            imageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
            imageView.setImage(ImageSource.uri(Uri.fromFile(new File(imagePath))));

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips visibility: shown controls are hidden, which in
                    // BasePagerActivity also goes full screen, and hidden ones are shown.
                    if (controlDisplay.isShowing()) {
                        controlDisplay.hideControls();
                    } else {
                        controlDisplay.showControls();
                    }
                }
            });

            return rootView;
        }

    }
}
