/*
 * Handles CWD for a logged-in session by resolving the argument to a virtual path through the
 * session data. Short paths are accepted at once; longer ones must map to an existing real
 * directory before becoming the session's current path.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

import java.io.File;

/***
 * 	CWD (Change Working Directory) <path>
 *
 */
public class CmdCwd extends _CmdExtends{
	public CmdCwd(){
		CMD = "CWD";
	}

	@Override
	public int getCommandMode() {
		return COMMAND_MODE_LOGIN_AFTER;
	}

	@Override
	public _CmdFtpStatus Start(_CmdFtpChildData objCmdFtpChildData,_CmdFtpChildDynamicData objCmdFtpChildDynamicData,String strKey,String strValue) throws Exception{

		// getPath resolves the argument against the session's current path; a null or empty result
		// means it could not be resolved.
		String strNextPath	= objCmdFtpChildDynamicData.getPath(strValue);

		if( (strNextPath == null) || ("".equals(strNextPath)) ){
			return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_NON_DISK,"Failed to change directory.");
		}

		/** Path is at or above the user's root **/
		if(strNextPath.length() <= objCmdFtpChildDynamicData.getFtpUserData().getPath().length() ){
			// No disk check on this branch, and the reply shows the value setNowPath returns
			// rather than strNextPath itself.
			String strChangePath = objCmdFtpChildDynamicData.setNowPath(strNextPath);
			return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FILE_TRUE,"Directory successfully changed.["+ strChangePath +"]");
		}else{
			// Longer paths must map to a real file that is a directory; otherwise the reply
			// matches the unresolved case.
			File fileReal = objCmdFtpChildDynamicData.getRealPath(strNextPath);
			if(fileReal == null){
				return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_NON_DISK,"Failed to change directory.");
			}else{
				if(!fileReal.isDirectory()){
					return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_NON_DISK,"Failed to change directory.");
				}else{
					objCmdFtpChildDynamicData.setNowPath(strNextPath);
					return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FILE_TRUE,"Directory successfully changed.["+ objCmdFtpChildDynamicData.getNowPath() +"]");
				}
			}
		}
	}

}
