/*
 * Lists stored break-in reports with their photo, date and result, and passes row taps on to the
 * host activity. onCreateView sets up a vertical RecyclerView. Every onResume reads all reports
 * from the "break_ins" bucket, sorted by BreakInReportTimeDataComparator, and installs a new
 * BreakInAdapter built from them. The host activity must implement BreakInSelectedListener,
 * because the click handlers cast getActivity() to it.
 */
package com.allero.privatebrowser.fragment;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.model.BreakInReport;
import com.allero.privatebrowser.util.BreakInReportTimeDataComparator;
import com.allero.privatebrowser.util.UiUtils;
import com.colintmiller.simplenosql.NoSQL;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.RetrievalCallback;

import java.util.LinkedList;
import java.util.List;

public class BreakInsListFragment extends Fragment
{

    public static final String TAG = BreakInsListFragment.class.getCanonicalName();

    private RecyclerView recyclerView;

    /**
     * This is the host activity's contract: a row tap calls the detail method and a location icon
     * tap calls the location method, each with the row position and its report.
     */
    public interface BreakInSelectedListener
    {
        void onBreakInDetailSelected( int position, BreakInReport breakInReport );
        void onBreakInLocationSelected( int position, BreakInReport breakInReport );
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.fragment_break_ins_list, container, false );

        recyclerView = view.findViewById( R.id.recycler_view );
        recyclerView.setLayoutManager( new LinearLayoutManager( getActivity() ) );

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The list is reloaded on every resume, so reports stored while the screen was hidden show
        // up when it returns.
        NoSQL.with( getActivity() )
                .using( BreakInReport.class )
                .bucketId( "break_ins" )
                .orderBy( new BreakInReportTimeDataComparator() )
                .retrieve( new RetrievalCallback<BreakInReport>()
                {
                    @Override
                    public void retrievedResults( List<NoSQLEntity<BreakInReport>> data )
                    {
                        List<BreakInReport> breakInReports = new LinkedList<BreakInReport>();
                        for ( NoSQLEntity<BreakInReport> entity : data )
                            breakInReports.add( entity.getData() );

                        // A new adapter replaces the old one each time, instead of the old one
                        // being updated in place.
                        recyclerView.setAdapter( new BreakInAdapter( breakInReports ) );
                    }
                } );
    }

    public class BreakInAdapter extends RecyclerView.Adapter<BreakInAdapter.ViewHolder>
    {

        /**
         * This list is the one passed in, with no copy made; getItemCount and onBindViewHolder
         * both read it.
         */
        List<BreakInReport> breakInReports;

        public BreakInAdapter( List<BreakInReport> breakInReports )
        {
            this.breakInReports = breakInReports;
        }

        @Override
        public int getItemCount()
        {
            return breakInReports.size();
        }

        @Override
        public void onBindViewHolder( ViewHolder holder, final int position )
        {
            final BreakInReport report = breakInReports.get( position );

            // load image
            Application.getInstance()
                    .getPicassoInstance()
                    .load( Uri.parse( "file://" + report.getFilePath() ) )
                    .fit()
                    .centerCrop()
                    .into( holder.imageView );

            holder.dateTakenTextView.setText( UiUtils.formatDisplayDate( report.getDateTaken() ) );
            holder.typeTextView.setText( report.getType().getDisplayText() );

            // Only SUCCESS is shown in green; every other type is shown in red.
            if ( report.getType() == BreakInReport.Type.SUCCESS )
                holder.typeTextView.setTextColor( getResources().getColor( android.R.color.holo_green_dark ) );
            else
                holder.typeTextView.setTextColor( getResources().getColor( android.R.color.holo_red_dark ) );

            // Views are recycled, so the listener is set again on every bind, with the position as
            // it was at bind time.
            holder.itemView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    ((BreakInSelectedListener) getActivity()).onBreakInDetailSelected( position, breakInReports.get( position ) );
                }
            } );

            // A report counts as having a location only when both coordinates are non-zero, so lat
            // 51.5 with lng 0 hides the icon.
            if ( report.getLat() != 0 && report.getLng() != 0 )
            {
                holder.locationImageView.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        ((BreakInSelectedListener) getActivity()).onBreakInLocationSelected( position, breakInReports.get( position ) );
                    }
                } );

                holder.locationImageView.setVisibility( View.VISIBLE );
            }
            else
                holder.locationImageView.setVisibility( View.GONE );
        }

        @Override
        public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
        {
            // attachToRoot is false because the RecyclerView adds the row view itself.
            View itemView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_break_in_report, parent, false );

            return new ViewHolder( itemView );
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {

            public ImageView imageView;
            public TextView dateTakenTextView;
            public TextView typeTextView;
            public ImageView locationImageView;

            /**
             * Each row's views are looked up once here and then reused on every later bind.
             */
            public ViewHolder( View itemView )
            {
                super( itemView );

                imageView = itemView.findViewById( R.id.image );
                dateTakenTextView = itemView.findViewById( R.id.date_taken );
                typeTextView = itemView.findViewById( R.id.type );
                locationImageView = itemView.findViewById( R.id.location );
            }
        }
    }

}
