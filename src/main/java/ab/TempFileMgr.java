package ab;

import java.io.File;

/**
 * Manages temporary file locations.
 */
public class TempFileMgr implements Constants
{
    private static TempFileMgr tfm;
    private String sTempFileDir;

    static TempFileMgr get()
    {
        if (tfm == null)
        {
            new TempFileMgr();
        }
        return tfm;
    }
    
    private TempFileMgr()
    {
        tfm = this;
        // The "temp" directory is the absolute ./resources directory, fixed at first use.
        sTempFileDir = new File("resources").getAbsolutePath();
    }
    
    /**
     * Get the absolute path to the temp file directory.
     *
     * @return The temp file directory path.
     */
    String getTempFileDir() 
    {
        return sTempFileDir;
    }

    void init()
    {
    }    
    

    void killTempFiles()
    {
    }
    
    
    
}
