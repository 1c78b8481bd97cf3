/*
 * Answers LIST, and NLST through its subclass, over the passive data connection set up by PASV. It
 * writes a fixed listing naming one text file instead of reading any directory, and gives that
 * file the byte length of the configured download message as its size. The opening status goes on
 * the control connection before the listing is written to the data socket. Every path past the
 * first null check releases the passive entry and clears it from the session.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

import java.io.OutputStream;
import java.net.Socket;

/***
 * 	LIST command: sends a fixed directory listing.
 *
 */
public class CmdList extends _CmdExtends{
	public CmdList(){
		CMD = "LIST";
	}

	@Override
	public int getCommandMode() {
		return COMMAND_MODE_LOGIN_AFTER;
	}

	@Override
	public _CmdFtpStatus Start(_CmdFtpChildData objCmdFtpChildData,_CmdFtpChildDynamicData objCmdFtpChildDynamicData,String strKey,String strValue) throws Exception{

		// With no passive server left by PASV there is no data channel, so the command is refused
		// and the session is left as it is.
		if(objCmdFtpChildDynamicData.getPasvServer() == null){
			return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_PROCESS_COMMAND,"Not Process.");
		}

		_CmdFtpStatus objCmdFtpStatus = null;

		Socket socket = null;

		try{

			// The accepted data connection is looked up by the ID saved at PASV time; null means
			// no client connected to it.
			socket	= objCmdFtpChildDynamicData.getPasvServer().getChildSocket(objCmdFtpChildDynamicData.getPasvID());
			if(socket == null){
	       		//	Close the Pasv/Port object
	       		objCmdFtpChildDynamicData.getPasvServer().end(objCmdFtpChildDynamicData.getPasvID());
	       		return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_CLOSE,"Connection Error Close.");
			}

			objCmdFtpChildDynamicData.sendFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_OPEN,"Here comes the directory listing.");

			OutputStream outputStream = null;

			try{

				outputStream = socket.getOutputStream();

				/** Only options starting with "-" are taken into account **/
				if ((strValue.length() > 0) && (!"-".equals(strValue.substring(0,1))) ){
					// An argument that is not an option, such as a path, is dropped, so it gives
					// the same output as no argument.
					strValue = "";
				}

				// NLST gets the long format only if its options contain 'l' after the leading '-':
				// "-la" has 'l' at index 1 and goes long, while "-a" stays names only.
				if ("LIST".equalsIgnoreCase(strKey) || ("NLST".equalsIgnoreCase(strKey) && (strValue.indexOf('l') > 0))) {
					// Long format
					if(strValue.indexOf('a') >= 0){
						outputStream.write("drwxr-xr-x   23 500      100          4096 Jan 01 2000 .\r\n".getBytes());
						outputStream.write("drwxr-xr-x   24 0        0            4096 Jan 01  2000 ..\r\n".getBytes());
					}

					StringBuilder sbSize = new StringBuilder();
					sbSize.append("-rw-rw-rw-    1 0        0     ");
					// The size is right-aligned in ten columns; a 42-byte message gives eight
					// spaces then "42".
					sbSize.append(String.format("%10d",objCmdFtpChildData.getDownloadMessage().getBytes().length));
					sbSize.append(" Jan 01  2000 KobFiFtp.txt\r\n");
					outputStream.write(sbSize.toString().getBytes());

				}else{
					// Names only
					if(strValue.indexOf('a') >= 0){
						outputStream.write(".\r\n".getBytes());
						outputStream.write("..\r\n".getBytes());
					}

					outputStream.write("KobFiFtpd.txt\r\n".getBytes());
				}
				outputStream.flush();

			}finally{

				if(outputStream != null){
					try{outputStream.close();}catch(Exception e){}
					outputStream = null;
				}

				// Built in the finally block, so it exists even if a write failed, but it is
				// returned only when no exception escapes.
				objCmdFtpStatus = new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_TRUE_CLOSE,"Directory send OK.");
			}

		}finally{
       		//	Close the Pasv/Port object
       		objCmdFtpChildDynamicData.getPasvServer().childClose(objCmdFtpChildDynamicData.getPasvID());
       		// Clearing the passive server means one PASV serves one transfer; the next LIST or
       		// RETR needs a new PASV.
       		objCmdFtpChildDynamicData.setPasvServer(null);

	       	if(socket != null && !socket.isClosed()){
	       		socket.close();
	    	}
		}

		return objCmdFtpStatus;
	}

}
