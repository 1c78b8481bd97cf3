/*
 * Reuses the LIST handler under the NLST name; Start chooses the output format by that name.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

public class CmdNlst extends CmdList{
	public CmdNlst(){
		CMD = "NLST";
	}

}
