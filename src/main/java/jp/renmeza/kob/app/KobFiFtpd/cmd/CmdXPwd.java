/*
 * XPWD alias that reuses CmdPwd's behaviour under another command name.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

/**
 *
 * @see <pre>XPWD : カレントディレクトリの確認</pre>
 */
public class CmdXPwd extends CmdPwd {

	public CmdXPwd() {
		CMD = "XPWD";
	}

}
