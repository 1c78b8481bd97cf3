/*
 * Checks the PASS argument against the user named by the earlier USER command, counting failures
 * and keeping each rejected password in the session. On success the failure count is reset and the
 * user's data is stored. Later commands take the user's root path from that stored data.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

import jp.renmeza.kob.app.KobFiFtpd.FtpUserData;
import jp.renmeza.kob.lib.KobLog;

/***
 * 	PASS command
 *
 */
public class CmdPass extends _CmdExtends{
	public CmdPass(){
		CMD = "PASS";
	}


	@Override
	public int getCommandMode() {
		return COMMAND_MODE_LOGIN;
	}


	@Override
	public _CmdFtpStatus Start(_CmdFtpChildData objCmdFtpChildData,_CmdFtpChildDynamicData objCmdFtpChildDynamicData,String strKey,String strValue) throws Exception{

		_CmdFtpStatus objCmdFtpStatus = null;

		// An unknown user name gives null and gets the same reply as a wrong password.
		FtpUserData objFtpUserData = objCmdFtpChildData.getUser(objCmdFtpChildDynamicData.getUser());

		if(
				(objFtpUserData == null) ||
				(!objFtpUserData.getPass().equals(strValue))
		){
			objCmdFtpChildDynamicData.setFailedCount(objCmdFtpChildDynamicData.getFailedCount()+1);
			objCmdFtpChildDynamicData.getErrorPass().add(strValue);

			//	Too many failures: wait, then require the user name again
			if(objCmdFtpChildDynamicData.getFailedCount() >= objCmdFtpChildData.getTryPassCount()){
				KobLog.Logput(KobLog.LEVEL_WARNING,"Multiple login errors : "+ objCmdFtpChildDynamicData.getUser());
				objCmdFtpChildDynamicData.getErrorPass().clear();

				// Blocks this session's thread for the configured number of seconds; an interrupt
				// only ends the wait early.
				try{Thread.sleep(objCmdFtpChildData.getTryPassWait() * 1000L);}catch( InterruptedException e){}

				// The count is set one below the limit, so the next wrong password waits again:
				// with a limit of 3 the count becomes 2, and one more failure makes it 3.
				objCmdFtpChildDynamicData.setFailedCount(objCmdFtpChildData.getTryPassCount()-1);
				// Clearing the name means USER must be sent again before PASS can succeed.
				objCmdFtpChildDynamicData.setUser("");
			}

			objCmdFtpStatus = new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_LOGIN,"Login incorrect.");
		}else{
			objCmdFtpChildDynamicData.setFailedCount(0);
			objCmdFtpChildDynamicData.setFtpUserData(objFtpUserData);
			objCmdFtpStatus = new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_LOGIN,"Login successful.");
			KobLog.Logput(KobLog.LEVEL_INFO,"Login : "+ objFtpUserData.getUser());
		}

		return objCmdFtpStatus;

	}

}
