/*
 * Lists saved bookmarks in their stored order and opens the chosen one in the browser. On attach,
 * the Tracker is injected from the application context, which must implement
 * DependencySupplier.CanInject. Every onResume queries all bookmarks sorted by their order field.
 * It then rebuilds the adapter and an ItemTouchHelper tied to it, and the adapter is also
 * registered as an item touch listener. A tap logs an event, starts WebBrowserActivity with the
 * URL and finishes the current activity.
 */
package com.allero.privatebrowser.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.activity.WebBrowserActivity;
import com.allero.privatebrowser.adapter.BookmarksAdapter;
import com.allero.privatebrowser.adapter.SimpleItemTouchHelperCallback;
import com.allero.privatebrowser.domain.Tracker;
import com.allero.privatebrowser.model.Bookmark;
import com.colintmiller.simplenosql.DataComparator;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.RetrievalCallback;
import com.github.browep.dsdi.DependencySupplier;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

public class BookmarksFragment extends Fragment implements BookmarksAdapter.ItemClickHandler
{

    private RecyclerView recyclerView;
    private BookmarksAdapter adapter;
    private ItemTouchHelper touchHelper;

    @Inject
    Tracker tracker;

    /**
     * Both onAttach overloads inject, so the Tracker is set whichever one the platform version
     * calls.
     */
    @Override
    public void onAttach( Context activity )
    {
        super.onAttach( activity );
        doOnAttach();
    }

    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        doOnAttach();
    }

    /**
     * This reads getActivity() rather than the parameter, which works because the super call has
     * already attached the activity.
     */
    private void doOnAttach()
    {
        ((DependencySupplier.CanInject) getActivity().getApplicationContext()).inject( this );
    }

    @Override
    public void onClick( Bookmark bookmark )
    {
        // The event has category "bookmarks", action "load_bookmark", the URL as its label and the
        // value 1.
        tracker.trackEvent( "bookmarks", "load_bookmark", bookmark.getUrl(), 1L );
        Intent intent = new Intent( getActivity(), WebBrowserActivity.class );
        // The URL is passed under the key "destination_url", and the receiving activity has to
        // read that same key.
        intent.putExtra( "destination_url", bookmark.getUrl() );
        startActivity( intent );
        // Finishing here takes the bookmarks screen off the back stack, so Back from the browser
        // does not come back to this list.
        getActivity().finish();
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.fragment_bookmarks, container, false );
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        // The cast only works because the inflated layout's root view is the RecyclerView itself.
        recyclerView = (RecyclerView) view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume. The list is reloaded, and a new adapter and touch helper take the
        // place of the last ones each time the screen returns.
        Application.getBookmarkQueryBuilder()
                .orderBy( new DataComparator<Bookmark>()
                {
                    @Override
                    public int compare( NoSQLEntity<Bookmark> entityA, NoSQLEntity<Bookmark> entityB )
                    {
                        // The result is negative when A has the lower order, so orders 2 and 5
                        // give -3 and 2 is listed first.
                        return entityA.getData().order - entityB.getData().order;
                    }
                } )
                .retrieve( new RetrievalCallback<Bookmark>()
                {
                    @Override
                    public void retrievedResults( List<NoSQLEntity<Bookmark>> data )
                    {
                        // The bookmark payloads are copied out of their storage wrappers, in the
                        // sorted order, for the adapter.
                        List<Bookmark> bookmarks = new LinkedList<Bookmark>();

                        for ( NoSQLEntity<Bookmark> entity : data )
                            bookmarks.add( entity.getData() );

                        // Without this teardown, each resume would stack another touch helper and
                        // touch listener on the same RecyclerView. touchHelper is set in the same
                        // block as adapter, so a non-null adapter means a helper exists to detach.
                        if ( adapter != null )
                        {
                            touchHelper.attachToRecyclerView( null );
                            recyclerView.removeOnItemTouchListener( adapter );
                        }
                        adapter = new BookmarksAdapter( getActivity(), bookmarks, BookmarksFragment.this );

                        recyclerView.setAdapter( adapter );
                        recyclerView.setLayoutManager( new LinearLayoutManager( getActivity() ) );

                        // The callback is built around the new adapter, so gestures act on the
                        // list that was just loaded.
                        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback( adapter );
                        touchHelper = new ItemTouchHelper( callback );
                        touchHelper.attachToRecyclerView( recyclerView );
                        // The adapter itself receives raw item touches, which is why it is removed
                        // again before the next rebuild.
                        recyclerView.addOnItemTouchListener( adapter );
                    }
                } );
    }

}
