/*
 * Turns one whitespace-separated command line into a command object. The first token selects a
 * CmdSpec, the spec's flags decide which single positional argument follows, and the remaining
 * tokens are read as keyword-value pairs that the spec must allow. Defaults for reply and wait
 * come from the spec, and problems are reported by raising ABException with a message.
 */
package ab;

public class CmdBadge implements Constants
{
  // Fields relevant to build()
  
  private CmdSpec cs;
  private int nLine;
  private String sFile;
  private MACAddr maAP;

  // Fields built upon parse
  
  private String[] sTokens;
  private int iNextToken;
  private String sCmdWavFiles;
  private String sPrompt;
  private String sSignal;
  private String sCmdFile;
  private String sExpectedResult;
  private String sState;
  private int iReply;
  private int iWaitSeconds;
  private int iDurationSeconds;

  /**
   * Construct the command by looking up the command name and calling the private constructor.
   * @param sLine
   * @param nLine
   */

  static CmdBadge build(String sLine, int nLine, String sFile)
  { String[] sTokens=sLine.split("\\s+");
    CmdSpec cs=CmdSpecMgr.getCmdSpec(sTokens[0]);
    if(cs==null) ABException.raise("Unknown command: "+sTokens[0]);
    // The spec is looked up before construction, so an unknown name never produces a command
    // object.
    CmdBadge cb=new CmdBadge(cs,sTokens,nLine,sFile);
    cb.parse();
    return cb;
  }

  private CmdBadge(CmdSpec cs, String[] sTokens, int nLine, String sFile)
  { this.cs=cs;
    this.sTokens=sTokens;
    this.nLine=nLine;
    this.sFile=sFile;
    this.iReply=cs.getReplyDefault();
    this.iWaitSeconds=cs.getWaitDefault();
    // An empty state means no IF condition was given.
    this.sState="";
  }

  int getCmdType()              { return cs.getCmdType();             }

  String getCmdName()           { return cs.getCmdName();             }

  /**
   * Negative line numbers mark commands that were not read from a file.
   */
  boolean isInternal()          { return nLine<0;                     }

  int getReply()                { return iReply;                      }

  int getWaitSeconds()          { return iWaitSeconds;                }

  String getWavFiles()          { return sCmdWavFiles;                }

  String getExpectedResult()    { return sExpectedResult;             }

  int getDurationSeconds()      { return iDurationSeconds;                  }

  /**
   * Zero, the default when no DURATION keyword is given, counts as no duration.
   */
  boolean hasDuration()         { return iDurationSeconds>0;                }

  String getUntilPrompt()       { return sPrompt;                     }

  String getUntilSignal()       { return sSignal;                     }

  String getIfState()           { return sState;                      }

  MACAddr getAPMACAddr()        { return maAP;                        }

  String getCmdFile()           { return sCmdFile;                    }

  String getFileAndLine()       { return sFile+":"+nLine;             }

  @Override
  public String toString()
  { return "* "+sFile+":"+nLine+"  "+Util.stringArrayToString(sTokens);
  }

  /**
   * Only the first set flag among cCS_WavFileRequired, cCS_CmdFileRequired and cCS_APMACRequired
   * takes the first argument.
   */
  private void parse()
  { iNextToken=1;
    if(cs.isFlag(cCS_WavFileRequired))      parseWavFiles();
    else if(cs.isFlag(cCS_CmdFileRequired)) parseCmdFileText();
    else if(cs.isFlag(cCS_APMACRequired))   parseAPMACAddress();

    while(iNextToken<sTokens.length) parseKeyword();
  }

  private void parseKeyword()
  { String sKeyword=getNextToken().toLowerCase();
    if(sKeyword.equals("expect"))         parseKeywordExpect();
    else if(sKeyword.equals("reply"))     parseKeywordReply();
    else if(sKeyword.equals("wait"))      parseKeywordWait();

    else if(sKeyword.equals("duration"))  parseKeywordDuration();
    else if(sKeyword.equals("prompt"))    parseKeywordPrompt();
    else if(sKeyword.equals("signal"))    parseKeywordSignal();
    else if(sKeyword.equals("if"))        parseKeywordIf();

    else ABException.raise("Can't recognize keyword: "+sKeyword);
  }

  private void parseKeywordExpect()
  { if(cs.isFlag(cCS_KW_Expect))  sExpectedResult = getNextToken();
    else              ABException.raise("Keyword EXPECT not expected");
  }

  private void parseKeywordPrompt()
  { if(cs.isFlag(cCS_KW_Prompt))  sPrompt = getNextToken();
    else                ABException.raise("Keyword PROMPT not expected");
  }

    private void parseKeywordSignal()
    { if(cs.isFlag(cCS_KW_Signal))  sSignal = getNextToken();
      else                ABException.raise("Keyword SIGNAL not expected");
    }

  private void parseKeywordIf()
  { if(cs.isFlag(cCS_KW_If))
    { sState=getNextToken();
      // IF values are mapped onto the state names used elsewhere, so only InCall and InStandby are
      // accepted.
      if(sState.equalsIgnoreCase("InCall"))         sState="Active";
      else if(sState.equalsIgnoreCase("InStandby")) sState="Standby";
      else  ABException.raise("If value not recognized: "+sState);
    }
    else ABException.raise("Keyword IF not expected");
  }

  private void parseKeywordReply()
  { if(cs.isFlag(cCS_KW_Reply))
    { String sReply = getNextToken();
      if(sReply.equalsIgnoreCase("Yes"))      iReply=cReplyYes;
      else if(sReply.equalsIgnoreCase("No"))  iReply=cReplyNo;
      else  ABException.raise("Reply value not recognized: "+sReply);
    }

    else ABException.raise("Keyword REPLY not expected");
  }

  private void parseKeywordWait()
  { if(cs.isFlag(cCS_KW_Wait))  iWaitSeconds = Integer.parseInt(getNextToken());
    else               ABException.raise("Keyword WAIT not expected");
  }

  private void parseKeywordDuration()
  { if(cs.isFlag(cCS_KW_Duration))  iDurationSeconds=Integer.parseInt(getNextToken());
    else               ABException.raise("Keyword DURATION not expected");
  }

  private void parseWavFiles()
  { sCmdWavFiles=getNextToken();
  }

  private void parsePromptText()
  { sPrompt=getNextToken();
  }

  private void parseCmdFileText()
  { sCmdFile=getNextToken();
  }

  private void parseAPMACAddress()
  { maAP=MACAddr.fromHexString(getNextToken());
    if(maAP==null) ABException.raise("Value of AP cb must be 12 digits of hex-ascii");
  }

  private String getNextToken()
  { if(iNextToken+1>sTokens.length) ABException.raise("Need a token");
    return sTokens[iNextToken++];
  }
}
