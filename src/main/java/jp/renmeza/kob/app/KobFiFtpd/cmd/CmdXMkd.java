/*
 * XMKD alias that reuses CmdMkd's behaviour under another command name.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

/**
 *
 * @see <pre>XMKD : ディレクトリの作成</pre>
 */
public class CmdXMkd extends CmdMkd {

	public CmdXMkd() {
		CMD = "XMKD";
	}

}
