/*
 * Shows a full-screen, swipeable gallery of photos whose URLs arrive as one string in the
 * launching Intent, with a row of position dots over it. onCreate splits the URL list, clamps the
 * starting photo and listing index, then wires a ViewPager2 whose adapter builds one
 * PhotoPageFragment per URL. Each page change redraws the dots and sends a local
 * "PhotoGalleryPhotoChanged" broadcast carrying the listing index and the new position. Closing
 * runs the other way: a tap on any photo page sends a local "ClosePhotoGallery" broadcast, the
 * receiver registered in onCreate turns it into a finish, and onDestroy unregisters that receiver.
 */
package talmelia.pro.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;


import app.util.AppUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.chrisbanes.photoview.PhotoViewAttacher;

public class PhotoGallery extends FragmentActivity implements View.OnClickListener
{

  private File cacheDir = null;
  String listingKey = "";
  private Toast toast = null;
  /**
   * Starts empty so that a missing or empty "url_list" extra leaves zero photos; otherwise it
   * holds the pieces of that extra split on "-:-".
   */
  String[] photoUrls = new String[0];
  /**
   * Clamped to zero or more in onCreate and passed back unchanged in every
   * "PhotoGalleryPhotoChanged" broadcast.
   */
  int listingIndex = 0;
  RelativeLayout dotsContainer;

  /**
   * Replaced in onCreate by the number of URLs. The adapter's item count and the dot loop both
   * read it, so pages and dots always match.
   */
  private int photoCount = 5;
  private FragmentStateAdapter pagerAdapter;
  private ViewPager2 viewPager;

  /**
   * Finishes the gallery when a "ClosePhotoGallery" broadcast arrives,
   * which each photo page sends when it is tapped.
   */
  private BroadcastReceiver closeReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      if ( intent.getAction().equals( "ClosePhotoGallery" ) )
      {
        closeGallery();
      }
    }
  };

  private void closeGallery()
  {
    // Lets any shared-element return transition run before the activity ends, instead of finishing
    // at once.
    supportFinishAfterTransition();
  }

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.photo_gallery );
    // Sizes the spacer to AppUtils.topInsetPx and makes it transparent, so the pager starts below
    // the top inset.
    findViewById( R.id.gallerySpacer ).getLayoutParams().height = AppUtils.topInsetPx;
    findViewById( R.id.gallerySpacer ).setBackgroundColor( 0 );
    cacheDir = AppUtils.getCacheDir( this );
    int startingPhoto = 0;
    Bundle extras = getIntent().getExtras();
    if ( extras != null )
    {
      String urlsString = extras.getString( "url_list" );
      // Skipping the split for an empty string matters, because "".split would give one empty URL
      // and a page that can only fail to load.
      if ( urlsString.length() > 0 )
      {
        photoUrls = urlsString.split( "-:-" );
      }
      startingPhoto = extras.getInt( "starting_photo" );
      // Falls back to the first photo when the index is out of range. For example, starting_photo
      // 3 with two URLs gives 0.
      if ( startingPhoto < 0 || urlsString.length() == 0 || startingPhoto >= photoUrls.length )
      {
        startingPhoto = 0;
      }
      listingIndex = extras.getInt( "i_listing" );
      if ( listingIndex < 0 )
      {
        listingIndex = 0;
      }
    }
    if ( photoUrls.length == 0 )
    {
      // With no photos there is nothing to page through, so the activity is asked to finish.
      finish();
    }
    photoCount = photoUrls.length;

    ((Button) findViewById( R.id.closeButton )).setOnClickListener( this );
    ((Button) findViewById( R.id.galleryActionButton )).setOnClickListener( this );
    ((Button) findViewById( R.id.closeButton )).setTypeface( AppUtils.iconTypeface );

    viewPager = findViewById( R.id.photoPager );
    pagerAdapter = new GalleryPagerAdapter( this );
    viewPager.setAdapter( pagerAdapter );
    viewPager.registerOnPageChangeCallback( new ViewPager2.OnPageChangeCallback()
    {
      @Override
      public void onPageSelected( int position )
      {
        // Runs on every selection, whether from a swipe or from setCurrentItem, so the dots and
        // listeners follow the visible photo.
        super.onPageSelected( position );
        updateDots();
        broadcastPhotoChanged();
      }
    } );
    dotsContainer = findViewById( R.id.dotsContainer );
    // Draws the dots once for position 0 before any page has been selected.
    updateDots();
    // Jump to the starting photo once the pager has been laid out.
    if ( startingPhoto > 0 )
    {
      final int pos = startingPhoto;
      // Passing false to setCurrentItem jumps straight to the page without animating through the
      // pages in between.
      viewPager.post( () -> scrollToPhoto( pos ) );
    }

    IntentFilter filter = new IntentFilter();
    filter.addAction( "ClosePhotoGallery" );
    // A LocalBroadcastManager registration only sees broadcasts sent inside this app process.
    // onDestroy removes it.
    LocalBroadcastManager.getInstance( this ).registerReceiver( closeReceiver, filter );
  }

  private void scrollToPhoto( int position )
  {
    viewPager.setCurrentItem( position, false );
    // Redrawn here as well, because setCurrentItem fires no selection callback when the position
    // does not change.
    updateDots();
  }

  /**
   * Broadcasts "PhotoGalleryPhotoChanged" with the listing index and the
   * position of the photo currently shown.
   */
  private void broadcastPhotoChanged()
  {
    int position = viewPager.getCurrentItem();
    LocalBroadcastManager.getInstance( this )
      .sendBroadcast( new Intent( "PhotoGalleryPhotoChanged" )
        .putExtra( "i_listing", listingIndex )
        .putExtra( "i_photo", position ) );
  }

  @Override
  public void onClick(View v)
  {
    if ( v.getId() == R.id.closeButton )
    {
      closeGallery();
    }
    else if ( v.getId() == R.id.galleryActionButton )
    {
      // Clicks on this button are ignored.
    }
  }

  /**
   * Rebuilds the row of dots to reflect the current viewPager position.
   * Hidden when there are fewer than two photos.  The active dot is white;
   * the others are semi-transparent white.
   */
  private void updateDots()
  {
    if ( photoCount < 2 )
    {
      dotsContainer.setVisibility( View.GONE );
      return;
    }
    // Every call removes all dots and rebuilds them, so the work grows with the photo count. The
    // pager's current item decides which dot is bright.
    int currentPosition = viewPager.getCurrentItem();
    dotsContainer.removeAllViews();
    View prevView = null;
    for ( int i = 0; i < photoCount; ++i )
    {
      TextView dot = new TextView( this );
      // Each dot needs its own id so that the next dot can be placed RIGHT_OF it.
      dot.setId( AppUtils.generateViewId() );
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT );
      // The first dot has no rule and sits at the container's start. Each later dot goes to the
      // right of the previous one with a 6 dp gap, so three photos lay out as dot, 6 dp, dot, 6
      // dp, dot.
      if ( prevView != null )
      {
        params.addRule( RelativeLayout.RIGHT_OF, prevView.getId() );
        params.setMargins( AppUtils.dpToPx( 6f ), 0, 0, 0 );
      }
      dot.setText( "\uf111" );
      // The glyph is drawn with AppUtils.iconTypeface, so its look depends on that font.
      dot.setTypeface( AppUtils.iconTypeface );
      if ( i == currentPosition )
      {
        dot.setTextColor( Color.parseColor( "#FFFFFF" ) );
      }
      else
      {
        // Alpha 0x55 is 85 of 255, about one third opacity.
        dot.setTextColor( Color.parseColor( "#55FFFFFF" ) );
      }
      dot.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 8f );
      dot.setGravity( Gravity.CENTER );
      dotsContainer.addView( dot, params );
      prevView = dot;
    }
    dotsContainer.setVisibility( View.VISIBLE );
  }

  @Override
  protected void onDestroy()
  {
    // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
    LocalBroadcastManager.getInstance( this ).unregisterReceiver( closeReceiver );
    super.onDestroy();
  }

  @Override
  protected void onResumeFragments()
  {
    super.onResumeFragments();
    AppUtils.onActivityResumed( this );
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  /**
   * Pager adapter — creates one fragment per photo URL.
   */
  private class GalleryPagerAdapter extends FragmentStateAdapter
  {
    public GalleryPagerAdapter( FragmentActivity fragmentActivity )
    {
      super( fragmentActivity );
    }

    @Override
    public Fragment createFragment( int position )
    {
      // Positions run from 0 to photoCount - 1, and photoCount equals photoUrls.length, so the
      // index stays in bounds.
      return PhotoPageFragment.newInstance( photoUrls[ position ] );
    }

    @Override
    public int getItemCount()
    {
      return photoCount;
    }
  }

  /**
   * Fragment for a single photo page in the gallery.
   * Shows the photo in a PhotoView, a progress bar while it loads,
   * and an error layout if loading fails.
   */
  public static class PhotoPageFragment extends Fragment
  {
    /**
     * Creates a new fragment instance showing the given image URL.
     */
    public static PhotoPageFragment newInstance( String imageUrl )
    {
      PhotoPageFragment fragment = new PhotoPageFragment();
      Bundle args = new Bundle();
      // The URL travels in the arguments Bundle rather than in a constructor, so the fragment
      // keeps it when the framework recreates it.
      args.putString( "image_url", imageUrl );
      fragment.setArguments( args );
      return fragment;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
      // Falls back to an empty string when the argument is absent.
      String imageUrl = getArguments().getString( "image_url", "" );
      ViewGroup rootView = (ViewGroup) inflater.inflate( R.layout.photo_page, container, false );
      PhotoView photoView = rootView.findViewById( R.id.photoView );
      ProgressBar loadingSpinner = rootView.findViewById( R.id.photoProgress );
      RelativeLayout brokenImageLayout = rootView.findViewById( R.id.photoError );

      // A tap on the photo asks the gallery to close.
      PhotoViewAttacher attacher = new PhotoViewAttacher( photoView );
      attacher.setOnClickListener( new View.OnClickListener()
      {
        @Override
        public void onClick( View v )
        {
          // The hosting activity is PhotoGallery, whose receiver finishes the gallery on this
          // action.
          LocalBroadcastManager.getInstance( getActivity() ).sendBroadcast( new Intent( "ClosePhotoGallery" ) );
        }
      } );

      // Picasso loads asynchronously. Both callbacks hide the spinner, and on failure the photo
      // view is swapped for the error layout.
      Picasso.get()
        .load( imageUrl )
        .into( photoView, new Callback()
        {
          @Override
          public void onSuccess()
          {
            loadingSpinner.setVisibility( View.GONE );
          }

          @Override
          public void onError( Exception e )
          {
            loadingSpinner.setVisibility( View.GONE );
            photoView.setVisibility( View.GONE );
            brokenImageLayout.setVisibility( View.VISIBLE );
          }
        } );

      return rootView;
    }
  }
}
