package com.belrivio.pp.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Picks a file or a folder. Extras in: startDir, selectDir (boolean), filterExt, caller. The
 * result is RESULT_OK with chosenDir (the pick) and caller handed back.
 */
public class FilePicker extends Activity
{
    /**
     * True when the button returns the shown folder; file rows then do nothing when tapped.
     */
    private boolean selectDir;
    private String filterExt;
    private File dir;
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    /** The files behind the rows of the list, in the same order. */
    private final ArrayList<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        selectDir = intent.getBooleanExtra("selectDir", false);
        filterExt = intent.getStringExtra("filterExt");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        layout.addView(pathView);

        // A folder is picked with the button: it returns the folder shown above the list.
        if (selectDir)
        {
            Button chooseButton = new Button(this);
            chooseButton.setText(android.R.string.ok);
            chooseButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Returns dir, the folder show() set last, not a tapped row.
                    choose(dir);
                }
            });
            layout.addView(chooseButton);
        }

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // entries and the adapter are filled in the same order, so the row position
                // indexes both.
                File f = entries.get(position);
                // Folder rows, including "..", open the folder instead of returning it.
                if (f.isDirectory())
                    show(f);
                else if (!selectDir)
                    choose(f);
            }
        });
        // Height 0 with weight 1 lets the list take the space left under the path and the button.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        show(startDir(intent.getStringExtra("startDir")));
    }

    /**
     * The folder of startDir (a folder, or a file whose folder is taken); external storage when it
     * is missing or not a local folder.
     */
    private static File startDir(String path)
    {
        if (path != null && FileDownloader.isLocalPath(path))
        {
            File f = new File(path.startsWith("file://") ? path.substring(7) : path);
            // getParentFile() is null for a bare name, which the null check below covers.
            if (f.isFile())
                f = f.getParentFile();
            if (f != null && f.isDirectory())
                return f;
        }
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Lists the parent ("..") first, then the folders, then the files (only those ending in
     * filterExt when it is given), each by name.
     */
    private void show(File folder)
    {
        // Set first, because the OK button returns whatever dir holds.
        dir = folder;
        pathView.setText(folder.getAbsolutePath());
        entries.clear();
        adapter.clear();

        File parent = folder.getParentFile();
        // The root has no parent, so it gets no ".." row.
        if (parent != null)
        {
            entries.add(parent);
            adapter.add("..");
        }

        File[] files = folder.listFiles();
        // listFiles() gives null for an unreadable folder; it is then shown as empty, with only
        // "..".
        if (files == null)
            files = new File[0];
        Arrays.sort(files, new Comparator<File>()
        {
            @Override
            public int compare(File a, File b)
            {
                // Folders always come before files, whatever the names.
                if (a.isDirectory() != b.isDirectory())
                    return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        // Folders are never filtered, so the user can still move through them. The file filter
        // ignores case: ".M3U" matches a filterExt of ".m3u".
        for (File f : files)
        {
            if (f.isDirectory())
            {
                entries.add(f);
                // The trailing separator marks a folder row.
                adapter.add(f.getName() + File.separator);
            }
            else if (filterExt == null || f.getName().toLowerCase().endsWith(filterExt.toLowerCase()))
            {
                entries.add(f);
                adapter.add(f.getName());
            }
        }
    }

    private void choose(File f)
    {
        Intent data = new Intent();
        data.putExtra("chosenDir", f.getAbsolutePath());
        // caller is handed back unchanged, so the opener can match the result to its request.
        data.putExtra("caller", getIntent().getStringExtra("caller"));
        setResult(RESULT_OK, data);
        finish();
    }
}
