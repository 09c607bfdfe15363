package ab;

import java.io.File;

/**
 * Provides access to stored DLL resource files.
 * <p>
 * These are .dll files stored in the lib directory.
 */
public class StoredDllFileMgr implements Constants
{
    private static StoredDllFileMgr sdfm;


    private File dllLib; // lib file directory. (constant)



    /**
     * Lazy singleton without synchronization; the constructor itself stores the instance.
     */
    public static StoredDllFileMgr get()
    {
        if (sdfm == null)
        {
            new StoredDllFileMgr();
        }
        return sdfm;
    }


    private StoredDllFileMgr()
    {
        sdfm = this;

        dllLib = new File("lib");
    }

    /**
     * Calculate the absolute path of a DLL resource on disk.
     *
     * @param sName Name of the DLL file relative to the lib directory, or null for the directory itself
     * @return Absolute path of the DLL file
     */
    public String getStoredDllFile(String sName)
    {
        // Null yields the lib directory path itself; an empty string would throw on charAt(0).
        if (sName == null)
        {
            sName = "";
        }
        else if (sName.charAt(0) != '\\' && sName.charAt(0) != '/')
        {
            sName = File.separatorChar + sName;
        }

        return dllLib.getAbsolutePath() + sName;
    }


}
