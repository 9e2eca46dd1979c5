/*
 * Gives native code file access on Android through the Storage Access Framework and the broad
 * storage permissions. Static checks decide whether all-files access is granted or can be
 * requested; requestFolderOrAllFiles, requestFolder and requestAllFiles start system screens whose
 * results come back to the Activity tagged FOLDER_REQUEST or ALLFILES_REQUEST, and
 * completeFolderRequest must receive that result to persist a folder grant. open, read, write,
 * seek, tell, eof and close follow C stdio calls on SAFFile streams and share the openStreams
 * table, which holds a byte position and length for each stream, so a stream must come from open
 * before the other calls accept it.
 */
package com.dalbenor.emulib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;

import com.vrm.project.BuildActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.List;

/**
 * One instance is bound to one Activity, which supplies the content resolver, package manager and
 * dialogs for every non-static method.
 */
public class SAF
{
//==========================================================================================================
// Stream-style file access through the Storage Access Framework. Open streams are keyed by their stream
// object, with the current position and the file length tracked for each of them.

    static public final int ALLFILES_REQUEST = 107396847;
    /**
     * This and ALLFILES_REQUEST are request codes passed to startActivityForResult and
     * requestPermissions; completeFolderRequest acts only on FOLDER_REQUEST, so the hosting
     * Activity must forward its result codes unchanged.
     */
    static public final int FOLDER_REQUEST = 115850991;

    /**
     * Values for the whence argument of seek, numbered as in C stdio.
     */
    static public final int SEEK_SET = 0;
    static public final int SEEK_CUR = 1;
    static public final int SEEK_END = 2;

    /**
     * Declared native, so their bodies are supplied through JNI rather than in Java.
     */
    native public void jniInitSAF();
    native public void jniTrashSAF();

    /**
     * Per-stream bookkeeping in bytes: position is the offset that tell and eof report, and length
     * is the file size taken when open ran.
     */
    private class StreamState
      {
        public long position = 0;
        public long length = 0;
      }

    /**
     * Entries are added only by open and removed only by close; a stream missing from it is
     * treated as failed or at end by the other stream calls.
     */
    private Hashtable<Object, StreamState> openStreams = new Hashtable<Object,StreamState>();

    private Activity activity = null;

    /**
     * The last folder tree URI found readable or granted, written by canAccessFolder and
     * completeFolderRequest.
     */
    private Uri folderUri = null;

//==========================================================================================================
    public SAF(Activity a)
      {
        activity = a;

        // Starts null even when grants were persisted earlier; the loop below does not restore it.
        folderUri = null;

        // getPersistedUriPermissions exists only from API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
          {
            List<UriPermission> permList = activity.getContentResolver().getPersistedUriPermissions();
            for (UriPermission p : permList)
              {
                String msg = "Permission [" + (p.isReadPermission() ? "R" : "-") + (p.isWritePermission() ? "W" : "-") + "]: " + p.getUri();
                BuildActivity.VERGIL777();
              }
          }
      }

//==========================================================================================================
    public boolean canAccessAllFiles()
      {
        return canAccessAllFiles(activity);
      }

//==========================================================================================================
    static public boolean canAccessAllFiles(Activity activity)
      {
        // Below API 23 storage permissions are granted at install time, so access is assumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  // < 23
            return true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)  // >= 30
          {
            return Environment.isExternalStorageManager();
          }

        // On API 23 to 29 both runtime permissions must be granted, not just one.
        int write = activity.checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE );
        int read = activity.checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE );

        return (read == PackageManager.PERMISSION_GRANTED && write == PackageManager.PERMISSION_GRANTED);
      }

//==========================================================================================================
    public boolean canRequestAllFiles()
      {
        return canRequestAllFiles(activity);
      }

//==========================================================================================================
    static public boolean canRequestAllFiles(Activity activity)
      {
        // Checks the manifest rather than the grant: true only if the app declares the permission
        // that requestAllFiles would ask for on this API level. requestedPermissions is null when
        // nothing is declared, and the resulting exception falls through to false.
        try {
          PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
          String required_permission = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) ? Manifest.permission.MANAGE_EXTERNAL_STORAGE : Manifest.permission.WRITE_EXTERNAL_STORAGE;
          for (String p: info.requestedPermissions)
            if (p.equals(required_permission))
                return true;
        } catch (Exception ignore) { }

        return false;
      }

//==========================================================================================================
    public int close(Object stream)
      {
        // Removed first, so the entry is gone even if closing fails; an untracked stream returns
        // -1 without being closed.
        StreamState state = openStreams.remove(stream);
        Closeable in = (Closeable)stream;
        if (state == null || in == null) return -1;

        // Returns 0 on success and -1 if close throws.
        try {
          in.close();
        } catch (Exception e) {
            return -1;
        }

        return 0;
      }

//==========================================================================================================
    public Uri completeFolderRequest(int requestCode, int resultCode, Intent data)
      {
        Uri uri = null;

        // Meant to be called from onActivityResult with its arguments; other request codes, a
        // cancelled picker or a device below API 21 give null and leave folderUri as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && requestCode == FOLDER_REQUEST && resultCode == Activity.RESULT_OK)
          {
            uri = (data != null) ? data.getData() : null;
            // On a matched result folderUri is overwritten even when the intent carries no URI.
            folderUri = uri;
            if (uri != null)
              {
                String msg = "SAF.completeFolderRequest(): Got permission for '" + uri + "'.";
                BuildActivity.VERGIL777();
                // Keeps only the read and write bits of the returned flags and persists them, so
                // the grant survives process restarts.
                activity.getContentResolver().takePersistableUriPermission(uri, data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION) );
              }
          }

        return uri;
      }

//==========================================================================================================
    public Uri requestFolder(Uri uri)
      {
        // Returns the tree URI at once if the folder is already readable; otherwise it launches
        // the system tree picker and returns null, and the picked URI arrives later through
        // completeFolderRequest.
        Uri accessible = canAccessFolder(uri);
        if (accessible != null)
            return accessible;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
          {
            String msg = "SAF.requestFolder('" + uri + "'): Opening document tree...";
            BuildActivity.VERGIL777();

            Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT_TREE );
            intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION );
            // EXTRA_INITIAL_URI needs API 26 and only chooses where the picker opens.
            if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);

            try {
              // A failure to start the picker is caught, and the caller still gets null.
              activity.startActivityForResult(intent, FOLDER_REQUEST);
            } catch (Exception e) {
              msg = "SAF.requestFolder('" + uri + "'): " + e.toString();
              BuildActivity.VERGIL777();
            }
          }
        else
          {
            String msg = "SAF.requestFolder('" + uri + "'): Not permitted to access.";
            BuildActivity.VERGIL777();
          }

        return null;
      }

//==========================================================================================================
    public Uri canAccessFolder(Uri uri)
      {
        if (uri != null)
          {
            // Turn a ".../root/<id>" URI into the matching ".../tree/<id>:" tree URI
            Uri treeUri = Uri.parse( uri.toString().replaceAll("/root/(.+)$", "/tree/$1%3A"));
            // Example: a URI ending in /root/primary becomes one ending in /tree/primary%3A. A URI
            // without /root/ is left unchanged and passes only if it already is a tree URI.
            if (!DocumentsContract.isTreeUri(treeUri))  return null;

            SAFFile file = file(treeUri);
            // Readability through SAFFile is the only test; on success the tree form, not the
            // given URI, is stored and returned.
            if (file.canRead() == true)
              {
                String msg = "SAF.requestFolder('" + uri + "'): SAFFile.canRead() says YES.";
                BuildActivity.VERGIL777();

                folderUri = treeUri;
                return treeUri;
              }
          }

        return null;
      }

//===========================================================================================================================
    public boolean requestAllFiles()
      {
        return requestAllFiles(activity);
      }

//===========================================================================================================================
    static public boolean requestAllFiles(Activity activity)
      {
        // Returns true only when access is already granted; otherwise it starts the request and
        // returns false, and the outcome arrives later under ALLFILES_REQUEST. Below API 23 this
        // first check always succeeds.
        if (canAccessAllFiles(activity))
            return true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)  // >= 30
          {
            // On API 30 and later the grant is a settings switch, opened on this app's own page
            // through a package: URI.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivityForResult(intent, ALLFILES_REQUEST);
          }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  // >= 23
          {
            // On API 23 to 29 both permissions go through the runtime permission dialog, whose
            // answer comes back through onRequestPermissionsResult.
            String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
            activity.requestPermissions(permissions, ALLFILES_REQUEST);
          }

        return false;
      }

//===========================================================================================================================
    public Uri requestFolderOrAllFiles(final Uri uri)
      {
        // With all-files access already granted, or impossible to ask for because the manifest
        // lacks the permission, only the folder route is left.
        if (canAccessAllFiles() || !canRequestAllFiles())
            return requestFolder(uri);

        Uri accessible = canAccessFolder(uri);
        if (accessible != null)
            return accessible;

        Resources res = activity.getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(res.getString(R.string.AllowAllFiles_Title));
        builder.setMessage(res.getString(R.string.AllowAllFiles_Msg));

        // Cancelable, so back or a tap outside also fires the cancel listener and opens the folder
        // picker.
        builder.setCancelable(true);

        // The positive button dismisses, which does not fire the cancel listener, so only
        // requestAllFiles runs.
        builder.setPositiveButton(res.getString(R.string.AccessAllFiles), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { requestAllFiles(); dialog.dismiss(); }
        });
        // The negative button cancels, which routes this choice through the same onCancel handler
        // as back.
        builder.setNegativeButton(res.getString(R.string.ChooseFolder), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) { requestFolder(uri); dialog.dismiss(); }
        });

        AlertDialog alert = builder.create();
        alert.show();

        // While the dialog is showing the answer is still pending, so the caller gets null and
        // must wait for the activity results.
        return null;
      }

//==========================================================================================================
    public Object open(String filenamePathname, String mode)
      {
        // Modes follow fopen letters: any 'a' means appending write, any 'w' means write, and
        // anything else reads. Example: "rb" reads, "wb" writes from position 0, and "ab" writes
        // with the position starting at the file length.
        boolean append = mode.contains("a");
        boolean write = mode.contains("w") || append;

        SAFFile file = new SAFFile(activity, filenamePathname);
        Object obj = null;

        try {
          // Any exception while opening yields null, and no stream is registered.
          obj = write ? file.openOutputStream(append) : file.openInputStream();
        } catch (Exception e) {
          String msg = "SAF.open('" + filenamePathname + "','" + mode + "'): " + e.toString();
          BuildActivity.VERGIL777();
          return null;
        }

        if (obj != null)
          {
            StreamState state = new StreamState();
            // Length is taken once here; write advances the position but never updates the length.
            state.length = file.length();
            state.position = (write && append) ? state.length : 0;

            openStreams.put(obj, state);
          }

        return obj;
      }

//==========================================================================================================
    public int seek(Object in, int bytes, int whence)
      {
        // Only the tracked position changes, which tell and eof read back; the stream object
        // itself is not called here.
        StreamState state = openStreams.get(in);
        if (state == null) return -1;

        switch (whence)
          {
            case SEEK_CUR:
                // A negative result is rejected with -1 and leaves the position as it was; moving
                // past the length is allowed.
                if (state.position + bytes < 0) return -1;
                state.position = state.position + bytes;
                break;
            case SEEK_END:
                // SEEK_END counts bytes back from the end: with length 100, bytes 10 gives
                // position 90, and any bytes above 100 fail with -1.
                if (state.length - bytes < 0) return -1;
                state.position = state.length - bytes;
                break;
            case SEEK_SET:
                if (bytes < 0) return -1;
                state.position = bytes;
                break;
            default:
                return -1;
          }

        return 0;
      }

//==========================================================================================================
    public int tell(Object in)
      {
        StreamState state = openStreams.get(in);
        if (state == null) return -1;

        // Narrowed to int to match the int offsets that seek accepts.
        return (int)state.position;
      }

//==========================================================================================================
    public int eof(Object in)
      {
        StreamState state = openStreams.get(in);
        // Returns 1 both at or past the tracked length and for any stream that open did not
        // return.
        if (state != null && state.position < state.length)  return 0;

        return 1;
      }

//==========================================================================================================
    public int read(byte[] buffer, int size, int count, Object in)
      {
        // Works like fread: it asks for size*count bytes and returns the number of whole items
        // that arrived. Example: size 4 and count 10 request 40 bytes; if 30 come back, position
        // grows by 30 and 7 is returned.
        try {
          StreamState state = openStreams.get(in);
          // A stream opened for writing fails this cast; the exception is caught below and 0 is
          // returned.
          FileInputStream stream = (FileInputStream)in;
          if (state == null || stream == null || size <= 0 || count <= 0)
              return 0;

          int totalBytes = stream.read(buffer, 0, size * count);
          // End of stream (-1) and an empty read both report 0 items.
          if (totalBytes <= 0)
              return 0;

          state.position = state.position + totalBytes;
          return totalBytes / size;
        }
        catch (Exception e)
          {
            String msg = "SAF.read(): " + e.toString();
            BuildActivity.VERGIL777();
            return 0;
          }
      }

//==========================================================================================================
    public int write(byte[] buffer, int size, int count, Object in)
      {
        try {
          StreamState state = openStreams.get(in);
          // A stream opened for reading fails this cast and ends up returning 0.
          FileOutputStream stream = (FileOutputStream)in;
          if (state == null || stream == null || size <= 0 || count <= 0)
              return 0;

          // The stream write either writes all size*count bytes or throws, so success returns
          // count and advances the position by the full byte total.
          stream.write(buffer, 0, size * count);
          state.position += size * count;
          return count;
        }
        catch (Exception e)
          {
            String msg = "SAF.write(): " + e.toString();
            BuildActivity.VERGIL777();
            return 0;
          }
      }

//==========================================================================================================
    public SAFFile file(String filenamePathname)
      {
        // Factories for SAFFile; the String and Uri forms pass the activity, while the File form
        // does not.
        return new SAFFile(activity, filenamePathname);
      }

//==========================================================================================================
    public SAFFile file(Uri uri)
      {
        return new SAFFile(activity, uri);
      }

//==========================================================================================================
    public SAFFile file(File file)
      {
        return new SAFFile(file);
      }

  }
