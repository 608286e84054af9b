/*
 * Copies several named SharedPreferences stores, plus the default store, to serialized map files
 * in the cache directory, and restores them from those files. Each store maps to "<name>.file",
 * and the empty name maps to the default store and "default.file". backupValidPreferences takes
 * each store's getAll() snapshot and writes it on a new thread. restoreInvalidPreferences restores
 * only when five particular stores are all empty, and then replaces every listed store with its
 * file's contents. Errors are printed and swallowed, so a missing or broken backup leaves that
 * store as it was.
 */
package app.aurora.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evlalor.myauroraforecast.controllers.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class PreferencesBackup {
	public static void restoreInvalidPreferences(Context context){
		try {
			SharedPreferences prefs = context.getSharedPreferences("AppExplanation", Context.MODE_PRIVATE);
			SharedPreferences permission_prefs = context.getSharedPreferences("BackgroundPermission", Context.MODE_PRIVATE);
			SharedPreferences image_prefs = context.getSharedPreferences("ImageInvalidation", Context.MODE_PRIVATE);
			SharedPreferences settings_prefs = context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
			SharedPreferences observer_prefs = context.getSharedPreferences(StatsPrefsName.NAME, Context.MODE_PRIVATE);
			// All of these being empty means the preferences were wiped, so restore them from the backup files
			if (prefs.getAll().size() == 0 && permission_prefs.getAll().size() == 0 && image_prefs.getAll().size() == 0 && settings_prefs.getAll().size() == 0 && observer_prefs.getAll().size() == 0){
				System.err.println("Preferences - Invalid preferences found.");
				// The empty name selects the default preferences. This list matches
				// backupValidPreferences, so a store added to one list must also be added to the
				// other to survive a wipe.
				restorePreferences(context, "");
				restorePreferences(context, "BackgroundPermission");
				restorePreferences(context, "AppExplanation");
				restorePreferences(context, "ImageInvalidation");
				restorePreferences(context, "LastSent");
				restorePreferences(context, MainActivity.class.getSimpleName());
				restorePreferences(context, StatsPrefsName.NAME);
				restorePreferences(context, CountryCodeProvider.PREFS_NAME);
				restorePreferences(context, "UserIdentity");
				System.err.println("Preferences - Invalid preferences restored.");
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}

	public static void restorePreferences(Context context, String name){
        ObjectInputStream input = null;
        FileInputStream fileInput = null;
		try {
		    SharedPreferences.Editor editor = null;
		    Map<String, ?> entries;
		    // Both branches differ only in file name and target store; a missing file returns
		    // before anything is opened, so the finally block has nothing to close.
		    if (name.equals("")) {
		        final String file_Path = context.getCacheDir().getAbsolutePath() + File.separator + "default.file";
                final File file = new File(file_Path);
                if (!file.exists()){
                    System.err.println("No preference backup found.");
                    return;
                }
		        fileInput = new FileInputStream(file_Path);
		        input = new ObjectInputStream(fileInput);
                editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            } else {
		        final String file_Path = context.getCacheDir().getAbsolutePath() + File.separator + name + ".file";
                final File file = new File(file_Path);
                if (!file.exists()){
                    System.err.println("No preference backup found.");
                    return;
                }
                fileInput = new FileInputStream(file_Path);
                input = new ObjectInputStream(fileInput);
                editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
            }
            // Reads the map written by backupPreferencesFile. A corrupt file or a cast failure
            // throws here, before the editor is changed, so the store keeps its current contents.
            entries = (Map<String, ?>) input.readObject();
            // Clearing first makes the result match the backup exactly: any key present now but
            // absent from the file is dropped when the edit is applied.
            editor.clear();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();
                // Only the five scalar types are restored; any other value type, such as a string
                // set returned by getAll, is skipped without notice.
                if (v instanceof Boolean) {
                    editor.putBoolean(key, ((Boolean) v));
                } else if (v instanceof Float) {
                    editor.putFloat(key, ((Float) v));
                } else if (v instanceof Integer) {
                    editor.putInt(key, ((Integer) v));
                } else if (v instanceof Long) {
                    editor.putLong(key, ((Long) v));
                } else if (v instanceof String) {
                    editor.putString(key, ((String) v));
                }
            }
            // apply commits in memory at once and writes to disk in the background.
            editor.apply();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				// Closing the object stream also closes the file stream beneath it, so only one of
				// the two needs closing.
				if (input!=null) {
					input.close();
				} else if (fileInput != null) {
					// The object stream failed on the file's header, so only the file is open.
					fileInput.close();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void backupValidPreferences(Context context){
		try {
			System.err.println("Preferences - Backing up valid preferences.");
			// The empty name backs up the default preferences store to "default.file".
			backupPreferencesFile(context, "");
			backupPreferencesFile(context, "BackgroundPermission");
			backupPreferencesFile(context, "AppExplanation");
			backupPreferencesFile(context, "ImageInvalidation");
			backupPreferencesFile(context, "LastSent");
			backupPreferencesFile(context, MainActivity.class.getSimpleName());
			backupPreferencesFile(context, StatsPrefsName.NAME);
			backupPreferencesFile(context, CountryCodeProvider.PREFS_NAME);
			backupPreferencesFile(context, "UserIdentity");
			System.err.println("Preferences - Backing up valid preferences complete.");
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}

	public static void backupPreferencesFile(Context context, String name){
		try {
			final String file_Path;
			SharedPreferences prefs = null;
			if (name.equals("")) {
				file_Path = context.getCacheDir().getAbsolutePath() + File.separator + "default.file";
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
			} else {
				file_Path = context.getCacheDir().getAbsolutePath() + File.separator + name + ".file";
				prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			}

			final Map<String, ?> all;
			// The snapshot is taken on the calling thread, so the file holds the values as they
			// were at this moment, even if the store changes before the thread runs.
			all = prefs.getAll();

			// The write runs on a new thread, so this method returns before the file exists; a
			// restore started straight afterwards may read the previous backup.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Opening the stream truncates any earlier backup for this store, so each file
					// holds only the latest snapshot.
					try (FileOutputStream file = new FileOutputStream(file_Path);
						 ObjectOutputStream output = new ObjectOutputStream(file)) {
						output.writeObject(all);
						output.flush();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}).start();
		} catch (Exception ext) {
			ext.printStackTrace();
		}

	}
}
