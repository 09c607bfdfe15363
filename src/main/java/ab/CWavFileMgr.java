/*
 * Builds a single 16-bit mono PCM .wav file from one or more source clips joined with '+', and
 * caches the result in the temp directory so that each combination is built once.
 * getConstructedWavFile names the cache file. When that file is absent, an inner CWavFile resolves
 * each clip, strips its 44-byte header, optionally scales it up and blanks random 288-sample
 * frames, then appends one block of silence. It finally writes a fresh header sized to the total,
 * followed by the chunks in order. Settings are read from Arguments when the shared instance is
 * first created.
 */
package ab;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CWavFileMgr implements Constants
{ private static final Logger log= LoggerFactory.getLogger(CWavFileMgr.class);

  /**
   * Shared instance. The constructor stores itself here, so get() only has to call new on the
   * first use.
   */
  private static CWavFileMgr cwfm;
  private String            sWavDir;
  private static Random     r=new Random();            // Random number generator for null audio
  private boolean           bAudioAdjust;              // Boost quiet audio 
  private int               iNullPercent;              // % of frames to null (usually 0)
  private double            dNullPercent;              // Fraction of frames to null (usually 0)

  /**
   * Size of the header that is skipped on input and written on output. The eleven four-byte words
   * in writeHeader add up to exactly this.
   */
  private static int nHeaderBytes=44;
  private static int nSilenceSamples=8000;             // Silence appended after the .wav files
  private static int nAudioSamples38msFrame=288;

  static CWavFileMgr get() 
  { if(cwfm==null) new CWavFileMgr();
    return cwfm; 
  }

  private CWavFileMgr() 
  { cwfm=this;               
    Arguments a=Arguments.get();
    // An explicit wav directory wins; otherwise clips are looked up in the general working
    // directory.
    sWavDir=a.getWavDirectory()!=null? a.getWavDirectory(): a.getDirectory();
    bAudioAdjust=(Arguments.get().getDisableAudioAdjust()?false:true);
    iNullPercent=a.getNullPercent();
    // Kept as a fraction so it can be compared with Random.nextDouble(). For example, 5 becomes
    // 0.05, so about one frame in twenty is blanked.
    dNullPercent=(double)iNullPercent/100.0;
  }

  String getConstructedWavFile(String sWavFiles)
  { sWavFiles=sWavFiles.toLowerCase();
    // The cache key is the lower-cased spec with '+' turned into '_'. For example, "Hello+Bye.wav"
    // becomes "__hello_bye.wav" in the temp directory, so the same clips in the same order reuse
    // one file whatever their case.
    String wavKeyName=FU.getTempDirectory()+"__"+sWavFiles.replaceAll("\\+","_");
    
    if(!wavKeyName.endsWith(".wav")) wavKeyName+=".wav";
    File constructedWav=new File(wavKeyName);
    // An existing file is returned as it is, so changed settings such as audio adjust or null
    // percent do not alter combinations already cached.
    if(!constructedWav.exists()) { CWavFile wf=new CWavFile(); wf.construct(sWavFiles, constructedWav); }
    return constructedWav.getAbsolutePath();
  }

  class CWavFile
  {
    private String[]                  sFiles;
    private ArrayList<byte[]>     alChunks; // Audio chunks 

    /**
     * Any failure while reading or writing is logged and shuts the program down instead of
     * propagating; null is returned in that case.
     */
    String construct(String sWavFiles, File targetFile)
    { try             
      { sFiles=sWavFiles.split("\\+");            // Split into names of multiple files
        alChunks=new ArrayList<byte[]>();
        for(String sFile:sFiles)
        { addFile(sFile);                         //I/O error is plausible
        }
        addSilence();
        return writeFile(targetFile);             //I/O error is plausible
      }
      catch(Exception e)
      { log.error("Failed to construct WAV file: ", e);
        ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
        return null;
      }
    }

    private void addFile(String sFile) throws IOException
    { byte byHeader[]=new byte[nHeaderBytes];
      sFile=getWavFileAsPathName(sFile);            
      File f=new File(sFile);  
      try(FileInputStream fis=new FileInputStream(f))
      { int nSize=(int)f.length();
        // Everything past the first 44 bytes is treated as raw little-endian samples, whatever the
        // source header says. A file shorter than 44 bytes makes this size negative, and the
        // resulting exception ends in construct's handler.
        byte byAudioData[]=new byte[nSize-nHeaderBytes];  
        fis.read(byHeader);
        fis.read(byAudioData);

        if(bAudioAdjust) byAudioData=doAudioAdjust(byAudioData, sFile);
        if(iNullPercent!=0) byAudioData=doOverlayNulls(byAudioData,sFile);

        alChunks.add(byAudioData);
      }
    }

    /**
     * Scales the clip in place by the largest whole number that keeps its peak at or below 32000.
     * Example: a peak of 9000 gives 32000/9000 = 3, so every sample is tripled and the peak
     * becomes 27000. A peak above 16000 gives a factor of 1 and the clip is left alone.
     */
    private byte[] doAudioAdjust(byte byAudio[], String sFile)
    { short iLargest=0;
      int   i;
      short iAudio[];
      short iNumber;

      iAudio=new short[byAudio.length/2];
      for(i=0;i+1<byAudio.length;i+=2) 
      { iAudio[i/2]=Util.makeShort(byAudio[i+1], byAudio[i]);
      }

      for(i=0;i<iAudio.length;i++)
      { iNumber=(iAudio[i]<0?(short)-iAudio[i]:iAudio[i]);
        if(iNumber>iLargest) iLargest=iNumber;
      }
      if(iLargest>=32000 || iLargest==0) return byAudio;   // Already loud, or silent (nothing to scale)
      short iScale=(short)(32000/(int)iLargest);      
      if(iScale<=1) return byAudio;
      for(i=0;i+1<byAudio.length;i+=2)
      { iNumber=(short)(iAudio[i/2]*iScale);
        byAudio[i]=(byte)(iNumber&0xff);
        byAudio[i+1]=(byte)((iNumber>>8)&0xff);
      }
      return byAudio;
    }

    /**
     * Splits the samples into 288-sample frames and zeroes each frame with the configured
     * probability, independently of the others. A trailing partial frame is never touched: 1000
     * samples make 3 frames covering 864 samples, and the last 136 are kept.
     */
    private byte[] doOverlayNulls(byte byAudio[], String sFile)
    { int   i,j,nNulls=0;
      short iAudio[];
      short iNumber;

      iAudio=new short[byAudio.length/2];
      for(i=0;i+1<byAudio.length;i+=2) 
      { iAudio[i/2]=Util.makeShort(byAudio[i+1], byAudio[i]);
      }
      int nFrames=iAudio.length/nAudioSamples38msFrame;
      for(i=0;i<nFrames;i++)
      { if(isForceNullFrame(i))
        { nNulls++;        
          int iNullStart=i*nAudioSamples38msFrame;
          int iNullEnd=iNullStart+nAudioSamples38msFrame;
          for(j=iNullStart;j<iNullEnd;j++)
          { iAudio[j]=0;
          }
        }
      }

      for(i=0;i+1<byAudio.length;i+=2)
      { iNumber=iAudio[i/2];
        byAudio[i]=(byte)(iNumber&0xff);
        byAudio[i+1]=(byte)((iNumber>>8)&0xff);
      }
      log.info(sFile+" "+nFrames+" 38 ms frames - "+nNulls+" nulled");
      return byAudio;
    }

    /**
     * The frame index is not used; each call is a fresh draw from the shared generator.
     */
    private boolean isForceNullFrame(int iFrame)
    { return r.nextDouble()<dNullPercent;
    }

    private void addSilence()
    { byte bySilence[]=new byte[2*nSilenceSamples];   // 16-bit samples, two bytes each
      for(int i=0;i<bySilence.length;i++) bySilence[i]=0;
      alChunks.add(bySilence);
    }

    /**
     * Names ending in .wav are files under the wav directory; any other name is resolved through
     * StoredWavFileMgr. Both paths raise when nothing is found, which construct turns into a
     * shutdown.
     */
    private String getWavFileAsPathName(String sWavFile)
    { String sFullFileName;
      
      if(sWavFile.endsWith(".wav"))
      { sFullFileName=FU.get(sWavFile,sWavDir);
        if(!new File(sFullFileName).exists()) ABException.raise("File doesn't exist: "+sFullFileName);
      }
      else 
      { sFullFileName=StoredWavFileMgr.get().getStoredWavFile(sWavFile);
        if(sFullFileName==null) ABException.raise("No stored .wav file for: "+sWavFile);
      }
      return sFullFileName;
    }

    private String writeFile(File targetFile) throws IOException
    { try(FileOutputStream fos=new FileOutputStream(targetFile))
      { writeHeader(fos);
        for(byte[] byChunk:alChunks) 
        { fos.write(byChunk);             // I/O exception
        }
      }
      return targetFile.getAbsolutePath();
    }

    /**
     * Sizes are derived from the chunks already collected, so all clips and the silence must be
     * added before writing. Fixed tag and format words go through writeBE so their bytes keep the
     * written order, while the two size fields go through writeLE. Example: 32000 bytes of audio
     * gives a RIFF size of 32000+44-8 = 32036.
     */
    private void writeHeader(FileOutputStream fos) throws IOException
    {
      int nAudioBytes=0;
      for(byte[] byChunk:alChunks) nAudioBytes+=byChunk.length;
      writeBE(0x52494646,fos);              //RIFF
      writeLE(nAudioBytes+nHeaderBytes-8,fos);               // File size minus RIFF id and size
      writeBE(0x57415645,fos);              //WAVE
      writeBE(0x666D7420,fos);              //fmt
      writeBE(0x10000000,fos);              // Hdr size 16
      writeBE(0x01000100,fos);              // Audio fmt PCM, 1 chan
      writeLE(0x00001F40,fos);              // Sample rate 8000
      writeBE(0x803E0000,fos);              // byte rate 16000
      writeBE(0x02001000,fos);
      writeBE(0x64617461,fos);
      writeLE(nAudioBytes,fos);   
    }
    
    private void writeBE(int i, FileOutputStream fos) throws IOException
    { writeByte((i>>24)&0xff, fos);
      writeByte((i>>16)&0xff, fos);
      writeByte((i>>8)&0xff, fos);
      writeByte((i>>0)&0xff, fos);
    }

    private void writeLE(int i, FileOutputStream fos) throws IOException
    { writeByte((i>>0)&0xff, fos);
      writeByte((i>>8)&0xff, fos);
      writeByte((i>>16)&0xff, fos);
      writeByte((i>>24)&0xff, fos);
    }

    private void writeByte(int i, FileOutputStream fos) throws IOException
    { fos.write(i);
    }
  } 
}
