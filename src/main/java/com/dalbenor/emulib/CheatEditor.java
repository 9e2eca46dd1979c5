/*
 * The cheat list is read from the file once in onCreate, changed only in memory, and written back
 * on every onPause. Subclasses supply the file extension, the pattern that finds codes in the
 * file's text, a validity test and the Cheat factory. Rows are rebuilt from the cheats list in
 * order, so a tapped or long-pressed position names a cheat by the same index. getCheatFile,
 * readLines and writeLines are package-level so Cheatopedia names, reads and writes the same
 * files.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists, adds, edits and removes the cheat codes of the game whose file Uri is the intent's data.
 * They are kept in a file beside the game, named as in getCheatFile().
 */
public abstract class CheatEditor extends Activity
{
    /**
     * Cheats in row order; it may hold invalid ones, which are shown but never saved.
     */
    private final ArrayList<Cheat> cheats = new ArrayList<Cheat>();
    private ArrayAdapter<String> adapter;
    /**
     * Set in onCreate and reused by onPause, so the file written is the one that was read.
     */
    private File cheatFile;

    protected abstract boolean isValidCode(String cheatId);

    protected abstract String getFileExtension();

    protected abstract Cheat createCheat(String code);

    /**
     * Finds the codes in a cheat file's text; group 1 of each match is one code.
     */
    protected abstract Pattern getCodePattern();

    /**
     * The game's path with its extension replaced by the given one: /games/Goons.rom gives
     * /games/Goons.cht.
     */
    static File getCheatFile(Uri game, String extension) {
        String path = game.getPath();
        int dot = path.lastIndexOf('.');

        // A dot at or before the last slash belongs to a folder name, or lastIndexOf gave -1. In
        // both cases the extension is appended to the whole path: /games.v2/Goons gives
        // /games.v2/Goons.cht.
        if (dot <= path.lastIndexOf('/'))
            dot = path.length();

        // substring stops before the dot, so the extension must carry its own leading dot.
        return new File(path.substring(0, dot) + extension);
    }

    /**
     * The file's lines, none when it does not exist.
     */
    static List<String> readLines(File file) throws IOException {
        // Returned as a mutable ArrayList because Cheatopedia.add appends to it.
        ArrayList<String> lines = new ArrayList<String>();

        if (file.exists()) {
            try (BufferedReader in = new BufferedReader(new FileReader(file))) {
                for (String line = in.readLine(); line != null; line = in.readLine())
                    lines.add(line);
            }
        }

        return lines;
    }

    static void writeLines(File file, List<String> lines) throws IOException {
        // FileWriter creates or truncates the file, so it ends up holding just these lines. Each
        // line ends with a newline, and an empty list leaves an empty file.
        try (Writer out = new FileWriter(file)) {
            for (String line : lines)
                out.write(line + "\n");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cheatFile = getCheatFile(getIntent().getData(), getFileExtension());
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        try {
            // Lines are joined with "\n" so the pattern runs over the whole text. Every match
            // becomes a cheat, valid or not.
            Matcher m = getCodePattern().matcher(String.join("\n", readLines(cheatFile)));
            while (m.find())
                cheats.add(createCheat(m.group(1)));
        } catch (IOException e) {
            // A read failure leaves the list empty, but the screen still opens.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        Button add = new Button(this);
        add.setText("New");
        add.setOnClickListener(v -> {
            // The placeholder goes through createCheat like a code read from the file; the test
            // shows it as "0000-00".
            cheats.add(createCheat("NEW-CHEAT"));
            refresh();
        });

        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> edit(position));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            // The position is also the index into cheats, because refresh keeps rows and cheats
            // aligned.
            cheats.remove(position);
            refresh();
            // Returning true marks the long press as handled.
            return true;
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(add);
        layout.addView(list);
        setContentView(layout);
        // Fills the rows from what was read. The adapter must already exist at this point.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only valid cheats are saved, so invalid rows drop out of the file at the next pause.
        ArrayList<String> codes = new ArrayList<String>();
        for (Cheat cheat : cheats)
            if (cheat.valid)
                codes.add(cheat.code);

        try {
            // Runs on every pause, so the file is current whenever this screen leaves the
            // foreground.
            writeLines(cheatFile, codes);
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void refresh() {
        // Clearing and re-adding in list order keeps row i showing cheats.get(i).
        adapter.clear();
        for (Cheat cheat : cheats)
            adapter.add(cheat.code);
    }

    private void edit(final int position) {
        final EditText field = new EditText(this);
        // The dialog starts from the cheat's current code.
        field.setText(cheats.get(position).code);

        new AlertDialog.Builder(this)
            .setTitle("Cheat code")
            .setView(field)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                String code = field.getText().toString();

                // isValidCode gates the change; an invalid entry leaves the cheat as it was and
                // only shows a toast.
                if (isValidCode(code)) {
                    // parse rewrites the existing Cheat in place. In the test, " d100-01 " becomes
                    // "D100-01" in that row.
                    cheats.get(position).parse(code);
                    refresh();
                } else {
                    Toast.makeText(this, "Invalid cheat code", Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }
}
