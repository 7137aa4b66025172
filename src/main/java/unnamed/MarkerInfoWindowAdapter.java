package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.seh.R;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Supplies the custom info window for map markers. Only PinMarker instances get a view; any other
 * marker gets null from this adapter.
 */
public class MarkerInfoWindowAdapter implements MapboxMap.InfoWindowAdapter {

  private boolean visible = false;
  private boolean animating = false;
  private Context context;
  private LayoutInflater inflater;
  private ViewGroup container;
  private MapboxMap mapboxMap;
  private boolean directionsMode;

  /**
   * Expects "lat,long" text and builds a geo URI with the same pair as the query, e.g. "48.8,2.3"
   * gives "geo:48.8,2.3?q=48.8%2C2.3". Nothing starts when no activity resolves the intent.
   */
  static public void openInMaps(String poiCoordinates) {
    String url = "geo:" + poiCoordinates;
    Uri geoLocation = Uri.parse(url + "?q=" + Uri.encode(poiCoordinates));
    Intent intent = new Intent(Intent.ACTION_VIEW, geoLocation);
    intent.setData(geoLocation);
    if (intent.resolveActivity(MainApp.getInstance().getPackageManager()) != null) {
      // The activity is started from the application context rather than an activity, which
      // requires FLAG_ACTIVITY_NEW_TASK.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      MainApp.getInstance().startActivity(intent);
    }
  }


  /**
   * directionsMode is unboxed here, so a null Boolean throws NullPointerException.
   */
  public MarkerInfoWindowAdapter(Context context, ViewGroup container, Boolean directionsMode) {
    this.context = context;
    this.container = container;
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.directionsMode = directionsMode;
  }

  @Override
  @Nullable
  public View getInfoWindow(@NonNull Marker marker) {
    AppServices.log("marker infoWindow : " + marker.getTitle());

    if(marker instanceof PinMarker) {
      // A no-argument Handler binds to the calling thread's Looper, so this must run on a thread
      // that has one, such as the UI thread.
      Handler handler  = new Handler();

      final PinMarker pinMarker = ((PinMarker) marker);
      final MapPoint markerData = ((PinMarker) marker).getPin();
      mapboxMap = ((PinMarker) marker).getMap();

      // Recentres the camera on the pin 200 ms after the window is built, animating over another
      // 200 ms.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          CameraPosition position = new CameraPosition.Builder()
                  .target(new LatLng(pinMarker.getPin().getLatitude(), pinMarker.getPin().getLongitude()))
                  .build();

          pinMarker.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(position), 200);
        }
      }, 200);


      View infoWindow = inflater.inflate(R.layout.info_window_marker_embed, container, false);

      TextView tvText = (TextView) infoWindow.findViewById(R.id.tvTitle);
      TextView tvDescription = (TextView) infoWindow.findViewById(R.id.tvDescription);
      tvText.setText(markerData.getName());
      // The pin's index is passed straight in as a packed colour int.
      tvText.setBackgroundColor(pinMarker.getIndex());
      // A null or empty description leaves the inflated description text as it is.
      if(markerData.getDescription() != null && markerData.getDescription().length() > 0) {
        tvDescription.setText(Html.fromHtml(markerData.getDescription()));
      }

      // The credits link rides on the title's tag. Click handlers replace "{MEDIA}" with "browser"
      // on tablets and "smartphone" otherwise. A null tag makes toString throw.
      tvText.setTag(markerData.getCredits());

      // Outside directions mode the whole window is clickable. In directions mode only the title
      // opens the link, and a directions button appears.
      if (!directionsMode)
      {
        infoWindow.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            String url = v.findViewById(R.id.tvTitle).getTag().toString().replace("{MEDIA}", AppUtils.isTablet() ? "browser" : "smartphone");

            handleTag(url);
          }
        });
      }
      else
      {
        View directionsButton = infoWindow.findViewById(R.id.btnMapDirection);
        directionsButton.setVisibility(View.VISIBLE);
        directionsButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            MarkerInfoWindowAdapter.openInMaps((String)v.getTag());
          }
        });

        // Holds the "lat,long" pair that the button's click handler passes to openInMaps.
        directionsButton.setTag(markerData.getLatitude() + "," + markerData.getLongitude());

        tvText.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            String url = v.findViewById(R.id.tvTitle).getTag().toString().replace("{MEDIA}", AppUtils.isTablet() ? "browser" : "smartphone");

            handleTag(url);
          }
        });
      }

      container.setTranslationY(0f);
      visible = true;
      return infoWindow;
    }

    return null;
  }

  public void handleTag(String url) {
    if (!url.isEmpty()) {
    }
  }

  public boolean isVisible() {
    return visible;
  }

  /**
   * Slides the container down by its own height over 80 ms. The animating flag blocks restarts
   * mid-slide. visible is cleared only when the slide ends.
   */
  public void hide() {
    if (isVisible() && !animating) {
      animating = true;
      ObjectAnimator infoWindowAnimator = ObjectAnimator.ofFloat(container, "translationY", 0f, container.getHeight());
      infoWindowAnimator.setDuration(80);
      infoWindowAnimator.setInterpolator(new AccelerateInterpolator());
      infoWindowAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          visible = false;
          animating = false;
        }
      });
      infoWindowAnimator.start();
    }
    if(null != mapboxMap) {
    }
  }
}
