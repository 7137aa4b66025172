/*
 * Sign-in dialog fragment that inflates its layout into an AlertDialog, closes on a tap on the
 * view or its header close area, and sets its width by device type.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlatia.seh.R;

public class SignInDialog extends DialogFragment {

  public static SignInDialog newInstance() {
    return new SignInDialog();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Dialog);
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View v = inflater.inflate(R.layout.dialog_account_signin, null);
    // a click anywhere on the dialog's view closes it
    v.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        getDialog().dismiss();
      }
    });
    // The header close area dismisses the dialog as well.
    View mainPanelLayout = v.findViewById(R.id.llHeaderClose);
    mainPanelLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        getDialog().dismiss();
      }
    });
    builder.setView(v);
    Dialog dialog = builder.create();

    // Tablets get the fixed width from the dialog_width dimension; phones fill the screen width.
    // Height always wraps the content.
    if ( AppUtils.isTablet() ) {
      Float width = getResources().getDimension(R.dimen.dialog_width);
      dialog.getWindow().setLayout(width.intValue(), ViewGroup.LayoutParams.WRAP_CONTENT);
    } else {
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    return dialog;
  }
}
