/*
 * Collects an album name and an optional password from the inherited album details form, checks
 * them, and creates the album only when no stored album already has that name. The create menu
 * item leads to createAlbum, which validates the input and then calls saveAlbumIfUnique. That
 * method queries all albums asynchronously and passes a unique name to Utils.createAndSaveAlbum.
 * The save reports back through onAlbumSaved, which closes the host activity.
 */
package com.allero.privatebrowser.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.util.Utils;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.RetrievalCallback;

import java.util.List;

public class AlbumCreateFragment extends BaseAlbumDetailsFragment implements Utils.AlbumSavedObserver
{

    public static final String TAG = AlbumCreateFragment.class.getCanonicalName();

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Without this the framework never calls onCreateOptionsMenu or onOptionsItemSelected, so
        // the create and cancel items would not appear.
        setHasOptionsMenu( true );
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        inflater.inflate( R.menu.menu_album_create, menu );

        super.onCreateOptionsMenu( menu, inflater );
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // The super call must come first because it sets up the inherited rootView and
        // thumbImageView that this method and createAlbum use.
        View view = super.onCreateView( inflater, container, savedInstanceState );

        getActivity().setTitle( R.string.new_album );

        thumbImageView.setVisibility( View.GONE );

        return view;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Returning true consumes the event; the album is saved later, if at all, from the
        // asynchronous lookup.
        if ( item.getItemId() == R.id.create )
        {
            createAlbum();
            return true;
        }
        else if ( item.getItemId() == R.id.button_cancel )
        {
            // Cancel finishes the whole host activity and saves nothing that was typed.
            getActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    public void createAlbum()
    {
        String password = ((EditText) rootView.findViewById( R.id.password )).getText().toString();
        final String name = ((EditText) rootView.findViewById( R.id.name )).getText().toString();

        // An empty name is reported first, whatever the password holds. An empty password skips
        // the confirmation field, so name "Trip" with no password calls saveAlbumIfUnique("Trip",
        // "").
        if ( TextUtils.isEmpty( name ) )
            Toast.makeText( getActivity(), getActivity().getString( R.string.album_name_is_required ), Toast.LENGTH_LONG ).show();
        else if ( !TextUtils.isEmpty( password ) )
        {
            String confirmPassword = ((EditText) rootView.findViewById( R.id.password_confirm )).getText().toString();

            // The strings must match exactly, so "abc" against "abc " shows the mismatch toast and
            // nothing is saved.
            if ( password.equals( confirmPassword ) )
                saveAlbumIfUnique( name, password );
            else
                Toast.makeText( getActivity(), R.string.password_dont_match, Toast.LENGTH_LONG ).show();
        }
        else
            saveAlbumIfUnique( name, password );
    }

    /**
     * Returns nothing. It loads every album asynchronously and saves only if no album has exactly
     * this name (case-sensitive equals). Any toast or save happens after createAlbum has already
     * returned.
     */
    private void saveAlbumIfUnique( final String name, final String password )
    {
        Application.getAlbumQueryBuilder().retrieve( new RetrievalCallback<Album>()
        {
            @Override
            public void retrievedResults( List<NoSQLEntity<Album>> data )
            {
                for ( NoSQLEntity<Album> entity : data )
                {
                    if ( name.equals( entity.getData().getName() ) )
                    {
                        // The lookup can finish after the fragment has left its activity. The
                        // toast is then skipped, but the return still stops the save.
                        if ( getActivity() != null )
                            Toast.makeText( getActivity(), getActivity().getString( R.string.album_already_exists ), Toast.LENGTH_LONG ).show();
                        return;
                    }
                }

                // Passing this fragment as the observer is what makes onAlbumSaved run once the
                // new album is stored.
                Utils.createAndSaveAlbum( name, password, false, AlbumCreateFragment.this );
            }
        } );
    }

    @Override
    public void onAlbumSaved( String albumId )
    {
        // The save can complete after detach, so the null check guards the finish; the new album
        // id is not used here.
        if ( getActivity() != null )
            getActivity().finish();
    }

}
