// Stand-in for the PDF viewer activity. The real viewer renders pages with a native PDF engine, which is
// not served and cannot run here (nor does the platform's PdfRenderer under Robolectric: it reads no
// pages). This one opens the file the intent's data names and shows, in a TextView built in code, the
// title passed as the "paperTitle" extra and the file's name and size.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class MuPDFActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder();
        String title = getIntent().getStringExtra("paperTitle");
        if (title != null) {
            text.append(title).append('\n');
        }
        Uri data = getIntent().getData();
        File file = data == null || data.getPath() == null ? null : new File(data.getPath());
        if (file == null || !file.isFile()) {
            text.append("Cannot open ").append(data);
        } else {
            text.append(file.getName()).append(", ").append(file.length()).append(" bytes");
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
