/*
 * Replies success to NOOP in any login state without changing the session.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

public class CmdNoop extends _CmdExtends{
	public CmdNoop(){
		CMD = "NOOP";
	}

	@Override
	public int getCommandMode() {
		// The free mode lets the command run both before and after login.
		return COMMAND_MODE_FREE;
	}

	@Override
	public _CmdFtpStatus Start(_CmdFtpChildData objCmdFtpChildData,_CmdFtpChildDynamicData objCmdFtpChildDynamicData,String strKey,String strValue) throws Exception{
		return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_TRUE_COMMAND,"OK");
	}
}
