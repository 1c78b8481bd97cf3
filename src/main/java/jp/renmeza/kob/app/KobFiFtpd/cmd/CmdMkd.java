/*
 * Creates one directory for MKD after the same path resolution used by CWD, then may start a
 * configured external command with the new directory's path put into its arguments. Paths no
 * longer than the user's root path are refused, so neither the root nor anything above it can be
 * created. If the external command fails, that is only logged and the reply still reports success.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.renmeza.kob.lib.KobLog;

/***
 * 	MKD command
 *
 */
public class CmdMkd extends _CmdExtends{
	public CmdMkd(){
		CMD = "MKD";
	}

	@Override
	public int getCommandMode() {
		return COMMAND_MODE_LOGIN_AFTER;
	}

	@Override
	public _CmdFtpStatus Start(_CmdFtpChildData objCmdFtpChildData,_CmdFtpChildDynamicData objCmdFtpChildDynamicData,String strKey,String strValue) throws Exception{

		String strNextPath	= objCmdFtpChildDynamicData.getPath(strValue);

		if( (strNextPath == null) || ("".equals(strNextPath)) ){
			return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_NON_DISK,"Create directory operation failed.");
		}

		/** Path is at or above the user's root **/
		if(strNextPath.length() <= objCmdFtpChildDynamicData.getFtpUserData().getPath().length() ){
			return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_NON_DISK,"Create directory operation failed.");
		}

		File fileReal = objCmdFtpChildDynamicData.getRealPath(strNextPath);
		if(fileReal == null){
			return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_NON_DISK,"Create directory operation failed.");
		}else{
			try{
				// mkdir creates only the last path segment; a missing parent or an existing entry
				// makes it return false and the command fails.
				if(!fileReal.mkdir()){
					return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_NON_DISK,"Create directory operation failed.");
				}
			}catch( Exception e){
				return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_NON_DISK,"Create directory operation failed.");
			}

			/** Run the configured command after creating the directory **/
			List<String> listCommandOrg = objCmdFtpChildData.getCommandMkdir();
			// An empty configured list means no command is run.
			if(listCommandOrg.size() > 0){
				try{
					String strBuf = null;
					// The joined command string is used only for the log line below; the process
					// itself is started from the argument list.
					String strCommand = objCmdFtpChildData.getCommandMkdirString().replace(_CmdFtpChildDynamicData.REPLACE_EXEC_FULLPATH,fileReal.getPath());

					List<String> listCommandBuf = new ArrayList<String>();
					for(int i = 0 ; i < listCommandOrg.size() ; i++){
						// The placeholder is replaced in each argument separately, so a path
						// containing spaces stays a single argument for exec.
						strBuf = listCommandOrg.get(i).replace(_CmdFtpChildDynamicData.REPLACE_EXEC_FULLPATH,fileReal.getPath());
						listCommandBuf.add(strBuf);
						KobLog.Logput(KobLog.LEVEL_TRACE, "Make Directory on command split["+i+"] : "+strBuf);
					}

		    		KobLog.Logput(KobLog.LEVEL_TRACE, "Make Directory on command : "+strCommand);
		    		// exec starts the process without waiting for it; its exit status and output
		    		// are never read.
		    		objCmdFtpChildDynamicData.getRuntime().exec(listCommandBuf.toArray(new String[0]));
				}catch(Exception e){
					KobLog.LogputException(e,"User command fails after Make Directory");
				}
			}

			// The reply quotes the virtual path, not the real file system path.
			return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_MKDIR,"\""+ strNextPath +"\" created");

		}

	}

}
