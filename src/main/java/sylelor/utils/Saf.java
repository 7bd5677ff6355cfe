/*
 * Static helpers for Android's Storage Access Framework. They build picker intents for opening
 * documents, choosing a directory tree, creating a document or picking a file, each started with a
 * caller-supplied request code. A tree grant is kept by taking a persistable permission in
 * onActivityResultTree and storing the granted URI's path in SharedPreferences under
 * "persistableUriPermission". Later checks read that path back and match it against the resolver's
 * persisted permissions. The expected order is: start the tree intent, pass the result to
 * onActivityResultTree, then call checkPersistableUriPath or getPersistableUriPath. The static
 * grantedUri holds the latest tree URI, and other helpers check file access, derive names and
 * paths, and copy a picked document into app storage or beside itself.
 */
package sylelor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import com.sylelor.forms.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import sylelor.forms.PermissionCheckerX;

/**
 * Storage Access Framework helpers: persisted tree permissions,
 * document picker intents and copying picked documents into app storage.
 */
public class Saf {
    public static String TAG = "Saf" ;
    /**
     * Default path passed to getPersistableUriPath, both as the fallback when nothing is saved
     * and, through Uri.parse, as the tree picker's initial location.
     */
    public static String sylelorDocuments = "/storage/emulated/0/Documents" ;   // hardcoded

    public static final String TEXT_MIME_TYPE = "text/*";
    /**
     * Sent as EXTRA_MIME_TYPES by startOpenCsvIntent, and by the path overload of
     * startOpenDocumentIntent when the extension contains "csv".
     */
    public static final String[] CSV_MIME_TYPES = {    // putExtra
            "text/csv",
            "text/comma-separated-values",
    };

    /**
     * Filter used for every non-CSV path in startOpenDocumentIntent and for the picker opened from
     * displayInfoAndOpenFile.
     */
    public static final String[] TEXT_MIME_TYPES = {
            TEXT_MIME_TYPE,
            "text/txt",
    };


    /**
     * Default preferences file used by the two-argument savePersistableUriPermission, the
     * requestCode-only getPersistableUriPath and displayInfoAndPickTree, so a grant saved by one
     * is found by the others.
     */
    public static String prefsName = "grantedUriPathPrefs" ;
    /**
     * Latest tree URI: set by onActivityResultTree, by the two-argument
     * savePersistableUriPermission and by getPersistableUriPath(activity, requestCode) when a
     * grant is found.
     */
    public static  Uri grantedUri ;
    /**
     * Results of checkFileAccess; FILE_ACCESS_ERROR is also what the String overload returns when
     * building the URI throws.
     */
    public static final int FILE_NOT_PRESENT = 0 ;
    public static final int FILE_ACCESS_ERROR= 1 ;
    public static final int FILE_ACCESS_DENIED = 2 ;
    public static final int FILE_ACCESS_GRANTED = 3 ;
    
    public static String getAppDir(Context context)  {
        return context.getExternalFilesDir("").getAbsolutePath() ;
    }

    public static void startOpenCsvIntent(Activity activity, Uri pathUri, int requestCode)	{
        startOpenDocumentIntent(activity, pathUri, CSV_MIME_TYPES, requestCode) ;
    }

    /**
     * The picker opens at the directory part of path, and the filter depends on the extension. For
     * example, "…/data.csv" gives CSV_MIME_TYPES and "…/notes.txt" gives TEXT_MIME_TYPES.
     */
    public static void startOpenDocumentIntent(Activity activity, String path, int requestCode)	{
        Uri uri = Uri.fromFile((new File(SysUtils.getFileDir(path)))) ;
        Log.d(TAG, "startOpenDocumentIntent uri: "+uri.getPath());

        String mimeTypes[] = TEXT_MIME_TYPES ;
        if (SysUtils.getFileExt(path).contains("csv"))
            mimeTypes = CSV_MIME_TYPES ;

        startOpenDocumentIntent(activity, uri, mimeTypes, requestCode) ;
    }

    /**
     * Below KITKAT the method returns without starting an activity, so no result ever arrives for
     * requestCode.
     */
    public static void startOpenDocumentIntent(Activity activity, Uri uri, String[] mimeTypes, int requestCode)	{
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return ;
        }
        Intent openFileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        openFileIntent.addCategory(Intent.CATEGORY_OPENABLE);

        final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;

        openFileIntent.setType("*/*") ;  // must be set for mimeTypes to work

        openFileIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        // EXTRA_INITIAL_URI exists only from O on; older pickers ignore uri and open at their own
        // default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            openFileIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }

        openFileIntent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        openFileIntent.addFlags(takeFlags);

        activity.startActivityForResult(openFileIntent, requestCode);    // OpenDocument requires API 19 (KITKAT)
    }

    /**
     * Does nothing below LOLLIPOP. docPath is parsed as a URI, so a plain filesystem path such as
     * sylelorDocuments becomes a URI with no scheme.
     */
    public static void startOpenDocumentTreeIntent(Activity activity, String docPath, int requestCode)	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent openDocumentTreeIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                openDocumentTreeIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(docPath));
            }

            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
            openDocumentTreeIntent.addFlags(takeFlags);

            activity.startActivityForResult(openDocumentTreeIntent, requestCode);    // Tree requires API 21
        }
    }

    /**
     * Splits filePath into its directory, used as the initial location, and its file name, used as
     * the suggested title.
     */
    public static void startCreateDocumentIntent(Activity activity, String filePath, int requestCode)	{
        Uri fileUri = Uri.fromFile((new File(SysUtils.getFileDir(filePath)))) ;
        startCreateDocumentIntent(activity, fileUri, SysUtils.getFileName(filePath), requestCode);
    }

    /**
     * The type filter is always the CSV pair, whatever the fileName. Below KITKAT no intent is
     * started.
     */
    public static void startCreateDocumentIntent(Activity activity, Uri fileUri, String fileName, int requestCode)	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent createDocumentIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            createDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);

            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;

            String[] mimeTypes = {
                    "text/csv",
                    "text/comma-separated-values",
            };

            createDocumentIntent.setType("*/*") ;
            createDocumentIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            createDocumentIntent.putExtra(Intent.EXTRA_TITLE, fileName);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createDocumentIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, fileUri);  // Suggestion
            }

            createDocumentIntent.addFlags(takeFlags);

            activity.startActivityForResult(createDocumentIntent, requestCode);
        }
    }

    /**
     * Uses the saved path, or defaultUriPath when nothing is saved yet. Returns true only if
     * findGrantedUri finds a persisted permission whose path equals it.
     */
    public static boolean checkPersistableUriPath(Activity activity, String prefsName, String defaultUriPath)  	{
        String filesAccessUri = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getString("persistableUriPermission", defaultUriPath);
        Log.d(TAG,"checkPersistableUriPath from SharedPref: " + filesAccessUri);

        boolean isFileAccessPermitted =  (findGrantedUri(activity, filesAccessUri) != null) ? true : false ;
        Log.d(TAG,"checkPersistableUriPath from SharedPref: " + filesAccessUri + " : " + isFileAccessPermitted);

        return isFileAccessPermitted ;
    }

    /**
     * @return persistableUri if available, otherwise null after starting the document tree intent
     */
    public static Uri getPersistableUriPath(Activity activity, int requestCode)	{
        // Permission Request to Documents
        Uri persistableUri ;

        // Uses the default prefsName and sylelorDocuments. Only a found grant is cached in
        // grantedUri; a null result means the tree picker has already been started.
        persistableUri = getPersistableUriPath(activity, prefsName, sylelorDocuments, requestCode);

        if (persistableUri != null)
            grantedUri = persistableUri ;

        return persistableUri;
    }

    /**
     * Same lookup as the requestCode-only overload, but grantedUri is left unchanged.
     */
    public static Uri getPersistableUriPath(Activity activity, String prefsName, int requestCode)	{
        // Permission Request to Documents
        return getPersistableUriPath(activity, prefsName, sylelorDocuments, requestCode);
    }



    /**
     * Returns the matching persisted URI, or null after launching the tree picker. The picker
     * starts at defaultUriPath, not at the saved path, and its result must go to
     * onActivityResultTree to be remembered.
     */
    public static Uri getPersistableUriPath(Activity activity, String prefsName, String defaultUriPath, int requestCode)	{
        Uri persistableUri ;

        String filesAccessUri = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getString("persistableUriPermission", defaultUriPath);
        Log.d(TAG, "getPersistableUriPermission: SharedPreferencePath: " + filesAccessUri);   // Debug

        persistableUri = findGrantedUri(activity, filesAccessUri);

        if ((persistableUri == null) )
            // if no persistableUri available
            // Create an Intent to bring up the "Allow Access" dialog.
            startOpenDocumentTreeIntent(activity, defaultUriPath, requestCode);

        return persistableUri;
    }


    /**
     * Returns the first persisted permission whose decoded path equals path, or null when there is
     * no match, including when no permissions are persisted.
     */
    public static Uri findGrantedUri(Context context, String path)  {
        // Check for persistent access permissions.
        final List<UriPermission> permissionList =
                context.getContentResolver().getPersistedUriPermissions();

        for ( UriPermission uriPerms : permissionList)  {
            // The saved preference holds getPath() of the granted URI, so a saved grant matches
            // here. A plain filesystem path such as sylelorDocuments never has that tree form
            // and finds nothing.
            if (Uri.decode(uriPerms.getUri().getPath()).equals(path))   {
                return uriPerms.getUri() ;
            }
        }

        return null ;
    }

    // SharedPreferences
    public static void savePersistableUriPermission(Context context, String prefsName, Uri persistableUri)	{
        // Save the path that was granted in preferences
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The key "persistableUriPermission" is the one both getPersistableUriPath and
        // checkPersistableUriPath read.
        SharedPreferences.Editor e = prefs.edit();
        // The path, not the full URI, is stored because findGrantedUri compares paths.
        e.putString("persistableUriPermission", persistableUri.getPath());

        // apply() writes asynchronously and exists from GINGERBREAD; commit() is the synchronous
        // fallback.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            e.apply();
        } else {
            e.commit();
        }
    }

    /**
     * Also caches uri in grantedUri and uses the default prefsName.
     */
    public static void savePersistableUriPermission(Context context, Uri uri)	{
        // Save the path that was granted in preferences
        grantedUri = uri ;
        savePersistableUriPermission(context, prefsName, uri);
    }

    /**
     * data is the result intent of the tree picker started by startOpenDocumentTreeIntent, and its
     * getData() is the chosen tree.
     */
    public static void onActivityResultTree(Context context, Intent data)	{
        grantedUri = data.getData();

        // Set persistable permissions for the URI so the app can in the future directly access the directory without user interaction.
        int takeFlags = data.getFlags() &
                (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Below KITKAT, grantedUri is set but nothing is persisted or saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.i("TAG", "onActivityResultTree: "+grantedUri);
            // The grant is persisted before its path is saved, so a stored path refers to a grant
            // that findGrantedUri can find.
            context.getContentResolver().takePersistableUriPermission(grantedUri, takeFlags);
            savePersistableUriPermission(context, grantedUri);
        }
    }



    // Takes a persistable permission for a picked file; the path is not saved in preferences.
    public static void onActivityResultFile(Application application, Intent data)	{
        // The URI returned by the document picker; unlike the tree result, it is neither cached
        // nor saved.
        Uri fileUri = data.getData();

        // Set persistable permissions for the URI so the app can in the future directly access the file without user interaction.
        int takeFlags = data.getFlags() &
                (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.d("TAG", "onActivityResultFile: "+fileUri.getPath());

            application.getContentResolver().takePersistableUriPermission(fileUri, takeFlags);
        }
    }



    /**
     * Builds a file URI from path; any exception on the way leaves rc at FILE_ACCESS_ERROR.
     */
    public static int checkFileAccess(Context context, String path)	{
        Uri fileUri ;
        int rc = FILE_ACCESS_ERROR ;
        try {
            fileUri = Uri.fromFile(new File(path));
            rc = checkFileAccess(context, fileUri);
        } catch( Exception e) {
            e.printStackTrace();
        }

        return rc ;
    }

    public static int checkFileAccess(Context context, Uri uri)	{
        // Only the URI's path is used, as a filesystem path, so a missing file gives
        // FILE_NOT_PRESENT before any open is tried.
        String path = uri.getPath();
        boolean fileExists = (new File(path)).exists() ;

        if (!fileExists)    {
            Log.d(TAG, "checkFileAccess: File not found: "+ path);
            return FILE_NOT_PRESENT ;
        }

        // Check accessing errors by ContentResolver errors in exception for possible ACCESS request
        try {
            Uri fileUri ;
            fileUri = Uri.fromFile(new File(path));
            // Opening and immediately closing a stream through the ContentResolver shows whether
            // reading is allowed, without reading any data.
            context.getContentResolver().openInputStream(fileUri).close() ;
            Log.d(TAG, "checkFileAccess: URI : " + path);
            return FILE_ACCESS_GRANTED ;
        } catch (Exception e) {
            // Outcomes are told apart by the exception message: text containing "Permission
            // denied" gives FILE_ACCESS_DENIED, and any other message or a null one gives
            // FILE_ACCESS_ERROR.
            if (e.getMessage() != null  &&  e.getMessage().contains("Permission denied")) {
                Log.d(TAG, "checkFileAccess: Permission denied: " + path);
                return FILE_ACCESS_DENIED ;
            } else {
                // just device errors occur
                Log.d(TAG, "checkFileAccess: Error: " + path);
                e.printStackTrace();
                return FILE_ACCESS_ERROR ;
            }
        }
    }

    public static String getFileNameFromUri(Context context, Uri uri)	{
        String fileName = null ;
        // For content URIs the name comes from DISPLAY_NAME in the first row; try-with-resources
        // closes the cursor.
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }

        // Fallback when the query is skipped or yields nothing: the last path segment, so
        // "/storage/emulated/0/Documents/a.csv" gives "a.csv".
        if (fileName == null) { fileName = uri.getPath();
            int cut = fileName.lastIndexOf('/');
            if (cut != -1) {
                fileName = fileName.substring(cut + 1); } }
        return fileName ;
    }

    public static String getFilePathFromUri(Uri uri)	{
        // use uri.getPath() to get path like in file chooser
        String uriPath ;

        // Maps primary-storage document and tree paths to filesystem paths. For example,
        // "/document/primary:Documents/a.csv" becomes external storage plus "/Documents/a.csv",
        // such as "/storage/emulated/0/Documents/a.csv". Other paths are returned unchanged.
        if (uri.getPath().startsWith("/document/primary:")) {
            uriPath = uri.getPath().replaceFirst("/document/primary:", Environment.getExternalStorageDirectory().getAbsolutePath()+"/");
        } else if (uri.getPath().startsWith("/tree/primary:")) {
            uriPath = uri.getPath().replaceFirst("/tree/primary:", Environment.getExternalStorageDirectory().getAbsolutePath()+"/");
        } else {
            uriPath = uri.getPath() ;
        }

        return uriPath ;
    }

    public static void rename(Application application, Uri uri, String newNameStem)	{

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // newNameStem is passed as the complete new display name. The returned URI is not
                // kept, and failures are only printed, so the caller is not told the outcome.
                DocumentsContract.renameDocument(application.getContentResolver(), uri, newNameStem) ;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

// Utility methods

// ACCESS PATH for TREE - Base Dir to access
    public static void displayInfoAndPickTree(Activity currentContext, int info4User, String docsPath, int requestCode) {
        // The dialog appears only when no saved grant matches. Its Ok button calls
        // getPersistableUriPath, which uses prefsName and sylelorDocuments rather than docsPath.
        if (!checkPersistableUriPath(currentContext, prefsName, docsPath)) {
            String appName = SystemUtils.getApplicationName(currentContext);
            // The info4User string must take three format arguments: the app name, then docsPath
            // twice.
            AlertDialog.Builder dBuilder = new AlertDialog.Builder(currentContext)
                    .setTitle(R.string.AndroidQLamentoTitle)
                    .setMessage(String.format(currentContext.getString(info4User), appName, docsPath, docsPath))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getPersistableUriPath(currentContext, requestCode);
                        }
                    });

            dBuilder.show();
        }
    }

// ACCESS Documents for FILE -
    public static void displayInfoAndOpenFile(Activity activity, int info4User, Uri pathUri, String fileName, int requestCode) {
        // The dialog is shown on every call. Its message gets the app name, the filesystem form of
        // pathUri and fileName, and Ok opens the document picker at pathUri with text types.
        Log.d(TAG, "displayInfoAndPickFile Request path: "+ pathUri + " File: "+fileName);
        String appName = SystemUtils.getApplicationName(activity);
        AlertDialog.Builder dBuilder = new AlertDialog.Builder(activity)
                .setTitle(R.string.AndroidQLamentoTitle)
                .setMessage(String.format(activity.getString(info4User), appName, Saf.getFilePathFromUri(pathUri), fileName))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Saf.startOpenDocumentIntent(activity, pathUri, TEXT_MIME_TYPES, requestCode);
                    }
                });

        dBuilder.show();
    }

    public static void startPickFileIntent(Activity activity, Uri persitableUri, String mime_type, int requestCode)	{
        Intent intent = new Intent(Intent.ACTION_PICK);
        // setDataAndType sets both values together; calling setType alone would clear the data
        // URI.
        intent.setDataAndType(persitableUri, mime_type);  // SAF accessible

        final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;

        intent.addFlags(takeFlags);
        activity.startActivityForResult(intent, requestCode);
    }

// ImportExport
    public static String duplicateFile(Context context, Uri URI) {
        // Only the "/document/primary:" prefix is mapped to external storage; any other path is
        // used as it is.
        String filePath = URI.getPath().replaceFirst("/document/primary:", Environment.getExternalStorageDirectory().getAbsolutePath()+"/");
        String duplicateFileName = SysUtils.createNumberedFileName(filePath) ;
        FileChannel src_ch = null, dest_ch = null ;
        boolean copied = false ;

        // The copy first goes to a ".tmp" file, so the original document is not touched until the
        // copy is complete.
        final File f = new File(duplicateFileName+ ".tmp");
        try {
            try {
                FileInputStream inStr = new ParcelFileDescriptor.AutoCloseInputStream(context.getContentResolver()
                        .openFileDescriptor(URI, "r"));
                FileOutputStream out = new FileOutputStream(f);

                src_ch = inStr.getChannel();
                dest_ch = out.getChannel();

                // The whole source is transferred in one call starting at offset zero, and copied
                // becomes true only if it returns without throwing.
                src_ch.transferTo(0, src_ch.size(), dest_ch);
                copied = true ;

            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            // Close
            try {
                if (src_ch != null) {
                    src_ch.close();
                }
                if (dest_ch != null)
                    dest_ch.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Give the original document the numbered name and move the copy into its place, once the
        // copy is complete
        if (copied && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // The original document is renamed to the numbered file name and the temporary
                // copy takes the original path. The result is the old content under the numbered
                // name and a copy at filePath. filePath is returned whether or not these steps
                // succeed.
                DocumentsContract.renameDocument(context.getContentResolver(), URI, SysUtils.getFileName(duplicateFileName));

                f.renameTo(new File(filePath));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return filePath ;
    }

    public static String importFile(Context context, Uri URI) {
        String toFilesPath = context.getExternalFilesDir("").getAbsolutePath() ;
        // getName() keeps only the last component of the display name, so the target lies directly
        // in the app's external files directory.
        String importFileName = toFilesPath + "/" + new File(getFileNameFromUri(context, URI)).getName();
        FileChannel src_ch = null, dest_ch = null ;

        try {
            try {
                File importFile = new File(importFileName);
                // The canonical path must start with the directory plus a separator. For example,
                // a name ".." resolves to the parent directory, fails this check and makes the
                // method return null.
                if (!importFile.getCanonicalPath().startsWith(new File(toFilesPath).getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid file name: " + importFileName);
                }
                FileInputStream inStr = new ParcelFileDescriptor.AutoCloseInputStream(context.getContentResolver()
                        .openFileDescriptor(URI, "r"));
                FileOutputStream out = new FileOutputStream(importFile);

                src_ch = inStr.getChannel();
                dest_ch = out.getChannel();

                src_ch.transferTo(0, src_ch.size(), dest_ch);
                Log.d(TAG, "importFile: "+ importFileName +", Bytes"+src_ch.size());
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while checking, opening or copying makes the method return null
                // instead of a path.
                importFileName = null ;
            }
        } finally {
            // Close
            try {
                if (src_ch != null) {
                    src_ch.close();
                }
                if (dest_ch != null)
                    dest_ch.close() ;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The target path, or null when the copy failed.
        return importFileName ;
    }

    public static void androidQLamento(Context context)	{
        PermissionCheckerX.androidQLamento(context, SystemUtils.SYLELOR_SD_SPACE, SystemUtils.writeableDir);
    }
}
