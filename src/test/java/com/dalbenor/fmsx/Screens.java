/*
 * Each helper goes through Robolectric. child and list rely on the layout the screens build: one
 * LinearLayout set as content, with the list as its second view. tap and answer idle the main
 * looper so that dialogs and their effects are in place before a test asserts.
 */
package com.dalbenor.fmsx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the screens as the emulator screen does and reads what they show.
 */
final class Screens {
    static <T extends Activity> ActivityController<T> start(Class<T> screen, File game) {
        // Uri.fromFile gives a file Uri whose getPath is the file's path, which getCheatFile
        // splits.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(game));
        // setup takes the activity through create, start and resume, so onCreate has filled the
        // rows.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The screen's views, top to bottom: its button or search field, then its list. */
    static View child(Activity screen, int index) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Child 0 of the content frame is the layout passed to setContentView.
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    static ListView list(Activity screen) {
        return (ListView) child(screen, 1);
    }

    /** The texts of the list's rows, as shown. */
    static List<String> rows(Activity screen) {
        ListView list = list(screen);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(((TextView) adapter.getView(i, null, list)).getText().toString());
        return rows;
    }

    static void tap(Activity screen, int row) {
        // Runs the list's item listener with that position, then lets the dialog it opens be
        // shown.
        list(screen).performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the open dialog's field and presses OK. */
    static void answer(String text) {
        // The dialog opened by the latest tap; its view is the EditText given to setView.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Screens() {}
}
