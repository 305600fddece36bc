/*
 * Walks the app's main folder depth first when the page is created, gathering every plain file's
 * absolute path into one list that backs a simple ListView built in code, with no layout file.
 * Folders themselves are never listed, only the files inside them. A tap finishes the page at once
 * with that single path.
 */
package com.WeldaDor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.OuterNet.BTMeshChat.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the files under the app's main folder, subfolders included. The one tapped goes back to
 * the caller as its absolute path, the only entry of the "paths" string list.
 */
public class FileChooser extends AppCompatActivity {

    /**
     * Filled once by addFiles before the adapter is built, so a tapped row's position indexes
     * straight into it.
     */
    private final ArrayList<String> filePaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.file_chooser_title);

        // A missing or unreadable main folder leaves the list empty rather than failing.
        addFiles(new File(((ThisAPP) getApplication()).mainFolderName));
        ListView fileList = new ListView(this);
        fileList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, filePaths));
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> paths = new ArrayList<>();
                paths.add(filePaths.get(position));
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
                finish();
            }
        });
        setContentView(fileList);
    }

    private void addFiles(File folder) {
        File[] files = folder.listFiles();
        // listFiles returns null for a non-folder or an I/O error, so that folder is skipped.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) addFiles(f);
            else filePaths.add(f.getAbsolutePath());
        }
    }
}
