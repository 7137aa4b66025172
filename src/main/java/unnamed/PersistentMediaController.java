/*
 * A media controller that stays on screen, because it overrides hide.
 */
package unnamed;

import android.content.Context;
import android.widget.MediaController;

public class PersistentMediaController extends MediaController {

  public boolean visible = true;

  public PersistentMediaController(Context context) {
    super(context);
  }

  @Override
  public void hide() {
    // super.hide is not called, so the controller stays visible and this flag only records the
    // hide request.
    visible = false;
  }

}
