/*
 * Builds the two pages of a login dialog shown in a pager. Page 0 holds the personal fields and
 * the buttons for external ID methods, and page 1 holds per-method forms and error rows. bindViews
 * sets up page 0 from bit flags and fills it from the current user. A sign-in button calls
 * selectExternalMethod, which either posts a LoginRequestEvent or switches to page 1 and installs
 * a back handler that returns to page 0. buildIdMethod then reads whichever page is current into a
 * semicolon-separated string for the backend; it and selectExternalMethod expect page 1 to be
 * cached in pageViews already.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.layout.NoSwipeViewPager;
import com.zenlatia.model.BackStackFunction;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

import java.util.HashMap;
import java.util.Map;

public class LoginPagerAdapter extends PagerAdapter {
    private static Fragment fragment;
    private int mode;
    /**
     * Bits tested by hasFlag; the value -1 makes hasFlag false for every flag.
     */
    private int fieldMask;
    /**
     * Bits choosing which page-0 fields are shown: 1 phone, 2 first name, 4 last name, 8 email,
     * 0x10 room, 0x20 the no-room check box.
     */
    private int fieldFlags;
    /**
     * Semicolon-separated method names; each one is matched against the tags of the external login
     * buttons in bindViews.
     */
    private String idMethodList;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText phoneField;
    private EditText roomField;
    private TextView errorText;
    /**
     * Method whose form is shown on page 1. It is set by selectExternalMethod, cleared to empty by
     * the back handler and read by buildIdMethod.
     */
    private String selectedMethod;
    private CheckBox noRoomCheckBox;
    /**
     * Maps a page index to its page view. It is filled on the UI thread only once the page has
     * been added to the container.
     */
    private HashMap<Integer,Object> pageViews = new HashMap<>();
    /**
     * Error rows of page 1 keyed by method name. showExternalError shows them and the back handler
     * hides them again.
     */
    private HashMap<String,View> externalViews = new HashMap<>();
    private Activity activity;
    private NoSwipeViewPager pager;


    public LoginPagerAdapter (NoSwipeViewPager pager, Activity activity, Fragment fragment, String idMethodList, int mode, int fieldFlags, int fieldMask) {
        this.pager = pager;
        this.activity = activity;
        LoginPagerAdapter.fragment = fragment;
        this.idMethodList = idMethodList;
        this.mode = mode;
        this.fieldFlags = fieldFlags;
        this.fieldMask = fieldMask;
    }

    @Override
    public int getCount() {
        // Always two pages: 0 for the personal fields, 1 for the external method forms.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page View itself as its key object, so an identity
        // comparison is enough.
        return view == ((View)object);
    }

    @Override
    public Object instantiateItem (ViewGroup view, int id) {
        // did we already instanciate this page ?
        if (pageViews.containsKey(id)) {
            return pageViews.get(id);
        }
        // create a new page content and add it to the pager
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Page 0 is set up fully by bindViews. Page 1 only has its two error rows registered,
        // keyed by the method names that selectExternalMethod and showExternalError use.
        View mainView = null;
        if (id == 0) {
            mainView = layoutInflater.inflate(R.layout.portal_dialog_user_infos_login, null);
            bindViews(mainView);
        } else {
            mainView = layoutInflater.inflate(R.layout.portal_dialog_user_infos_external, null);
            externalViews.put("bwrewards", mainView.findViewById(R.id.llBwError));
            externalViews.put("sehaccent", mainView.findViewById(R.id.llSehError));
        }

        // run adds the view and caches it in one step, so pageViews only holds pages already
        // inserted into the container. runOnUiThread runs this at once when already on the UI
        // thread; otherwise it is posted, and the view is returned before it is attached.
        class ViewAdder implements Runnable {
            ViewGroup container;
            View view;
            int index;
            ViewAdder(ViewGroup container, View view, int index) {
                this.container = container;
                this.view = view;
                this.index = index;
            }
            @Override
            public void run() {
                container.addView (view, 0);
                pageViews.put (index,view);
            }
        }

        activity.runOnUiThread (new ViewAdder(view,mainView, id));
        return mainView;
    }

    /**
     * Does nothing, so pages stay in the container and in pageViews, and instantiateItem can
     * return the cached view on later calls.
     */
    @Override
    public void destroyItem(ViewGroup view, int id, Object object) {
    }

    /**
     *  Called when the user clicks on one of the external ID methods. Methods other than "bwrewards" and "sehaccent"
     *  are posted as a login request event. For those two, shows the dialog fields of this ID method on the second
     *  page and binds the back button to this dialog -> back from the dialog returns to the first page.
     *
     * @param method the idmethod selected from the several possible methods.
     */
    public void selectExternalMethod (String method) {
        // Only these two methods have a form on page 1. Any other name goes straight to the event
        // bus, and the page does not change.
        if (!method.equals("bwrewards") && !method.equals("sehaccent")) {
            LoginRequestEvent ee = new LoginRequestEvent(method);
            EventBus.getDefault().post(ee);
            return;
        }
        // Each child of the form container is tagged with a method name, and only the child whose
        // tag equals method stays visible. For example, "sehaccent" shows that form and hides the
        // bwrewards one.
        LinearLayout layout = (LinearLayout)((View)pageViews.get(1)).findViewById(R.id.llExternalLogin);
        for (int i=0; i<layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getTag().toString().equals(method)) {
                layout.getChildAt(i).setVisibility(View.VISIBLE);
            } else {
                layout.getChildAt(i).setVisibility(View.GONE);
            }
        }
        pager.setCurrentItem(1);
        // The back handler undoes this step: it returns to page 0, clears selectedMethod so
        // buildIdMethod sends no method fields, and hides both error rows.
        PortalActivityMain.backStackFunction = new BackStackFunction() {
            @Override
            public Boolean call() {
                pager.setCurrentItem(0);
                selectedMethod = "";
                for (Map.Entry<String, View> entry : externalViews.entrySet()) {
                    entry.getValue().setVisibility(View.GONE);
                }
                return false;
            }
        };
        selectedMethod = method;
    }

    /**
     *  Retrieves the currently visible page fields content encoded in the idmethod string used to pass
     *  data to the backend.
     *
     * @return String containing ID informations for the backend, may be empty
     */
    public String buildIdMethod() {
        // Example: first name "Jo-3" and room "12-B" give
        // "idmethod=zenlatia;firstname=Jo;roomnumber=12B;". Names lose digits and non-word
        // characters, and with Java's default \W that includes accented letters. Phone and email
        // are copied as typed.
        String result = "idmethod=zenlatia;";
        if (pager.getCurrentItem() == 0) {
            String firstName = firstNameField.getText().toString().replaceAll("[\\W\\d]", "");
            String lastName = lastNameField.getText().toString().replaceAll("[\\W\\d]", "");
            String phone = phoneField.getText().toString();
            String roomNumber = roomField.getText().toString().replaceAll("\\W", "");
            String email = emailField.getText().toString();
            if (firstName.length() > 0)
                result += "firstname=" + firstName + ";";
            if (lastName.length() > 0)
                result += "lastname=" + lastName + ";";
            if (phone.length() > 0)
                result += "phone=" + phone + ";";
            if (roomNumber.length() > 0)
                result += "roomnumber=" + roomNumber + ";";
            if (email.length() > 0)
                result += "email=" + email + ";";
        } else {
            // On page 1 the zenlatia prefix is replaced. With selectedMethod empty, the result is
            // just "idmethod=;".
            result = "idmethod="+selectedMethod+";";
            if (selectedMethod.length() > 0) {
                boolean allNull = false;
                LinearLayout layout = (LinearLayout)((View)pageViews.get(1)).findViewById(R.id.llExternalLogin);
                // Every EditText child of the selected form adds "tag=text;"; for example, a field
                // tagged x holding 42 adds "x=42;". A filled field is enabled and an empty one is
                // disabled.
                for (int j=0; j<layout.getChildCount(); j++) {
                    ViewGroup dialogLayout = (ViewGroup)layout.getChildAt(j);
                    if (dialogLayout.getTag().toString().equals(selectedMethod)) {
                        for (int i=0; i<dialogLayout.getChildCount(); i++) {
                            View field = dialogLayout.getChildAt(i);
                            if (field instanceof EditText) {
                                EditText edit = (EditText)field;
                                if (edit.getText().toString().length() > 0) {
                                    result += field.getTag().toString() + "=" + edit.getText().toString() + ";";
                                    edit.setEnabled(true);
                                } else {
                                    edit.setEnabled(false);
                                    allNull = true;
                                }
                            }
                        }
                    }
                }
                // allNull becomes true as soon as any one field is empty, so a single blank field
                // turns the whole result into an empty string.
                if (allNull)
                    return "";
            }
        }
        return result;
    }

    /**
     * Only the keys registered for page 1 (bwrewards, sehaccent) have a row; other method names
     * are ignored.
     */
    public void showExternalError (String method) {
        if (externalViews.containsKey(method)) {
            externalViews.get(method).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run on the page-0 view before buildIdMethod or fillFromUser, since it assigns every
     * field reference they read.
     */
    public void bindViews (View view) {
        // set up all the controls fetching for the dialog
        phoneField = (EditText)view.findViewById(R.id.etPhone);
        firstNameField = (EditText)view.findViewById(R.id.etFirstName);
        lastNameField = (EditText)view.findViewById(R.id.etLastName);
        // nextField drives the forward-focus links among hidden fields, and it stays 0 once email
        // is shown.
        int nextField = R.id.etEmail;
        emailField = (EditText)view.findViewById(R.id.etEmail);
        roomField = (EditText) view.findViewById(R.id.etRoom);
        noRoomCheckBox = (CheckBox) view.findViewById(R.id.cbNoRoom);
        errorText = (TextView) view.findViewById(R.id.tvError);
        LinearLayout externalLoginLayout = (LinearLayout) view.findViewById(R.id.externalLoginButtons);
        // display fields from the given flags, else hide
        if ((fieldFlags & 8) == 0) {
            view.findViewById(R.id.lEmail).setVisibility(View.GONE);
        } else {
            if (!hasFlag(8) && (mode != 0)) {
                view.findViewById(R.id.icEmail).setVisibility(View.VISIBLE);
            }
            nextField = 0;
        }
        // Hidden fields are visited in the order phone, room, last name, first name. While email
        // is hidden, each hidden field gets the previously visited hidden field (etEmail first) as
        // its forward focus. For example, fieldFlags 0x12 hides email, phone and last name, so
        // phone points to etEmail and last name points to etPhone.
        if ((fieldFlags & 1) == 0) {
            view.findViewById(R.id.lPhone).setVisibility(View.GONE);
            if (nextField != 0) {
                phoneField.setNextFocusForwardId(nextField);
                nextField = R.id.etPhone;
            }
        } else if (!hasFlag(1) && (mode != 0)) {
            view.findViewById(R.id.icPhone).setVisibility(View.VISIBLE);
        }
        if ((fieldFlags & 0x20) == 0) {
            noRoomCheckBox.setVisibility(View.GONE);
        }
        if ((fieldFlags & 0x10) == 0) {
            view.findViewById(R.id.lRoom).setVisibility(View.GONE);
            if (nextField != 0) {
                roomField.setNextFocusForwardId(nextField);
                nextField = R.id.etRoom;
            }
        } else if (!hasFlag(16) && (mode != 0)) {
            view.findViewById(R.id.icRoom).setVisibility(View.VISIBLE);
        }
        if ((fieldFlags & 4) == 0) {
            view.findViewById(R.id.lLastName).setVisibility(View.GONE);
            if (nextField != 0) {
                lastNameField.setNextFocusForwardId(nextField);
                nextField = R.id.etLastName;
            }
        } else if (!hasFlag(4) && (mode != 0)) {
            view.findViewById(R.id.icLastName).setVisibility(View.VISIBLE);
        }
        if ((fieldFlags & 2) == 0) {
            view.findViewById(R.id.lFirstName).setVisibility(View.GONE);
            if (nextField != 0)
                firstNameField.setNextFocusForwardId(nextField);
        } else if (!hasFlag(2) && (mode != 0)) {
            view.findViewById(R.id.icFirstName).setVisibility(View.VISIBLE);
        }
        // show the external ID methods listed in the ';' separated method list, either with the logged in
        // content or with the sign in one.
        String[] methods = idMethodList.split(";");
        int methodCount = 0;
        if (methods.length > 0) {
            for (int i=0; i<methods.length; i++) {
                for (int j=0; j<externalLoginLayout.getChildCount(); j++) {
                    if (externalLoginLayout.getChildAt(j).getTag() != null && externalLoginLayout.getChildAt(j).getTag().toString().equals(methods[i])) {
                        externalLoginLayout.getChildAt(j).setVisibility(View.VISIBLE);
                        methodCount += 1;
                        // check if the user is already logged in with this method
                        if (MainApp.getCurrentUser().idMethods.containsKey(methods[i])) {
                            KeyValueEntry idMethod = MainApp.getCurrentUser().idMethods.get(methods[i]);
                            View loggedLayout = externalLoginLayout.getChildAt(j).findViewWithTag("logged");
                            if (loggedLayout != null) {
                                loggedLayout.setVisibility(View.VISIBLE);
                                ((TextView)loggedLayout.findViewWithTag("displayName")).setText(idMethod.getValue());
                                if (idMethod.getDescription() != null) {
                                    loggedLayout.findViewWithTag("more");
                                }
                            }
                        } else {
                            // ensure the content displayed is the sign in one
                            View loginLayout = externalLoginLayout.getChildAt(j).findViewWithTag("signin");
                            if (loginLayout != null) {
                                loginLayout.setVisibility(View.VISIBLE);
                                // Retagging the sign-in view with the method name lets the shared
                                // click listener pass it on; for example, tag "bwrewards" opens
                                // the bwrewards form on page 1.
                                loginLayout.setTag(methods[i]);
                                loginLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        selectExternalMethod(v.getTag().toString());
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
        if (methodCount > 0) {
            externalLoginLayout.setVisibility(View.VISIBLE);
        }
        // Mode 2 also shows the intro text; any mode other than 0 also enables the marker icons
        // above.
        if (mode == 2)
            view.findViewById(R.id.tvIntroAskid).setVisibility(View.VISIBLE);

        // bind phone number text input
        phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        // The formatting watcher is added first, so the stored phone number that fillFromUser sets
        // passes through it too.
        fillFromUser();

        noRoomCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
    }

    /**
     * Resets the page-0 inputs from the current user each time it is called and unchecks the
     * no-room box.
     */
    private void fillFromUser () {
        noRoomCheckBox.setChecked(false);
        phoneField.setText(MainApp.getCurrentUser().getPhone());
        firstNameField.setText(MainApp.getCurrentUser().getFirstName());
        lastNameField.setText(MainApp.getCurrentUser().getLastName());
        emailField.setText(MainApp.getCurrentUser().getEmail());
        roomField.setText(MainApp.getCurrentUser().getRoomNumber());
    }

    /**
     * For example, fieldMask 0x0C gives true for 4 and 8 and false for 1, while fieldMask -1 gives
     * false for every flag.
     */
    public boolean hasFlag (int flag) {
        return ((fieldMask != -1) && ((flag & fieldMask) != 0)) ? true : false;
    }
}
