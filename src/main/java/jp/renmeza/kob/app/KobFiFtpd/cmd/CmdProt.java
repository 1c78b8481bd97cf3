/*
 * Sets the session's data-protection flag from PROT. Only "P", in any case, turns it on, and only
 * when PasvServer reports SSL; any other argument turns it off.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

import jp.renmeza.kob.app.KobFiFtpd.PasvServer;

/***
 * 	PROT command
 *
 */
public class CmdProt extends _CmdExtends{
	public CmdProt(){
		CMD = "PROT";
	}

	@Override
	public int getCommandMode() {
		return COMMAND_MODE_FREE;
	}

	@Override
	public _CmdFtpStatus Start(_CmdFtpChildData objCmdFtpChildData,_CmdFtpChildDynamicData objCmdFtpChildDynamicData,String strKey,String strValue) throws Exception{
		if( "P".equalsIgnoreCase(strValue) ){
			if(!PasvServer.isSSL()){
				objCmdFtpChildDynamicData.setProt(false);
				// Without SSL, "P" is refused and the flag is cleared rather than left at its old
				// value.
				return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_COMMAND,"PROT Not Private.");
			}else{
				objCmdFtpChildDynamicData.setProt(true);
			}
		}else{
			objCmdFtpChildDynamicData.setProt(false);
		}
		return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_TRUE_COMMAND,"PROT now Private.");
	}

}
