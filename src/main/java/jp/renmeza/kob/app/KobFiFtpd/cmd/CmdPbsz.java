/*
 * Accepts PBSZ in any login state with a fixed success reply; the argument is ignored and the
 * session is unchanged.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

/***
 * 	PBSZ command
 *
 */
public class CmdPbsz extends _CmdExtends{
	public CmdPbsz(){
		CMD = "PBSZ";
	}

	@Override
	public int getCommandMode() {
		return COMMAND_MODE_FREE;
	}

	@Override
	public _CmdFtpStatus Start(_CmdFtpChildData objCmdFtpChildData,_CmdFtpChildDynamicData objCmdFtpChildDynamicData,String strKey,String strValue) throws Exception{
		return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_COMMAND_TRUE,"(KobFiFtpd 1.1)");
	}

}
