/*
 * Logs the user out on QUIT by clearing the stored user data and name, and passes true as an extra
 * third argument to the reply status.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

import jp.renmeza.kob.lib.KobLog;

/***
 * 	QUIT command
 *
 */
public class CmdQuit extends _CmdExtends{
	public CmdQuit(){
		CMD = "QUIT";
	}

	@Override
	public int getCommandMode() {
		return COMMAND_MODE_FREE;
	}

	@Override
	public _CmdFtpStatus Start(_CmdFtpChildData objCmdFtpChildData,_CmdFtpChildDynamicData objCmdFtpChildDynamicData,String strKey,String strValue) throws Exception{
		KobLog.Logput(KobLog.LEVEL_INFO,"Login out : "+ objCmdFtpChildDynamicData.getUser());
		objCmdFtpChildDynamicData.setFtpUserData(null);
		// With both cleared, commands that need a login require a full USER and PASS again.
		objCmdFtpChildDynamicData.setUser("");
		return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_TRUE_COMMAND,"quit ok",true);
	}
}
