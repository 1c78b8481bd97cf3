/*
 * Handles TYPE by storing a binary flag: only the argument "I", in either case, selects binary,
 * and any other value, including null, selects ASCII. The reply text follows the flag that was
 * stored.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

/**
 *
 * @see <pre>TYPE : 転送タイプの変更</pre>
 */
public class CmdType extends _CmdExtends {

	public CmdType() {
		CMD = "TYPE";
	}
	@Override
	public int getCommandMode() { return COMMAND_MODE_LOGIN_AFTER; }
	@Override
	public _CmdFtpStatus Start(
		_CmdFtpChildData objCmdFtpChildData, _CmdFtpChildDynamicData objCmdFtpChildDynamicData,
		String strKey, String strValue) throws Exception {
		objCmdFtpChildDynamicData.setBinary("I".equalsIgnoreCase(strValue));
		String strSend = null;
		if (objCmdFtpChildDynamicData.isBinary()) {
			strSend = "Switching to Binary mode.";
		} else {
			strSend = "Switching to ASCII mode.";
		}
		return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_TRUE_COMMAND, strSend);
	}

}
