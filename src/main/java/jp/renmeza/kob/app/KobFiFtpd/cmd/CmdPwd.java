/*
 * Reports the session's current virtual path for PWD, in double quotes, using the same status code
 * as the MKD reply.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

/***
 * 	PWD command
 *
 */
public class CmdPwd extends _CmdExtends{
	public CmdPwd(){
		CMD = "PWD";
	}

	@Override
	public int getCommandMode() {
		return COMMAND_MODE_LOGIN_AFTER;
	}

	@Override
	public _CmdFtpStatus Start(_CmdFtpChildData objCmdFtpChildData,_CmdFtpChildDynamicData objCmdFtpChildDynamicData,String strKey,String strValue) throws Exception{
		return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_MKDIR,"\""+ objCmdFtpChildDynamicData.getNowPath() +"\"");
	}

}
