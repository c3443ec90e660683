/*
 * Centres a map on one location and shows a marker whose info window holds a scaled photo and the
 * date it was taken. onCreate copies latitude, longitude, date and file path from the arguments
 * and then asks for the map asynchronously. onMapReady moves the camera, decodes and scales the
 * photo, and installs an info window adapter. It then adds the marker and opens its window.
 */
package com.allero.privatebrowser.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.util.UiUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class BreakInMapFragment extends MapFragment implements OnMapReadyCallback
{

    public static final String TAG = BreakInMapFragment.class.getCanonicalName();

    /**
     * Callers put the values under these keys. A missing coordinate reads as 0.0, a missing date
     * as 0 and a missing path as null.
     */
    public static final String LATITUDE    = "latitude";
    public static final String LONGITUDE   = "longitude";
    public static final String DATE_TAKEN  = "date_taken";
    public static final String FILE_PATH   = "file_path";

    private double lat;
    private double lng;
    private long dateTaken;
    private String filePath;


    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        lat = getArguments().getDouble( LATITUDE );
        lng = getArguments().getDouble( LONGITUDE );
        dateTaken = getArguments().getLong( DATE_TAKEN );
        filePath = getArguments().getString( FILE_PATH );

        // onMapReady is called later, so the four fields read above are already set when it uses
        // them.
        getMapAsync( this );
    }

    @Override
    public void onMapReady( GoogleMap map )
    {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom( new LatLng( lat, lng ), 14.0F );
        // moveCamera jumps to the position at once, without animating.
        map.moveCamera( cameraUpdate );

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With default options the whole file is decoded at full size before it is scaled down
        // below.
        Bitmap bitmap = BitmapFactory.decodeFile( filePath, options );

        // scale to the icon width, keeping the aspect ratio
        int width = (int) getActivity().getResources().getDimension( R.dimen.map_icon_side );
        // Multiplying before dividing keeps integer truncation to a single step. For example, a
        // 3000x4000 photo with a 120 px icon side gives 4000 * 120 / 3000 = 160 px. A photo that
        // is missing or unreadable decodes to null, and the marker shows only the date.
        int height = bitmap == null ? 0 : bitmap.getHeight() * width / bitmap.getWidth();
        // The photo is scaled once here, and the final copy is shared by every info window the
        // adapter creates.
        final Bitmap finalBitmap = bitmap == null ? null : Bitmap.createScaledBitmap( bitmap, width, height, false );

        MarkerOptions markerOptions = new MarkerOptions()
                .visible( true )
                .position( new LatLng( lat, lng ) );

        // getInfoWindow returns null, so the map keeps its default window frame and calls
        // getInfoContents for the content inside it.
        map.setInfoWindowAdapter( new GoogleMap.InfoWindowAdapter()
        {
            @Override
            public View getInfoContents( Marker marker )
            {
                // The view is inflated with no parent because the map renders it on its own as the
                // window's content.
                View view = getActivity().getLayoutInflater().inflate( R.layout.item_break_in_marker, null );

                ((ImageView) view.findViewById( R.id.image )).setImageBitmap( finalBitmap );
                ((TextView) view.findViewById( R.id.text )).setText( UiUtils.formatDisplayDate( dateTaken ) );

                return view;
            }

            @Override
            public View getInfoWindow( Marker marker )
            {
                return null;
            }
        } );

        Marker marker = map.addMarker( markerOptions );

        // The adapter was installed before the marker was added, so the window opened here uses
        // the photo and date layout.
        marker.showInfoWindow();
    }

}
