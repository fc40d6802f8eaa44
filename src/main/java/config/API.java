package config;

public class API {
    // Folder made in external storage for the app's files
    public static final String FOLDER_NAME = "notepad";
    // SharedPreferences file of TLStorage
    public static final String PREF_NAME = "notepad";
}
