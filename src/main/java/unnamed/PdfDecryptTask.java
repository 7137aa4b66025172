/*
 * Decrypts an AES/CBC/PKCS5Padding file on a background thread into one temporary PDF under the
 * app's data directory, then opens it in MuPDFActivity. The constructor prepares the progress
 * dialog, onPreExecute shows it, doInBackground runs decryptFile, and onPostExecute hands the
 * resulting Intent, or null on failure, to launchViewer. The key and IV are read from the current
 * user, so they must be the pair the file was encrypted with.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.zenlatia.Api;
import com.zenlatia.MainApp;
import com.zenlatia.seh.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

public class PdfDecryptTask extends AsyncTask {
    public Activity activity;
    public String filePath,
                  paperTitle;
    /**
     * Static, so each new task replaces the dialog for all instances; launchViewer dismisses
     * whichever dialog was created last.
     */
    public static ProgressDialog progressDialog;

    @Override
    protected Object doInBackground(Object[] params) {
        return decryptFile();
    }

    @Override
    protected void onPostExecute( Object result ) {
        launchViewer((Intent) result);
    }

    @Override
    protected void onPreExecute() {
        // The dialog is skipped when the activity is already finishing, so no window is opened for
        // an activity on its way out.
        if (!activity.isFinishing()) {
            progressDialog.show();
        }
    }

    public PdfDecryptTask(Activity activity, String filePath, String paperTitle) {
        this.activity = activity;
        this.filePath = filePath;
        this.paperTitle = paperTitle;
        progressDialog = new ProgressDialog(this.activity, R.style.Theme_AlertDialog);
        progressDialog.setTitle("");
        progressDialog.setMessage(this.activity.getString(R.string.label_please_wait));
    }

    protected Intent decryptFile( Integer... params ) {
        String encryptedFile = this.filePath;
        // Every run writes to the same tmp.pdf, overwriting the result of any earlier run.
        String newFile = Environment.getDataDirectory() + "/data/" + Api.customBaseUrl + "/files/tmp.pdf";
        Intent intent = new Intent(this.activity, MuPDFActivity.class);
        intent.putExtra("paperTitle", paperTitle);
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            File decrypted = new File(newFile);

            if (!decrypted.exists()) {
                decrypted.createNewFile();
            }

            fis = new FileInputStream(encryptedFile);
            fos = new FileOutputStream(newFile);

            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(MainApp.getCurrentUser().getIv());
            c.init(Cipher.DECRYPT_MODE, MainApp.getCurrentUser().getSecretKey(), ivSpec);

            // Reads take at most half the input buffer, 2048 bytes; a CBC update can emit up to
            // the input plus one 16-byte block, 2064 bytes, which fits in the 4096-byte output
            // buffer.
            byte[] outputBuffer = new byte[4096];
            byte[] inputBuffer = new byte[4096];

            int bufferPosition = 0;

            while (true) {
                // Cancelling only stops reading; the code still reaches doFinal and the close
                // calls below.
                if (isCancelled()) {
                    break;
                }

                int inputBytesRead = fis.read(inputBuffer, 0, (inputBuffer.length / 2));
                if (inputBytesRead == -1) {
                    break;
                }

                // update returns how many bytes it wrote; a trailing partial block stays inside
                // the cipher until more input or doFinal arrives, so the count can be smaller than
                // inputBytesRead.
                bufferPosition = c.update(inputBuffer, 0, inputBytesRead, outputBuffer);
                fos.write(outputBuffer, 0, bufferPosition);
            }

            // A padding or block-size error is logged and no intent is returned.
            try {
                // doFinal emits the last block and strips its padding; a wrong key or IV or a
                // truncated file usually shows up here as a padding or block-size error.
                fos.write(c.doFinal());
                fos.flush();
                fos.close();
                fis.close();
            } catch (BadPaddingException e) {
                Log.d("file corrupted", "delete it!");
                return null;
            } catch (IllegalBlockSizeException e) {
                Log.d("file corrupted", "delete it!");
                return null;
            }

            // The URI is parsed from a bare file path, so it carries no scheme.
            Uri path = Uri.parse(newFile);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(path);
        } catch (Exception e) {
            AppServices.getInstance().logger.logException(e);
            e.printStackTrace();
            return null;
        } finally {
            // The streams are closed again here; IOExceptions are ignored so they cannot replace
            // the method's result.
            try { if (fis != null) fis.close(); } catch (IOException ignored) { }
            try { if (fos != null) fos.close(); } catch (IOException ignored) { }
        }

        return intent;
    }

    /**
     * Logs the cancel state and, only if the task was not cancelled, dismisses the dialog and
     * starts the viewer when both activity and intent are present; a null intent leaves the dialog
     * dismissed and nothing opened.
     */
    protected void launchViewer(Intent intent) {
        AppServices.getInstance().logger.log(3, "AsyncDecryptPdf.OnPostExecute", "Async cancelled ? // " + this.isCancelled() + " // stop");

        if (!this.isCancelled()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (this.activity != null && intent != null) {
                this.activity.startActivity(intent);
            }
        }
    }
}
