/*
 * Reads the command file named in Arguments into an ordered list of commands, and inlines any FILE
 * command by reading the named file into the same list. Lines are trimmed, and blank and comment
 * lines are skipped. A bad line is logged and remembered, so that every error in a file is
 * reported before the whole parse fails.
 */
package ab;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmdFileBadge implements Constants 
{ private static final Logger log= LoggerFactory.getLogger(CmdFileBadge.class);

  protected Arguments a;
  protected ArrayList<CmdBadge> alCmds;
  private boolean bErrors;
  private int iCmdIndex;

  CmdFileBadge() 
  { a=Arguments.get();
  }

  void parse()
  { try 
    { buildCommandList();
    } 
    catch(IOException e) 
    { ABException.raise("IOException "+e.getMessage());
    }
  }

  CmdBadge getNext()
  { if(iCmdIndex>=alCmds.size()) { iCmdIndex=0; return null;}
    return alCmds.get(iCmdIndex++);
  }

  private void buildCommandList(String sCmdFile) throws IOException
  { File f = new File(FU.get(sCmdFile,a.getDirectory()));
    if(!f.exists())  throw new ABException("File doesn't exist: "+f);

    try(LineNumberReader lnr = new LineNumberReader(new FileReader(f)))
    { CmdBadge cmd;
      String sLine;

      while(true) 
      { sLine = lnr.readLine();
        if(sLine == null)  break;
        sLine=sLine.trim();

        log.info("# "+Util.strInt(lnr.getLineNumber(),5)+": "+sLine);

        try 
        { if(sLine.length()==0||sLine.charAt(0)=='#'||sLine.charAt(0)==';') continue;  // Skip blank line and comments
          cmd=CmdBadge.build(sLine,lnr.getLineNumber(),sCmdFile);         // CmdBadge.build() creates 1 CmdBadge per line
          // FILE includes another file inline; there is no guard against a file that includes
          // itself.
          if(cmd.getCmdType()==cCmdFile) { buildCommandList(cmd.getCmdFile()); continue; }   // Nested command file
          alCmds.add(cmd);
        } 
        catch(RuntimeException e) 
        { bErrors=true;
          log.error("Error: ", e);
        }
      }
    }
    // Each nested file is checked on its own but against the shared list, so a nested file's
    // commands add to the count its parent has already built.
    if(alCmds.size()==0) { bErrors=true; log.info("No commands found in command file "+sCmdFile); }
    if(bErrors)          throw new ABException("Errors found in "+sCmdFile);
  }

  private void buildCommandList() throws IOException 
  { alCmds=new ArrayList<>();

    buildCommandList(a.getCommandFile());
  }
}
