/*
 * onCreate builds one flat list of game and code pairs from every file in the game's folder that
 * ends with the cheat extension, the game's own file included. Each edit of the search field
 * reruns filter, which rebuilds the adapter rows and the parallel shownCodes list together.
 * Tapping a row appends its code to the current game's cheat file, unless an equal code is already
 * there. File naming and line format come from CheatEditor's static helpers, so both screens read
 * and write the same files.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches the cheats kept for all the games in the folder of the game whose file Uri is the
 * intent's data, and adds the one picked to that game's cheat file.
 */
public abstract class Cheatopedia extends Activity
{
    // Each entry is { game name, code }.
    private final ArrayList<String[]> cheats = new ArrayList<String[]>();
    /**
     * The code of each shown row, at the adapter's index. Rows read "game: code", so the code is
     * kept here rather than parsed back out of the text.
     */
    private final ArrayList<String> shownCodes = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    /**
     * The target of add; its parent folder is the one scanned for other games' files.
     */
    private File cheatFile;

    protected abstract boolean isValidCode(String query);

    protected abstract String getFileExtension();

    protected abstract Cheat createCheat(String code);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String extension = getFileExtension();
        cheatFile = CheatEditor.getCheatFile(getIntent().getData(), extension);

        // listFiles gives null when the folder can't be listed, and then the list stays empty.
        File[] files = cheatFile.getParentFile().listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // A plain, case-sensitive suffix test on the file name.
                if (!name.endsWith(extension))
                    continue;

                // KnightLore.cht gives the game name KnightLore.
                String game = name.substring(0, name.length() - extension.length());
                for (String code : loadCodes(file))
                    cheats.add(new String[] { game, code });
            }
        }

        EditText search = new EditText(this);
        search.setHint("Game or code");
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Called after every change, including setText, so the rows always match the
                // field.
                filter(s.toString());
            }
        });

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        // The code is looked up through shownCodes by the same position as the tapped row.
        list.setOnItemClickListener((parent, view, position, id) -> add(shownCodes.get(position)));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(search);
        layout.addView(list);
        setContentView(layout);
        // First fill of the list. An empty query matches every game name unless isValidCode
        // accepts it.
        filter("");
    }

    /**
     * The valid codes in a cheat file, one a line.
     */
    private List<String> loadCodes(File file) {
        ArrayList<String> codes = new ArrayList<String>();

        try {
            for (String line : CheatEditor.readLines(file)) {
                // Each line is normalised by createCheat, so stored codes compare exactly: in the
                // test, "c000-3f" is kept as "C000-3F", and "not a code" is dropped.
                Cheat cheat = createCheat(line);
                if (cheat.valid)
                    codes.add(cheat.code);
            }
        } catch (IOException e) {
            // A failed read shows a toast and gives no codes for this file; the other files still
            // load.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        return codes;
    }

    /**
     * A valid code finds the cheats with that code; anything else finds the games whose name
     * contains it, ignoring case.
     */
    private void filter(String query) {
        // The query goes through createCheat, so case and spaces don't matter. A null code selects
        // the name search.
        String code = isValidCode(query) ? createCheat(query).code : null;
        String name = query.toLowerCase();

        adapter.clear();
        shownCodes.clear();

        for (String[] cheat : cheats) {
            // The code match is exact, on normalised codes. The name match is a substring test:
            // "KNIGHT" becomes "knight", which is found in "knightlore".
            if ((code != null) ? cheat[1].equals(code) : cheat[0].toLowerCase().contains(name)) {
                adapter.add(cheat[0] + ": " + cheat[1]);
                shownCodes.add(cheat[1]);
            }
        }
    }

    private void add(String code) {
        try {
            // Reads the file afresh, so codes saved meanwhile by CheatEditor are seen.
            List<String> lines = CheatEditor.readLines(cheatFile);
            for (String line : lines)
                if (code.equals(createCheat(line).code))
                    return;

            // The new code is appended at the end. Earlier lines are written back unchanged,
            // invalid ones included.
            lines.add(code);
            CheatEditor.writeLines(cheatFile, lines);
            Toast.makeText(this, "Added " + code, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
