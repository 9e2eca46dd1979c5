/*
 * An activity that edits a list of colour entries. It loads them from the default preferences, or
 * from the subclass's defaults when nothing is saved, and shows each one as a row with a colour
 * swatch and its hex code. Tapping a row opens a hex-entry dialog, and the Reset button restores
 * the defaults. The list is saved back on every pause. The one palette list is shared by the
 * adapter, the reset handler and the dialog, so each change is followed by notifyDataSetChanged.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Edits the palette kept in the default SharedPreferences under "palette": the colours' hex RGB
 * values joined by commas.
 */
public abstract class PaletteEditor extends Activity
{
    private static final String KEY = "palette";

    private final ArrayList<PalEntry> palette = new ArrayList<PalEntry>();
    private ArrayAdapter<PalEntry> adapter;

    protected abstract ArrayList<PalEntry> getDefaultPalette();

    protected abstract PalEntry createEntry(int index, int color);

    /**
     * Masking drops the alpha byte, so 0xFF1234AB gives "1234AB". The result is always six
     * uppercase digits, which parseInt with radix 16 reads back in onCreate.
     */
    private static String hex(int color) {
        return String.format("%06X", color & 0xFFFFFF);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String saved = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY, null);
        if (saved == null) {
            palette.addAll(getDefaultPalette());
        } else {
            // Each comma-separated item is read as base-16 RGB, and its index is passed to
            // createEntry so entries keep their saved order.
            String[] colors = saved.split(",");
            for (int i = 0; i < colors.length; i++)
                palette.add(createEntry(i, Integer.parseInt(colors[i], 16)));
        }

        adapter = new ArrayAdapter<PalEntry>(this, android.R.layout.simple_list_item_1, palette) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                PalEntry entry = getItem(position);
                // Stored colours hold only RGB, so the alpha byte is forced to opaque; 0x00FF00
                // becomes 0xFF00FF00.
                ColorDrawable swatch = new ColorDrawable(0xFF000000 | entry.color);

                // setCompoundDrawables draws using the drawable's own bounds, and a ColorDrawable
                // has no intrinsic size, so without these bounds the swatch would not show.
                swatch.setBounds(0, 0, 48, 48);
                row.setCompoundDrawables(swatch, null, null, null);
                row.setCompoundDrawablePadding(24);
                row.setText(entry.name + "  #" + hex(entry.color));
                return row;
            }
        };

        Button reset = new Button(this);
        reset.setText("Reset");
        reset.setOnClickListener(v -> {
            // The list is cleared and refilled in place because the adapter holds this same list.
            palette.clear();
            palette.addAll(getDefaultPalette());
            adapter.notifyDataSetChanged();
        });

        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> edit(position));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(reset);
        layout.addView(list);
        setContentView(layout);
    }

    @Override
    protected void onPause() {
        // Saving here persists the palette whenever the activity leaves the foreground, including
        // an unchanged default palette.
        super.onPause();

        ArrayList<String> colors = new ArrayList<String>();
        for (PalEntry entry : palette)
            colors.add(hex(entry.color));

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(KEY, String.join(",", colors)).apply();
    }

    private void edit(final int position) {
        final EditText field = new EditText(this);
        field.setText(hex(palette.get(position).color));

        new AlertDialog.Builder(this)
            .setTitle(palette.get(position).name)
            .setView(field)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                String value = field.getText().toString();

                // Exactly six hex digits are required with no leading '#', so "#FF0000" is
                // rejected with a toast and the entry stays as it was.
                if (value.matches("[0-9A-Fa-f]{6}")) {
                    palette.set(position, createEntry(position, Integer.parseInt(value, 16)));
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, "Invalid colour", Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }
}
