package ab;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to stored WAV resource files.
 * <p>
 * These are .wav files stored in the resources directory.
 */
public class StoredWavFileMgr implements Constants
{
    private static final Logger log = LoggerFactory.getLogger(StoredWavFileMgr.class);
    private static StoredWavFileMgr swfm;
    private TreeMap<String, String> tmStoredWavFiles; 

    static StoredWavFileMgr get()
    {
        if (swfm == null)
        {
            new StoredWavFileMgr();
        }
        return swfm;
    }

    private StoredWavFileMgr() 
    {
        swfm = this;
    }
    
    /**
     * Must be called before getStoredWavFile, which dereferences the map. An IOException shuts the
     * program down.
     */
    void init()
    {
        tmStoredWavFiles = new TreeMap<String, String>();
        try
        {
        	String sClassFiles = FU.getLocationClassFiles();
            // From a jar the WAVs are read in place from ./resources; from a classes directory
            // they are first copied into the temp directory.
            if (sClassFiles.endsWith(".jar"))
            {
                getStoredWavFiles();
            }
            else if (sClassFiles.endsWith("classes"))
            {
                getStoredWavFilesFromClasses(sClassFiles);
            }
        }
        catch (IOException e)
        {
            log.error("Exception while initializing", e);
            ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
        }
    }

    /**
     * Calculate the absolute path of a WAV resource on disk.  This
     * is given the WAV's short file name (without extension).
     *
     * @param sName Name of WAV resource file, without the .wav extension
     * @return Absolute path of WAV resource file, if it is known; otherwise null
     */
    String getStoredWavFile(String sName)
    {
        // The files are stored under their lower-cased names, so the path takes that case too.
        sName = sName.toLowerCase();
        if (tmStoredWavFiles.get(sName) == null)
        {
            return null;
        }

        if (sName.charAt(0) != '\\' && sName.charAt(0) != '/')
        {
            sName = File.separatorChar + sName;
        }
        return TempFileMgr.get().getTempFileDir() + sName + ".wav";
    } 
    
    private void getStoredWavFiles() throws IOException
    {
    	File fResourcesDir = new File("resources");
    	if (!fResourcesDir.isDirectory())
    	{
    		return;
    	}
    	
    	String[] sFiles = fResourcesDir.list();
    	for (int i = 0; i < sFiles.length; i++)
    	{
    		String sName = sFiles[i];
    		if (sName.endsWith(".wav"))
    		{
    			sName = sName.toLowerCase();

                // add WavFile to treemap
                sName = sName.substring(0, sName.length() - 4);
                tmStoredWavFiles.put(sName, sName);
    		}
    	}
    }
    
    private void getStoredWavFilesFromClasses(String sClasses) throws IOException
    {
    	// The temp directory is ./resources, as set by TempFileMgr.
    	File fTempFileDir   = new File(TempFileMgr.get().getTempFileDir());
    	
    	File fResourcesDir = new File(sClasses, "resources");
    	if (!fResourcesDir.isDirectory())
    	{
    		return;
    	}
    	
    	String[] sFiles = fResourcesDir.list();
    	for (int i = 0; i < sFiles.length; i++)
    	{
    		String sName = sFiles[i];
    		if (sName.endsWith(".wav"))
    		{
    			sName = sName.toLowerCase();
    			
    			// Copy this file into the temp file directory
    			FileInputStream fis  = new FileInputStream(new File(fResourcesDir, sName));
    			// Files are copied under their lower-cased names to match the map keys.
    			FileOutputStream fos = new FileOutputStream(new File(fTempFileDir, sName));
    			FU.copyInputStream(fis, fos);
                    
                // add WavFile to treemap
                sName = sName.substring(0, sName.length() - 4);
                tmStoredWavFiles.put(sName, sName);
    		}
    	}
    }
}
