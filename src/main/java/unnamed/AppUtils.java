package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlatia.Api;
import com.zenlatia.MainApp;
import com.zenlatia.fonticon.TypefaceHolder;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import retrofit2.Response;

/**
 * App utilities class.
 */
public class AppUtils {
	public static DisplayMetrics displayMetrics;
	static Integer minScreenSize = 0, maxScreenSize = 0;

    static BufferedReader bufferedReader;

	// Used to compute the hex representation of a byte.
	protected static final char[] hexDigits = {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private static Boolean tablet = null;	// flag indicating whether the device is a tablet or not

    /**
     * Checks if the Internet connection is available.
     *
     * @throws NoNetworkException
     */
    public static void checkConnectivity() throws NoNetworkException {
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        ConnectivityManager connectivityManager =
                (ConnectivityManager)MainApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo == null || !activeNetworkInfo.isConnected())
            throw new NoNetworkException();
    }

    /**
     * Checks if the Internet connection is available.
     *
     * @return Boolean
     */
    public static boolean isConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)MainApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo == null || !activeNetworkInfo.isConnected())
            return false;
        else
            return true;

    }

	/**
	 * Initialize the log instance.
	 */
	public static void initLogging(){

        // LoggerInitializer must run before AppServices.getInstance() is used for the attributes
        // below. HTTP logging is turned off here.
        AppServices services = new AppServices.AppLoggerBuilder().httpLogConfig(
                new HttpLogConfig.HttpLogConfigBuilder().enabled(false).build()
        ).build();
        LoggerInitializer.init(MainApp.getInstance(), services);

        AppServices.getInstance().logger.setAttribute("Platform", Api.portalUrl);
        AppServices.getInstance().logger.setAttribute("Language", Locale.getDefault().getDisplayLanguage());
        AppServices.getInstance().logger.setAttribute("CPU Architecture", System.getProperty("os.arch"));
        AppServices.getInstance().logger.setAttribute("Is tablet", String.valueOf(isTablet()));

        // User data is logged only when a user is already loaded.
        if(MainApp.getCurrentUser() != null)
        AppServices.getInstance().logger.log(Log.DEBUG, "user data", " : "+MainApp.getCurrentUser().toString());
	}

	/**
	 * Returns whether the current device is a tablet or a smartphone.
	 * @return true if the device is a tablet, false if it's a smartphone
	 */
	public static boolean isTablet() {
		// Assess the device type only once.
		if(tablet == null)
			tablet = MainApp.getInstance().getResources().getBoolean(R.bool.is_tablet);

		return tablet;
	}

	/**
	 * Returns the screen min size. Used in the activities that don't have a fixed orientation
	 * @param activity
	 * @return the min screen size
	 */
	public static Integer getMinScreenSize(Activity activity){
		// 0 means "not measured yet". The value is taken once from the first activity's display
		// and never refreshed, and it is the shorter side in pixels whatever the orientation.
		if(minScreenSize == 0)
		{
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			minScreenSize = (Math.round(Math.min(dm.heightPixels,dm.widthPixels)));
		}
		return minScreenSize;
	}
	/**
	 * Returns the screen max size. Used in the activities that don't have a fixed orientation
	 * @param activity
	 * @return the max screen size
	 */
	public static Integer getMaxScreenSize(Activity activity){
		// Same caching rule as getMinScreenSize, keeping the longer side.
		if(maxScreenSize == 0)
		{
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			maxScreenSize = (Math.round(Math.max(dm.heightPixels, dm.widthPixels)));
		}
		return maxScreenSize;
	}

    /**
     * Changes the image URL to match the requested width and height
     *
     * @param url  URL of the image
     * @param view View in which the image will be displayed
     * @return new URL if the width and height are available, original URL otherwise
     */

    public static String resizeImageUrl(String url, ImageView view) {
        return resizeImageUrl(url, view, false);
    }

    /**
     * Changes the image URL to match the requested width and height
     *
     * @param url       URL of the image
     * @param view      View in which the image will be displayed
     * @param auto_size size will be replaced by min or max screen size
     * @return new URL if the width and height are available, original URL otherwise
     */
    public static String resizeImageUrl(String url, ImageView view, Boolean auto_size) {
        String newUrl;

        int width = view.getLayoutParams().width;

        // Rewrites only when a width is set and either a height is set or auto_size asks for the
        // screen size. The view must already have layout params, and auto_size must not be null,
        // or this throws.
        if(view.getLayoutParams().width != 0 && (view.getLayoutParams().height != 0 || auto_size)) {
            if(auto_size)
                width = AppUtils.getMaxScreenSize(MainActivity.currentActivity);

            // Replace the himg. with img. if needed and add the width and height.
            newUrl = url.replace("himg.", "img.");
            // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are clamped to 0. A view of -1 by 200 gives
            // "0x200-t". With auto_size and no height, a 1920 px screen gives "1920x0-t".
            newUrl = newUrl.replace("img.zenlatia.com/",
                    String.format("himg.zenlatia.com/%1$dx%2$d-t/",
                            Math.max(width, 0),
                            Math.max(view.getLayoutParams().height, 0)));
        } else
            newUrl = url;

        return newUrl;
    }


    /**
     * Builds a map from a text key in hard coded strings
     *
     * @param activity Activity context for getStringArray
     * @param aKeys    keys array id in hard coded strings file
     * @param aValues  values array id in hard coded strings file
     * @return map with elements in aKeys as keys, and corresponding elements in aValues as values
     */
    public static HashMap buildMapFromArrays(Activity activity, int aKeys, int aValues) {
        String[] keys = activity.getResources().getStringArray(aKeys);
        String[] values = activity.getResources().getStringArray(aValues);
        HashMap result = new HashMap();

        // Pairs items by index and stops at the shorter array, so extra keys or values are
        // ignored. A repeated key keeps its last value.
        for(int i = 0; i < Math.min(keys.length, values.length); i++) {
            result.put(keys[i], values[i]);
        }

        return result;
    }

    public static float dpToPx(float dp, Activity activity) {
        if(displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }

        // Scale is densityDpi/160. At 480 dpi, 3 dp becomes 9 px. Metrics are read from the first
        // activity passed in and reused on every later call.
        return dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float getDensity() {
        return MainApp.getInstance().getResources().getDisplayMetrics().density;
    }

    static String line = "";

    static File file;
    static FileReader fileReader;

    /**
     * Reads file fileName into the app specific private storage area on the device.
     * This file can't be modified by any outside apps.
     *
     * @param fileName - Name of the file to read
     * @return String - Content of the file
     */
    public static String readInternalFile(String fileName) {
        StringBuilder returnString = new StringBuilder();
        line = "";

        try {
            // Same folder that FileWriterTask writes to, so names written there can be read back
            // here. Lines are joined without separators: "a\nb" reads as "ab". A missing or
            // unreadable file gives "".
            file = new File(Environment.getDataDirectory() + "/data/" + Api.customBaseUrl + "/files/" + fileName);
            if (file.exists() && file.canRead()) {
                fileReader = new FileReader(file);
                bufferedReader = new BufferedReader(fileReader);

                while ((line = bufferedReader.readLine()) != null) {
                    returnString.append(line);
                }

                bufferedReader.close();
            }

        } catch (FileNotFoundException e) {
            AppServices.getInstance().logger.log(Log.ERROR, "ZenlaTia", "File not found Exception on readInternalStoragePrivate");
            AppServices.getInstance().logger.logException(e);
            e.printStackTrace();
        } catch (IOException e) {
            AppServices.getInstance().logger.log(Log.ERROR, "ZenlaTia", "IOException on readInternalStoragePrivate");
            AppServices.getInstance().logger.logException(e);
            e.printStackTrace();
        }

        return returnString.toString();

    }

    /**
     * Returns a string containing the hex digits of the bytes sent as parameter.
     * @param bytes bytes to convert into hex digits.
     * @return string containing the hex digits of the bytes sent as parameter.
     */
    public static String bytesToHex(byte[] bytes) {
        final char[] hexChars = new char[bytes.length * 2];

        for(int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops sign extension: byte -1 becomes 255 and prints "FF". Without
            // the mask, -1 >>> 4 would index far outside hexDigits. An empty array gives "".
            int decimal = (int) bytes[i] & 0xFF;
            hexChars[2*i] = hexDigits[decimal >>> 4];
            hexChars[2*i + 1] = hexDigits[decimal & 0xF];
        }
        return new String(hexChars);
    }

    /**
     * Returns a byte array converted from hex digits.
     * @param hexChars char array containing hex digits.
     * @return byte array converted from hex digits.
     */
    public static byte[] hexToBytes(char[] hexChars) {
        // Expects an even number of hex characters, two per byte: "1F" gives 0x1F (31). With an
        // odd count, the second read of the last pair runs past the array and throws
        // ArrayIndexOutOfBoundsException.
        byte[] bytes = new byte[hexChars.length >> 1];

        for(int i = 0, j = 0; i < hexChars.length; j++) {
            int f = Character.digit(hexChars[i++], 16) << 4;
            f |= Character.digit(hexChars[i++], 16);
            bytes[j] = (byte) (f & 0xFF);
        }

        return bytes;
    }

    /**
     * Create a marker bitmap for the map.
     * @param activity
     * @param point map point of the marker
     * @param letter letter displayed in the marker
     * @param color marker color
     * @return bitmap containing the marker to display.
     */
    public static Bitmap createMarkerBitmap(Activity activity, MapPoint point, char letter, int color) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Create and style the marker
        View marker = inflater.inflate(R.layout.portal_adapter_map_marker, null, false);
        TextView markerText = (TextView)marker.findViewById(R.id.tvLetter);
        markerText.setText(String.valueOf(letter));

        if(point.getOrder() == null) {
            markerText.setTypeface(TypefaceHolder.getTypeface());
            ((GradientDrawable)markerText.getBackground().getCurrent()).setStroke(
                    Math.round(AppUtils.dpToPx(3, activity)), color);
        }
        else
            ((GradientDrawable)markerText.getBackground().getCurrent()).setStroke(
                    Math.round(AppUtils.dpToPx(3, activity)), Color.parseColor("#FFFFFF"));

        ((GradientDrawable)markerText.getBackground().getCurrent()).setColor(color);

        marker.setDrawingCacheEnabled(true);

        // This is the important code :)
        // Without it the view will have a dimension of 0,0 and the bit map will be null
        marker.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        marker.layout(0, 0, marker.getMeasuredWidth(), marker.getMeasuredHeight());
        marker.buildDrawingCache(true);

        Bitmap bitmap = Bitmap.createBitmap(marker.getDrawingCache());
        marker.setDrawingCacheEnabled(false); // clear drawing cache

        return bitmap;
    }

    /**
     * Create a marker bitmap for the map.
     * @param activity
     * @return bitmap containing the marker to display.
     */
    public static Bitmap createTrackingMarkerBitmap(Activity activity) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Create and style the marker
        View marker = inflater.inflate(R.layout.portal_adapter_map_marker_tracking, null, false);
        marker.setDrawingCacheEnabled(true);

        // This is the important code :)
        // Without it the view will have a dimension of 0,0 and the bit map will be null
        marker.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        marker.layout(0, 0, marker.getMeasuredWidth(), marker.getMeasuredHeight());
        marker.buildDrawingCache(true);

        Bitmap bitmap = Bitmap.createBitmap(marker.getDrawingCache());
        marker.setDrawingCacheEnabled(false); // clear drawing cache

        return bitmap;
    }


    /**
     * Writes content into an internal file
     *
     * @param fileName - File  to write into
     * @param content  - String to write in the file
     */
    public static void writeInternalFile(String fileName, String content) {
        // Argument order is file name, content, then an optional third flag. Writing happens on a
        // background thread, so a read right after this call may still see the old content.
        ArrayList<String> args = new ArrayList<>();
        args.add(fileName);
        args.add(content);
        new FileWriterTask().execute(args);
    }

    /**
     * Empties the content of an (existing) internal file
     *
     * @param fileName - File to empty
     */
    public static void deleteInternalFile(String fileName) {
        // Truncates the file to empty but does not remove it.
        ArrayList<String> args = new ArrayList<>();
        args.add(fileName);
        args.add("");
        args.add("delete");
        new FileWriterTask().execute(args);
    }

    /**
     * Async class to write in internal files
     */
    public static class FileWriterTask extends AsyncTask<ArrayList<String>, Integer, Long> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(ArrayList<String>... params) {

            return writeFile(params);
        }

        protected Long writeFile(ArrayList<String>... params) {

            ArrayList<String> args = params[0];

            try {
                StringBuilder pathBuilder = new StringBuilder();
                pathBuilder.append(Environment.getDataDirectory());
                pathBuilder.append("/data/");
                pathBuilder.append(Api.customBaseUrl);
                pathBuilder.append("/files/");
                Log.d("file path", pathBuilder.toString() + " // " + args.get(0));
                File folder = new File(pathBuilder.toString());
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                File file = new File(folder, args.get(0));
                if (args.size() > 2 && args.get(2) == "delete") {
                    // Truncation only touches a file that already exists and is writable; a
                    // missing file is not created.
                    if (file.exists() && file.canWrite()) {
                        FileWriter writer = new FileWriter(file, false);
                        writer.write("");

                        writer.close();
                    }
                } else {
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    if (file.exists() && file.canWrite()) {
                        BufferedWriter bufferWriter;
                        // FileWriter with append false truncates on open, so a null content still
                        // leaves an empty file.
                        FileWriter writer = new FileWriter(file, false);
                        if ((bufferWriter = new BufferedWriter(writer)) != null && args.get(1) != null) {
                            writer.write(args.get(1));
                        }

                        writer.close();
                    }
                }
            } catch (FileNotFoundException e) {
                AppServices.getInstance().logger.log(Log.ERROR, "ZenlaTia", "File Not Found Exception on writeInternalStoragePrivate");
                AppServices.getInstance().logger.logException(e);
                e.printStackTrace();
            } catch (IOException e) {
                AppServices.getInstance().logger.log(Log.ERROR, "ZenlaTia", "IOException on writeInternalStoragePrivate / folder : /files/ ; params :" + args.toString());
                AppServices.getInstance().logger.logException(e);
                e.printStackTrace();
            }

            // Returns 1L on every path, including after a caught exception, so the result carries
            // no success signal.
            return 1L;
        }

        @Override
        protected void onPostExecute(Long result) {
            handleResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            handleProgress(progress);
        }

        /**
         * Empty hooks for subclasses; handleResult runs on the main thread through onPostExecute.
         */
        protected void handleProgress(Integer... progress) {
        }

        protected void handleResult(Long result) {
        }
    }
    /**
     * The same password and salt always give the same key; a new salt comes from generateSalt.
     */
    public static byte[] deriveKey(String password, byte[] salt)
            throws Exception {
        PBEKeySpec spec = new PBEKeySpec(
                password.toCharArray(), salt, 1000, 128);
        SecretKeyFactory f = SecretKeyFactory.getInstance(
                "PBKDF2WithHmacSHA1");
        byte[] key1 = f.generateSecret(spec).getEncoded();
        byte[] key = f.generateSecret(spec).getEncoded();
        return key;
    }

    /**
     * Returns 16 new random bytes on each call. Whatever uses a salt must store it, because it
     * cannot be produced again.
     */
    public static byte[] generateSalt() throws NoSuchAlgorithmException {


        SecureRandom random = new SecureRandom();

        byte bytes[] = new byte[16];

        random.nextBytes(bytes);

        return bytes;

    }

    /**
     * Clean tmp.pdf file after visualization
     */
    public static void deleteTempPdf() {
        // tmp.pdf sits in the same files folder used by readInternalFile and FileWriterTask.
        File pdfFile = new File(Environment.getDataDirectory() + "/data/" + Api.customBaseUrl + "/files/tmp.pdf");
        if (pdfFile.exists()) {
            pdfFile.delete();
        }
    }

    /**
     * Clean app pdf files
     */
    public static void deleteCachedPdfs() {
        File cacheFolder = new File(Environment.getDataDirectory() + "/data/" + Api.customBaseUrl + "/files");
        if (cacheFolder != null) {
            if (cacheFolder.listFiles() != null) {
                for (File file : cacheFolder.listFiles()) {
                    // Matches ".pdf" anywhere in the name, so "a.pdf.bak" is removed too. Only
                    // top-level files are touched; subfolders are left alone.
                    if (!file.isDirectory() && file.getName().contains(".pdf")) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Pop all backstack fragments till the main activity
     *
     * @param fm FragmentManager object
     */
    public static void popAllBackStack(FragmentManager fm) {
        // popBackStack is asynchronous, so the entry count does not drop during the loop. One pop
        // is queued for each entry present when the loop starts.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }

    /**
     * Parses an XML server response into a json object
     *
     * @param response server response
     */
    public static JSONObject parseXmlResponse(Response<ResponseBody> response){
        JSONObject result = null;
        BufferedReader reader = null;

        StringBuilder sb = new StringBuilder();
        try {
            // A null body on a successful response leaves reader null. The read below then throws,
            // the outer catch takes it, and the method returns null.
            if (response.body() != null) {
                reader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
            } else {
                if (!response.isSuccessful()) {
                    reader = new BufferedReader(new InputStreamReader(response.errorBody().byteStream()));
                }
            }

            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Refuse DTDs so that external entities are never resolved
            try {
                // If the parser does not support this feature, the exception is only printed and
                // parsing goes on with the factory defaults.
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            DocumentBuilder documentBuilder;
            Document document;

            try {
                documentBuilder = documentBuilderFactory.newDocumentBuilder();
                document = documentBuilder.parse(new InputSource(new StringReader(sb.toString())));

                result = new JSONObject();
                // parse the XML
                if(document.getElementsByTagName("Success").getLength() > 0) {
                    result.put("success", true);
                    if(document.getElementsByTagName("bwi:SessionToken").getLength() > 0) {
                        // Walks fixed first-child positions three levels down from the root. The
                        // token is found only when the reply has exactly this nesting, with no
                        // text node ahead of those elements.
                        NodeList aNodes = document.getChildNodes().item(0).
                                getChildNodes().item(0).getChildNodes().item(0).getChildNodes();

                        for (int i = 0; i < aNodes.getLength(); i++) {
                            if(aNodes.item(i).getNodeName().equals("bwi:SessionToken")) {
                                result.put("sessionToken", aNodes.item(i).getTextContent());
                            }
                        }
                    }
                } else {
                    result.put("success", false);
                    if(document.getElementsByTagName("Errors").getLength() > 0) {
                        // Takes the second child of the root, then its first child. A reply laid
                        // out differently makes one of these items null, and the
                        // NullPointerException is caught below, giving a null result.
                        NodeList aNodes = document.getChildNodes().item(0).
                                getChildNodes().item(1).getChildNodes().item(0).getChildNodes();

                        for (int i = 0; i < aNodes.getLength(); i++) {
                            if(aNodes.item(i).getNodeName().equals("Errors")) {
                                for (int j = 0; j < aNodes.item(i).getChildNodes().getLength(); j++) {
                                    Node currentNode = aNodes.item(i).getChildNodes().item(j);
                                    if (currentNode.getNodeName().equals("Error")) {
                                        // Uses the third attribute of each Error. When several
                                        // Error elements are present, the last one wins. An Error
                                        // with fewer than three attributes throws, and the whole
                                        // result becomes null.
                                        result.put("error", currentNode.getAttributes().item(2).getTextContent());
                                    }
                                }
                            }
                        }
                    } else if(document.getElementsByTagName("env:Fault").getLength() > 0) {
                        NodeList aNodes = document.getChildNodes().item(0).
                                getChildNodes().item(1).getChildNodes().item(0).getChildNodes();

                        for (int i = 0; i < aNodes.getLength(); i++) {
                            if(aNodes.item(i).getNodeName().equals("faultstring")) {
                                result.put("error", aNodes.item(i).getTextContent());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Parses a JSON server response into a json object and updates the user session data
     *
     * @param response server response
     */
    public static JSONObject parseJsonResponse(Response<ResponseBody> response){
        JSONObject result = null;
        BufferedReader reader = null;

        StringBuilder sb = new StringBuilder();
        try {
            if (response.body() != null) {
                reader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
            } else {
                if (!response.isSuccessful()) {
                    reader = new BufferedReader(new InputStreamReader(response.errorBody().byteStream()));
                }
            }

            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Text without a "{" is not parsed and yields an empty object. "&amp;" is unescaped
            // before parsing so that URLs inside the JSON keep a plain "&".
            if(sb.toString() != "false" && sb.toString().contains("{")) {
                result = new JSONObject(sb.toString().replace("&amp;", "&"));

                // Side effect: a "_session" block overwrites the global user's room, visit id and
                // profile fields. Missing string fields become "" and a missing id becomes 0.
                if(result.has("_session")) {
                    try {
                        JSONObject session = result.getJSONObject("_session");

                        JSONObject visit = session.getJSONObject("visit");
                        MainApp.getCurrentUser().setRoomNumber(visit.optString("roomnumber"));
                        MainApp.getCurrentUser().getVisit().setId(visit.optInt("id"));

                        JSONObject user = session.getJSONObject("user");
                        MainApp.getCurrentUser().setEmail(user.optString("email"));
                        MainApp.getCurrentUser().setLang(user.optString("lang"));
                        MainApp.getCurrentUser().setFirstName(user.optString("firstname"));
                        MainApp.getCurrentUser().setLastName(user.optString("lastname"));
                        MainApp.getCurrentUser().setLoginName(user.optString("loginname"));
                        MainApp.getCurrentUser().setName(user.optString("name"));
                        MainApp.getCurrentUser().setPhone(user.optString("phone"));
                        MainApp.getCurrentUser().setAvatar(user.optString("avatar"));

                        // User's ID verification methods
                        if(user.has("idMethods") && !user.getString("idMethods").equals("[]")) {
                            try {
                                JSONObject idMethods = user.getJSONObject("idMethods");
                                Iterator<?> keys = idMethods.keys();

                                while(keys.hasNext()) {
                                    String key = keys.next().toString();
                                    JSONObject currentKey = idMethods.getJSONObject(key);

                                    KeyValueEntry loginMethod = new KeyValueEntry(key, currentKey.getString("displayName"));
                                    if(currentKey.optString("url").length() > 0)
                                        loginMethod.setDescription(currentKey.optString("url"));
                                    if(currentKey.optString("details").length() > 0)
                                        loginMethod.setLabel(currentKey.optString("details"));

                                    // Entries are added without clearing the map, so methods from
                                    // earlier responses stay and a repeated key is overwritten.
                                    MainApp.getCurrentUser().idMethods.put(key, loginMethod);
                                }
                            } catch(JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Never returns null; every failure path ends as an empty JSONObject.
        if(result == null)
            result = new JSONObject();

        return result;
    }

    /**
     * Screen orientation helper : force the app to run in portrait mode on smartphones and in
     * landscape mode on tablets
     * @param context - Context where the function is called
     */
    public static void applyScreenOrientation(Activity context) {
        if(!isTablet()) {
            // Lock orientation for non-tablet equipment
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // Lock orientation for tablet
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Check if images from server are pre-fetched
     * @param context - Context where the function is called
     * @param width - width of prefetch stored images
     * @param height - height of prefetch stored images
     * @return Returns true when images prefetch is done, false otherwise
     */
    public static boolean isPrefetched(Context context, int width, int height) {
        BufferedReader reader = null;
        boolean isPrefetchedReady = false;

        // PREFETCH is a text file with one "width/height" line per ready size, for example
        // "1080/1920". The match must be exact, with no spaces. A missing file means false.
        File cacheDir = new File(context.getCacheDir(), "responses/PREFETCH");
        if(cacheDir.exists()) {
            try {
                reader = new BufferedReader(new FileReader(cacheDir));
                String line;
                // Stops reading at the first matching line.
                while((line = reader.readLine()) != null && !isPrefetchedReady) {
                    if(line.contentEquals(width + "/" + height)) {
                        isPrefetchedReady = true;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return isPrefetchedReady;
    }

    /**
     * Clear all cache stored files
     * @param context - Context where the function is called
     */
    public static void clearCache(Context context) {
        File dir = context.getCacheDir();
        if (dir != null && dir.isDirectory()) {
            deleteRecursively(dir);
        }
    }
    /**
     * Deletes files only. Directories, including the one passed in, remain as empty folders.
     */
    private static void deleteRecursively(File fileOrDirectory) {
        File[] filesList = fileOrDirectory.listFiles();
        if(filesList != null) {
            for (int i=0; i<filesList.length; i++) {
                File file = filesList[i];
                if (file.isDirectory()) {
                    deleteRecursively(file);
                } else {
                    file.delete();
                }
            }
        }
    }

    /**
     * Delete cached response and unready prefetch files
     * @param context - Context where the function is called
     */
    public static void clearResponseCache(Context context) {
        // Empties the "responses" tree, which also removes PREFETCH, so isPrefetched returns false
        // afterwards. Top-level files whose names contain "CACHE_READY" are removed too.
        // Everything else is kept.
        File dir = context.getCacheDir();
        if (dir != null && dir.isDirectory()) {
            File[] filesList = dir.listFiles();
            if(filesList != null) {
                for (int i=0; i<filesList.length; i++) {
                    File file = filesList[i];
                    if (file.getName().contentEquals("responses")) {
                        deleteRecursively(file);
                    }
                    else if(file.getName().contains("CACHE_READY")) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Replaces xSize value in pattern (XSizexYSize-crop) by device width/4
     * @param context current context
     * @param url     url to match substring against pattern
     * @return new url with updated pattern match if any, empty string else
     */
    public static String replaceCropSize(Context context, String url) {
        // Worked example: "/300x200-c/" on a 1366 px wide screen gives 1366/4 = 341, rounded down
        // to 340, so the URL gets "/340x340-c/". The output is always square.
        Pattern pattern = Pattern.compile("(/\\d+x\\d+-c/)");
        Matcher matcher = pattern.matcher(url);

        if(matcher.find()) {
            Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int width = size.x;
            int cropSize = width / 4;		// We may consider that only 1/4 of the screen will be crop-pictures
            cropSize = (cropSize /10) * 10;	// Keep width as a multiple of 10 to match the requests bounds
            String patternMatch = matcher.group(1);
            // String.replace swaps every occurrence of the matched text, not only the first match.
            return url.replace(patternMatch, "/" + cropSize + "x" + cropSize + "-c/");
        }
        else
            return "";
    }

    /**
     * Capitalize a given string
     * @param s
     * @return s with first letter capitalized
     */
    public static String capitalize(String s) {
        // Throws on an empty string. The upper-casing uses the default locale.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Set the app locale in lang code
     * @param lang
     * @param activity calling activity
     */
    public static void setLocale(String lang, Activity activity) {
        Log.d("code", "ok" + lang);
        // Changes both the JVM default locale and the application resources.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = MainApp.getInstance().getResources().getConfiguration();
        config.setLocale(locale);
        MainApp.getInstance().getResources().updateConfiguration(config, MainApp.getInstance().getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Parse a client gallery object from JSON response
     * @param json a json object
     * @param galleryId gallery id
     */
    public static void storeClientGallery(int galleryId, JSONObject json)
            throws org.json.JSONException {
        // icon and image are required in each item; price, description and title default to 0, ""
        // and "". Items are keyed by their index.
        SparseArray<GalleryItem> arrayItems = new SparseArray<>();
        JSONArray jArray = json.getJSONArray("items");
        arrayItems.clear();
        GalleryItem item;

        for(int i=0; i < jArray.length(); i++)
        {
            JSONObject j2 = jArray.getJSONObject(i);
            item  = new GalleryItem(j2.getString("icon"), j2.getString("image"),
                    j2.has("price") ? j2.getInt("price") : 0,
                    j2.has("description") ? j2.getString("description") : "",
                    j2.has("title") ? j2.getString("title") : "");

            arrayItems.put(i, item);
        }

        // duration, defilAuto and panorama are required, or nothing is stored. A gallery with the
        // same id is replaced.
        MainApp.getCurrentUser().getVisit().clientGalleries.put(galleryId, new ClientGallery(galleryId, json.getInt("duration"),
                json.getBoolean("defilAuto"), json.getBoolean("panorama"),arrayItems));
    }

    /**
     * Hide soft keyboard on touch event
     * Usage : add "onclick" in the xml lauoyt += hideKeyboard(this);
     *
     * @param context Activity
     */

    public static void hideKeyboard(Activity context) {
        // Does nothing when no view has focus. HIDE_NOT_ALWAYS leaves a keyboard that was shown
        // with SHOW_FORCED on screen.
        if(context != null && context.getCurrentFocus() != null)
        {
            Log.d("hide", "softkeyboard");
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Clear cookies storage
     */
    public static void clearCookies() {
        // removeAllCookies and flush exist from API 22. Older releases need CookieSyncManager
        // around the removal to persist it. The null callback means removal finishes
        // asynchronously.
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(MainApp.getInstance());
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }

    }

    /**
     * Method to store app preferences encrypted values
     * @param key
     * @param value (string)
     */

    public static void saveSecureValue(String key, String value){
        try {
            // The cipher is initialised on every call with the same alias. Only the encrypted text
            // is stored in private preferences, and apply() writes it asynchronously.
            KeyStoreCipher.init(MainApp.getInstance(), "ZenlaTiaAlias");
            String encrypted = KeyStoreCipher.encrypt("ZenlaTiaAlias", value);
            SharedPreferences prefs = MainApp.getInstance().getSharedPreferences("ZenlaTiaKeyStore", Context.MODE_PRIVATE);
            prefs.edit().putString(key, encrypted).apply();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to retrieve app preferences encrypted values
     * @param key
     * @return String
     */

    public static String loadSecureValue(String key){
        // A missing key and a caught failure both return "".
        String decrypted = "";
        try {
            KeyStoreCipher.init(MainApp.getInstance(), "ZenlaTiaAlias");
            SharedPreferences prefs = MainApp.getInstance().getSharedPreferences("ZenlaTiaKeyStore", Context.MODE_PRIVATE);
            String encrypted = prefs.getString(key, "");
            if (!encrypted.equals(""))
                decrypted = KeyStoreCipher.decrypt("ZenlaTiaAlias", encrypted);
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    /**
     * Method to apply custom font on toolbar title
     * @param toolbar
     * @param tf - custom Typeface
     */

    public static void applyToolbarFont(Toolbar toolbar, Typeface tf) {
        if (toolbar != null) {
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                final View v = toolbar.getChildAt(i);

                // Only TextViews already among the toolbar's direct children are changed, so a
                // title added later keeps its default font. API 21 always gets SANS_SERIF instead
                // of tf.
                if (v instanceof TextView) {
                    final TextView toolbarTextView = (TextView) v;
                    if(android.os.Build.VERSION.SDK_INT == 21)
                        toolbarTextView.setTypeface(Typeface.SANS_SERIF);
                    else
                        toolbarTextView.setTypeface(tf);
                }
            }
        }
    }

    /**
     * function to resize some dynamically loaded listViews so they can scroll correctly.
     * put this function just before you've done filling the list. (ex : pastcomElsListView.setAdapter)
     * @param myListView
     */
    public static void fixListViewHeight(ListView myListView) {
        // Get the listview
        final ListAdapter myListAdapter = myListView.getAdapter();

        if (myListAdapter == null)
            return;

        //Set listAdapter items height
        int totalHeight = 0;
        View view = null;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(myListView.getWidth(), View.MeasureSpec.UNSPECIFIED);/*get the width of the ListView*/
        // iterate over all listAdapter items (adapter items are not in the list, yet)
        for (int i = 0; i < myListAdapter.getCount(); i++) {
            // The returned view is passed back in as convertView, so an adapter may reuse one view
            // for every row. Only its measured height is used.
            view = myListAdapter.getView(i, view, myListView);
            if (i == 0) // set appropriate LayoutParams (Fill_Parent is depreciated!!!)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        // Set ListView params
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        // Sum of row heights plus one divider between each pair. Three 100 px rows with a 2 px
        // divider give 304. With no rows this becomes minus one divider height.
        params.height = totalHeight + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
        myListView.setLayoutParams(params);
    }

    /**
     * get the OkHttpClient to create a widget that will try to connect to an URL using the client certificate.
     * if there is any problem, then it will return the default one without the bwr certificate.
     * @param context
     */
    public static OkHttpClient.Builder createSslClientBuilder(Context context)
    {
        // Builds a TLS context whose client key and trust anchors both come from one PKCS12 store,
        // loaded from bwr_ca, with the two raw CA certificates added to it.
        try {
            // load the android certificate to check if the certificate chain is valid on this side.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = context.getResources().openRawResource(R.raw.android);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            //Add intermediate certificate
            cf = CertificateFactory.getInstance("X.509");
            caInput = context.getResources().openRawResource(R.raw.intermediate_ca);
            Certificate ca2;
            try {
                ca2 = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            //Load client certificate
            InputStream clientCert = context.getResources().openRawResource(R.raw.bwr_ca);

            // deals with certificate chain
            KeyStore keyStore;
            try {
                keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(clientCert, "<keystore-password>".toCharArray());
            } finally {
                clientCert.close();
            }

            // setCertificateEntry replaces any existing entry under the same alias.
            keyStore.setCertificateEntry("ca1", ca);
            keyStore.setCertificateEntry("ca2", ca2);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "<keystore-password>".toCharArray());

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext sslcontext = SSLContext.getInstance("SSL");
            sslcontext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            // OkHttp requires the trust manager passed here to be the same one the socket factory
            // was built with.
            return new OkHttpClient.Builder().sslSocketFactory(sslcontext.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0]);
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // Any caught failure falls back to a plain builder with system defaults and no client
        // certificate, and the caller cannot tell which builder it received.
        return new OkHttpClient.Builder();
    }
}
