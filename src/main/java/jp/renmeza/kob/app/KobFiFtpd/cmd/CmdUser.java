/*
 * Handles USER by dropping any previously set user data and recording the given name. No
 * credential check happens here; the returned status asks the client for a password.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

import jp.renmeza.kob.lib.KobLog;

/**
 *
 * @see <pre>USER : ユーザーアカウントの認証～ログイン</pre>
 */
public class CmdUser extends _CmdExtends {

	public CmdUser() {
		CMD = "USER";
	}
	@Override
	public int getCommandMode() { return COMMAND_MODE_LOGIN; }
	@Override
	public _CmdFtpStatus Start(
		_CmdFtpChildData objCmdFtpChildData, _CmdFtpChildDynamicData objCmdFtpChildDynamicData,
		String strKey, String strValue) throws Exception {
		objCmdFtpChildDynamicData.setFtpUserData(null);
		objCmdFtpChildDynamicData.setUser(strValue);
		KobLog.Logput(KobLog.LEVEL_TRACE, "Tried to login : "+objCmdFtpChildDynamicData.getUser());
		return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_PASS,"Please specify the password.");
	}

}
