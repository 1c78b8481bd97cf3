/*
 * Receives a file from the client over the passive data connection and stores it under the user's
 * root. Start resolves and checks the requested path, then writes the incoming bytes to a numbered
 * temporary file next to the target, enforcing an optional size limit. Once the stream ends, the
 * temporary file is moved into place by the configured exists mode: overwrite the old file, move
 * the old file to a numbered name, or give the upload a numbered name. It may then run a
 * configured external command with the final path. An outer finally releases and clears the
 * passive connection on every return past the first check.
 */
package jp.renmeza.kob.app.KobFiFtpd.cmd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.renmeza.kob.lib.KobFile;
import jp.renmeza.kob.lib.KobLog;

/**
 *
 * @see <pre>STOR : ファイルアップロード</pre>
 */
public class CmdStor extends _CmdExtends {

	public CmdStor() {
		CMD = "STOR";
	}
	@Override
	public int getCommandMode() { return COMMAND_MODE_LOGIN_AFTER; }

	/**
	 * Only the go-ahead reply before the transfer is sent directly through sendFtpStatus; every
	 * other outcome is returned as a status object for the caller to send. strKey is not read
	 * here.
	 */
	@Override
	public _CmdFtpStatus Start(_CmdFtpChildData objCmdFtpChildData, _CmdFtpChildDynamicData objCmdFtpChildDynamicData, String strKey, String strValue) throws Exception {
		// This check sits outside the try because the outer finally calls
		// getPasvServer().childClose, which needs a passive server to be set.
		if (objCmdFtpChildDynamicData.getPasvServer() == null) {
			return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_PROCESS_COMMAND,"Not Process.");
		}
		Socket s = null;
		try {
			// The passive server hands out the accepted data socket for this session's passive ID;
			// null means no data connection is available.
			s = objCmdFtpChildDynamicData.getPasvServer().getChildSocket(objCmdFtpChildDynamicData.getPasvID());
			if (s == null) {
				// サーバー側の接続エラー
				return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_CLOSE,"Connection Error Close.");
			}
			InputStream inputStream = null;
			FileOutputStream outputStream = null;
			// One timestamp serves the whole upload, so the temporary name, the backup name and
			// every date placeholder in the rename template show the same moment.
			Date date =new Date();
			KobFile fileRealTarget = null;
			File fileRealPre = null;
			// iTotal counts received bytes; iStart and iEnd are millisecond clocks used to report
			// elapsed seconds, and both stay 0 if the call returns before reading.
			long iTotal = 0L;
			long iStart = 0L;
			long iEnd = 0L;
			int iCount = 1;
			File fileBuf = null;
			try {
				String strNextPath = objCmdFtpChildDynamicData.getPath(strValue);
				if (strNextPath==null || "".equals(strNextPath)) {
					return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_FILENAME,"Not Process.");
				}
				// A resolved path that is no longer than the user's root path cannot name an entry
				// below the root. For example, with a root path of 7 characters, any resolved path
				// of 7 characters or fewer is refused.
				if (strNextPath.length() <= objCmdFtpChildDynamicData.getFtpUserData().getPath().length()) {
					// 移動先がルートディレクトリより高い場合は、やらない
					return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_FILENAME,"Not Process.");
				}
				fileRealTarget = objCmdFtpChildDynamicData.getRealPath(strNextPath);
				if (fileRealTarget == null) {
					// 移動先がルートディレクトリより高い場合は、やらない
					return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_FILENAME,"Not Process.");
				}
				if (fileRealTarget.isDirectory()) {
					// 対象がディレクトリの場合は、やらない
					return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_FILENAME,"Not Process.");
				}
				KobLog.Logput(KobLog.LEVEL_TRACE, "Open Write File ["+fileRealTarget.getPath()+"]");
				inputStream = s.getInputStream();
				// 受信用の一時ファイル名を決める
				iCount = 1;
				// Candidate temporary names are target + "." + BUFFER_NAME + "UP." + datetime +
				// "." + n. With a max count of 3: n=1 is tried, then n=2, and then the loop stops.
				// Only numbers 1 to max-1 are ever tried, which matches the "{1-(max-1)}" range in
				// the warning below.
				while(true) {
					fileBuf = new File(
						fileRealTarget.getPath()+"."+
							_CmdFtpChildDynamicData.BUFFER_NAME+"UP."+_CmdFtpChildDynamicData.SIMPLE_DATETIME_FORMAT.format(date)+"."+
							iCount
						);
					if (!fileBuf.exists()) {
						fileRealPre = fileBuf;
						break;
					}
					iCount++;
					if (iCount >= objCmdFtpChildData.getExistsMaxCount()) {
						break;
					}
				}
				if (fileRealPre == null) {
					KobLog.Logput(
						KobLog.LEVEL_WARNING,
						"There was a duplicate file.["+
							fileRealTarget.getPath()+"."+
							_CmdFtpChildDynamicData.BUFFER_NAME+"."+_CmdFtpChildDynamicData.SIMPLE_DATETIME_FORMAT.format(date)+"."+
							"{1-"+(objCmdFtpChildData.getExistsMaxCount()-1)+"}"+
						"]");
					return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_FILENAME,"Not Process.");
				}
				try {
					// Creating the temporary file happens before any go-ahead reply, so a failure
					// here leaves the client without a transfer-open message.
					outputStream = new FileOutputStream(fileRealPre);
				} catch (Exception e) {
					KobLog.LogputException(e,"Request Error : "+objCmdFtpChildDynamicData.getUser()+" ["+strValue+"]");
					return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_FILENAME,"Not Process.");
				}
				objCmdFtpChildDynamicData.sendFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_OPEN, "Ok to send data.");
				iTotal = 0L;
				int iReadLength = 0;
				long iOutbuf = 0L;
				byte[] byteBuf = new byte[524287];
				iStart = System.currentTimeMillis();
				// The loop ends when read returns -1 at end of stream, which happens once the
				// client closes the data connection.
				while((iReadLength = inputStream.read(byteBuf)) > 0) {
					// The limit applies only when getDataSize() is positive, and it is checked
					// before the write, so the chunk that would cross it is never stored. For
					// example, with a limit of 1000 and 900 bytes stored, a 200-byte read gives
					// 1100 and switches to the overflow path.
					if ( (iTotal + iReadLength) > objCmdFtpChildData.getDataSize() && objCmdFtpChildData.getDataSize() > 0 ) {
						//　容量オーバー
						if (outputStream != null) {
							// The output is closed before the delete, so the temporary file is no
							// longer held open.
							outputStream.close();
							outputStream = null;
						}
						// アップロードしたファイルを削除
						try {
							fileRealPre.delete();
						} catch (Exception e) {
							// ここでのエラーはどうしようもない・・・
						}
						KobLog.Logput(
							KobLog.LEVEL_WARNING,
							"Write File Size Over["+objCmdFtpChildData.getDataSize()+"] ["+fileRealTarget.getPath()+"]");
						// 残りの受信
						iTotal += iReadLength;
						// The client's remaining data is drained. If the client finishes, the
						// reply is 452, with no file kept.
						while(true) {
							if ((iReadLength = inputStream.read(byteBuf)) <= 0) {
								iEnd = System.currentTimeMillis();
								return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_DISK, " disk over. ["+
									_CmdFtpChildDynamicData.DECIMAL_BYTE_FORMAT.format(iTotal)+"]["+ ((iEnd - iStart) / 1000.0 ) +"]");
							}
							// Data Size Slow over process
							if ( objCmdFtpChildData.getDataSlow() > 0 ) {
								if (iTotal > objCmdFtpChildData.getDataSlow()) {
									Thread.sleep(objCmdFtpChildData.getDataSleep());
								}
							}
							iTotal += iReadLength;
							// Data Size Close over process
							if ( objCmdFtpChildData.getDataClose() > 0 ) {
								if (iTotal > objCmdFtpChildData.getDataClose()) {
									break;
								}
							}
						}
						inputStream.close();
						inputStream = null;
						return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_DISK," disk over.");
					}
					outputStream.write(byteBuf, 0, iReadLength);
					iTotal += iReadLength;
					iOutbuf += iReadLength;
					// iOutbuf resets each time it reaches 1048576 bytes, so a trace line is logged
					// about once per MiB. With full 524287-byte reads, the first two reach only
					// 1048574, so the third read triggers the log.
					if (iOutbuf >= 1048576L) {
						iOutbuf = 0L;
						KobLog.Logput(KobLog.LEVEL_TRACE, "Download data write ["+fileRealTarget.getPath()+"] : "+KobLog.getSize(iTotal));
					}
				}
				iEnd = System.currentTimeMillis();
				KobLog.Logput(KobLog.LEVEL_INFO,"Write File End ["+fileRealTarget.getPath()+"]["+KobLog.getSize(iTotal)+"]["+((iEnd-iStart)/1000.0)+"]");
			} finally {
				if (outputStream != null) {
					outputStream.close();
					outputStream = null;
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						// 読み捨て
					}
					inputStream = null;
				}
			}

			// fileLastUpload is the path handed to the user command, and only the default mode
			// changes it, because there the upload is stored under a numbered name.
			File fileLastUpload = fileRealTarget;
			if (!fileRealTarget.exists()) {
				// 無いなら、改名するだけ
				fileRealPre.renameTo(fileRealTarget);
			} else {
				// 改名処理
				// rename name parse
				String strFormat = objCmdFtpChildData.getExistsName();
				// getExistsName is a name template. Each placeholder is replaced only if it is
				// listed in getExistsReplace, using the single upload timestamp. Sequence-number
				// placeholders are filled later, inside the search loops.
				List<String> listExistsReplaceName = objCmdFtpChildData.getExistsReplace();
				if (listExistsReplaceName.indexOf(_CmdFtpChildData.REPLACE_EXISTS_NAME) >= 0) {
					strFormat = strFormat.replace(_CmdFtpChildData.REPLACE_EXISTS_NAME,fileRealTarget.getNamePart());
				}
				if (listExistsReplaceName.indexOf(_CmdFtpChildData.REPLACE_EXISTS_EXT) >= 0) {
					strFormat = strFormat.replace(_CmdFtpChildData.REPLACE_EXISTS_EXT,fileRealTarget.getExtensionPart());
				}
				if (listExistsReplaceName.indexOf(_CmdFtpChildData.REPLACE_EXISTS_DATETIME) >= 0) {
					strFormat = strFormat.replace(_CmdFtpChildData.REPLACE_EXISTS_DATETIME,_CmdFtpChildDynamicData.SIMPLE_DATETIME_FORMAT.format(date));
				}
				if (listExistsReplaceName.indexOf(_CmdFtpChildData.REPLACE_EXISTS_DATE) >= 0) {
					strFormat = strFormat.replace(_CmdFtpChildData.REPLACE_EXISTS_DATE,_CmdFtpChildDynamicData.SIMPLE_DATE_FORMAT.format(date));
				}
				if (listExistsReplaceName.indexOf(_CmdFtpChildData.REPLACE_EXISTS_TIME) >= 0) {
					strFormat = strFormat.replace(_CmdFtpChildData.REPLACE_EXISTS_TIME,_CmdFtpChildDynamicData.SIMPLE_TIME_FORMAT.format(date));
				}
				if (listExistsReplaceName.indexOf(_CmdFtpChildData.REPLACE_EXISTS_YEAR) >= 0) {
					strFormat = strFormat.replace(_CmdFtpChildData.REPLACE_EXISTS_YEAR,_CmdFtpChildDynamicData.SIMPLE_YEAR_FORMAT.format(date));
				}
				if (listExistsReplaceName.indexOf(_CmdFtpChildData.REPLACE_EXISTS_MONTH) >= 0) {
					strFormat = strFormat.replace(_CmdFtpChildData.REPLACE_EXISTS_MONTH,_CmdFtpChildDynamicData.SIMPLE_MONTH_FORMAT.format(date));
				}
				if (listExistsReplaceName.indexOf(_CmdFtpChildData.REPLACE_EXISTS_DAY) >= 0) {
					strFormat = strFormat.replace(_CmdFtpChildData.REPLACE_EXISTS_DAY,_CmdFtpChildDynamicData.SIMPLE_DAY_FORMAT.format(date));
				}
				if (listExistsReplaceName.indexOf(_CmdFtpChildData.REPLACE_EXISTS_HOUR) >= 0) {
					strFormat = strFormat.replace(_CmdFtpChildData.REPLACE_EXISTS_HOUR,_CmdFtpChildDynamicData.SIMPLE_HOUR_FORMAT.format(date));
				}
				if (listExistsReplaceName.indexOf(_CmdFtpChildData.REPLACE_EXISTS_MIN) >= 0) {
					strFormat = strFormat.replace(_CmdFtpChildData.REPLACE_EXISTS_MIN,_CmdFtpChildDynamicData.SIMPLE_MIN_FORMAT.format(date));
				}
				if (listExistsReplaceName.indexOf(_CmdFtpChildData.REPLACE_EXISTS_SEC) >= 0) {
					strFormat = strFormat.replace(_CmdFtpChildData.REPLACE_EXISTS_SEC,_CmdFtpChildDynamicData.SIMPLE_SEC_FORMAT.format(date));
				}
				if (listExistsReplaceName.indexOf(_CmdFtpChildData.REPLACE_EXISTS_MSEC) >= 0) {
					strFormat = strFormat.replace(_CmdFtpChildData.REPLACE_EXISTS_MSEC,_CmdFtpChildDynamicData.SIMPLE_MSEC_FORMAT.format(date));
				}
				// rename name parse end
				String strKeyBuf = null;
				DecimalFormat decfValue = null;
				Iterator<String> it = null;
				File fileMove = null;
				String strBuf = "";
				try {
					Map<String,DecimalFormat> mapExistsNoReplace = null;
					// The override and change-existing modes keep the upload under the target
					// name. Any other mode value falls to default, which leaves the existing file
					// untouched.
					switch (objCmdFtpChildData.getExistsMode()) {
						// 既存ファイルを上書き
						case _CmdFtpChildData.FILE_EXISTS_MODE_OVERRIDE: {
							if (fileRealTarget.isDirectory()) {
								KobLog.Logput(
									KobLog.LEVEL_WARNING,
									"Directory exists before uploading.["+fileRealTarget.getPath()+"]");
								return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_FILENAME,"Not Process.");
							}
							if (!fileRealTarget.isFile()) {
								KobLog.Logput(
									KobLog.LEVEL_WARNING,
									"There has to be something other than uploading files.["+fileRealTarget.getPath()+"]");
								return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_FILENAME,"Not Process.");
							}
							iCount = 1;
							fileMove = null;
							// The backup name uses the same pattern as the temporary name but
							// without "UP". The old file is moved aside, the upload takes its
							// place, and then the backup is deleted.
							while(true) {
								fileBuf = new File(
									fileRealTarget.getPath()+"."+
										_CmdFtpChildDynamicData.BUFFER_NAME+"."+_CmdFtpChildDynamicData.SIMPLE_DATETIME_FORMAT.format(date)+"."+
										iCount
									);
								if (!fileBuf.exists()) {
									fileMove = fileBuf;
									break;
								}
								iCount++;
								if (iCount >= objCmdFtpChildData.getExistsMaxCount()) {
									break;
								}
							}
							// When no backup name is free, the old file is deleted outright before
							// the rename.
							if (fileMove == null) {
								KobLog.Logput(
									KobLog.LEVEL_WARNING,
									"Because there is no back up duplicate files.["+
										fileRealTarget.getPath()+"."+
										_CmdFtpChildDynamicData.BUFFER_NAME+"."+_CmdFtpChildDynamicData.SIMPLE_DATETIME_FORMAT.format(date)+"."+
										"{1-"+(objCmdFtpChildData.getExistsMaxCount()-1)+"}"+
									"]");
								// 退避せずに上書き
								fileRealTarget.delete();
								fileRealPre.renameTo(fileRealTarget);
							} else {
								// move
								fileRealTarget.renameTo(fileMove);
								// rename
								fileRealPre.renameTo(fileRealTarget);
								// 退避したファイルを削除
								fileMove.delete();
							}
						} break;

						// 既存ファイルを番号付きの名前に退避
						case _CmdFtpChildData.FILE_EXISTS_MODE_CHANGEEXISTING: {
							if (fileRealTarget.isDirectory()) {
								KobLog.Logput(
									KobLog.LEVEL_WARNING,
									"Directory exists before uploading.["+fileRealTarget.getPath()+"]");
								return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_FILENAME,"Not Process.");
							}
							if (!fileRealTarget.isFile()) {
								KobLog.Logput(
									KobLog.LEVEL_WARNING,
									"There has to be something other than uploading files.["+fileRealTarget.getPath()+"]");
								return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_FILENAME,"Not Process.");
							}
							iCount = 1;
							fileMove = null;
							// getExistsNoReplace maps each number placeholder in the template to a
							// DecimalFormat. Every candidate fills all of them with the current
							// count, so a format with pattern "000" turns count 7 into "007".
							mapExistsNoReplace = objCmdFtpChildData.getExistsNoReplace();
							while(true) {
								strBuf = strFormat;
								it = mapExistsNoReplace.keySet().iterator();
								while(it.hasNext()) {
									strKeyBuf = it.next();
									decfValue = mapExistsNoReplace.get(strKeyBuf);
									strBuf = strBuf.replace(strKeyBuf, decfValue.format(iCount));
								}
								// Candidates are resolved in the target's parent directory, so the
								// template names a sibling of the target.
								fileBuf = new File(fileRealTarget.getParentFile(), strBuf);
								if (!fileBuf.exists()) {
									fileMove = fileBuf;
									break;
								}
								iCount++;
								if (iCount >= objCmdFtpChildData.getExistsMaxCount()) {
									break;
								}
							}
							// The name for count max-1, the last one tried, is rebuilt only for
							// the warning message.
							if (fileMove == null) {
								strBuf = strFormat;
								it = mapExistsNoReplace.keySet().iterator();
								while(it.hasNext()) {
									strKeyBuf = it.next();
									decfValue = mapExistsNoReplace.get(strKeyBuf);
									strBuf = strBuf.replace(strKeyBuf, decfValue.format(objCmdFtpChildData.getExistsMaxCount() - 1));
								}

								KobLog.Logput(
									KobLog.LEVEL_WARNING,
									"There was a duplicate file max count over("+objCmdFtpChildData.getExistsMaxCount()+").["+
										new File(fileRealTarget.getParentFile(), strBuf).getPath()+
									"]");
								return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_FILENAME,"Not Process.");
							} else {
								// move
								fileRealTarget.renameTo(fileMove);
								// rename
								fileRealPre.renameTo(fileRealTarget);
							}
						} break;

						// アップロードしたファイルを番号付きの名前で保存
						default: {
							// Here the existing file keeps its name, and the upload itself is
							// renamed to the first free numbered name from the template.
							iCount = 1;
							fileMove = null;
							mapExistsNoReplace = objCmdFtpChildData.getExistsNoReplace();
							while(true) {
								strBuf = strFormat;
								it = mapExistsNoReplace.keySet().iterator();
								while(it.hasNext()) {
									strKeyBuf = it.next();
									decfValue = mapExistsNoReplace.get(strKeyBuf);
									strBuf = strBuf.replace(strKeyBuf, decfValue.format(iCount));
								}
								fileBuf = new File(fileRealTarget.getParentFile(), strBuf);
								if (!fileBuf.exists()) {
									fileMove = fileBuf;
									break;
								}
								iCount++;
								if (iCount >= objCmdFtpChildData.getExistsMaxCount()) {
									break;
								}
							}
							if (fileMove == null) {
								strBuf = strFormat;
								it = mapExistsNoReplace.keySet().iterator();
								while(it.hasNext()) {
									strKeyBuf = it.next();
									decfValue = mapExistsNoReplace.get(strKeyBuf);
									strBuf = strBuf.replace(strKeyBuf, decfValue.format(objCmdFtpChildData.getExistsMaxCount() - 1));
								}
								KobLog.Logput(
									KobLog.LEVEL_WARNING,
									"There was a duplicate file max count over("+objCmdFtpChildData.getExistsMaxCount()+").["+
										new File(fileRealTarget.getParentFile(), strBuf).getPath()+
									"]");
								return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_FILENAME,"Not Process.");
							} else {
								// 改名
								fileRealPre.renameTo(fileMove);
								fileLastUpload = fileMove;
							}
						} break;

					}
				} catch (Exception eCatch) {
					// Any exception during renaming is logged with the user and argument and
					// turned into a filename failure status.
					KobLog.LogputException(eCatch,"Request Error : "+objCmdFtpChildDynamicData.getUser()+" ["+strValue+"]");
					return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_FALSE_FILENAME,"Not Process.");
				}
			}

			// User Script Execute
			List<String> listCommandOrg = objCmdFtpChildData.getCommandDownload();
			// The command runs only when one is configured. Each element has REPLACE_EXEC_FULLPATH
			// replaced by the final stored path, and strCommand is built only for the trace log.
			// exec takes the array, so no shell splits the arguments, and the process is not
			// waited for. A failure is only logged, and the upload is still reported as
			// successful.
			if (listCommandOrg.size() > 0) {
				try {
					String strBuf = null;
					String strCommand = objCmdFtpChildData.getCommandDownloadString().replace(_CmdFtpChildDynamicData.REPLACE_EXEC_FULLPATH, fileLastUpload.getPath());

					List<String> listCommandBuf = new ArrayList<String>();
					for(int i=0;i<listCommandOrg.size();i++) {
						strBuf = listCommandOrg.get(i);
						strBuf = strBuf.replace(_CmdFtpChildDynamicData.REPLACE_EXEC_FULLPATH, fileLastUpload.getPath());
						listCommandBuf.add(strBuf);
						KobLog.Logput(KobLog.LEVEL_TRACE, "Download on command split["+i+"] : "+strBuf);
					}
					KobLog.Logput(KobLog.LEVEL_TRACE, "Download on command : "+strCommand);
					objCmdFtpChildDynamicData.getRuntime().exec(listCommandBuf.toArray(new String[0]));
				} catch (Exception e) {
					KobLog.LogputException(e, "User command fails after downloading");
				}
			}

		// The elapsed time is in seconds, so an iStart of 1000 and an iEnd of 3500 report 2.5.
		return new _CmdFtpStatus(_CmdFtpChildDynamicData.FTP_STATUS_TRUE_CLOSE, " Ok to send data. ["+
			_CmdFtpChildDynamicData.DECIMAL_BYTE_FORMAT.format(iTotal)+"]["+ ((iEnd - iStart) / 1000.0 ) +"]");
		} finally {
			objCmdFtpChildDynamicData.getPasvServer().childClose(objCmdFtpChildDynamicData.getPasvID());
			// Clearing the passive server means a later transfer in this session fails the first
			// check until a new passive connection is set.
			objCmdFtpChildDynamicData.setPasvServer(null);
			if (s != null && !s.isClosed()) {
				s.close();
			}
		}
	}

}
