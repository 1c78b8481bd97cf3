/*
 * Starts the FTP daemon: it reads the properties file named by the -f argument, applies log levels
 * and DNS system properties from it, logs the passive address and ports, then builds the FtpServer
 * and blocks until it finishes. Logging runs with all levels until SetLog replaces them with the
 * configured ones. The single FtpServer sits in a static field shared with a shutdown hook. Main
 * ends the server and clears that field in its finally block, so the hook only ends a server main
 * has not already torn down.
 */
package jp.renmeza.kob.app.KobFiFtpd;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.renmeza.kob.lib.KobArgvAnalyzer;
import jp.renmeza.kob.lib.KobLog;
import jp.renmeza.kob.lib.KobProperties;

/**
 * メインクラス
 */
public class KobFiFtpdMain {

    /********************************************************************
     *
     * FTPサーバ
     *
     *******************************************************************/
    private static FtpServer m_ftpServer=null;

    /********************************************************************
     *
     * main
     *
     *******************************************************************/
    public static void main(final String[] args) {

        // The startup and shutdown lines are logged before any properties are read, so they are
        // written with the initial settings below.
        // 65535 sets all 16 level bits, the same value SetLog gives for "all". SetLog later
        // replaces these levels with the configured ones.
        KobLog.GetInstance(KobLog.LEVEL_ALL, KobLog.LEVEL_ALL, null);
        KobLog.Logput(KobLog.LEVEL_INFO, "Start KobFiFtpd");

        //  フックを追加
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable(){
            @Override
                public void run(){
                // Runs at JVM shutdown; if main's finally block has already ended the server and
                // nulled the field, only the log line is written.
                KobLog.Logput(KobLog.LEVEL_INFO, "Stopping KobFiFtpd");
                if(null != m_ftpServer){
                    m_ftpServer.end();
                }
            }
        }
        ));

        // A bad argument, an unreadable file or a server failure is caught below and logged as
        // MAIN ERROR instead of escaping main.
        try {

            //  引数の解析
            KobArgvAnalyzer  argvAnalyzer = new KobArgvAnalyzer();
            Map<String, KobArgvAnalyzer.KobArgvInfo> mapArgvInfo =
                new HashMap<String, KobArgvAnalyzer.KobArgvInfo>();
            // -f is the only declared option and takes a string: the path of the properties file
            // to load.
            mapArgvInfo.put("-f",
                    new KobArgvAnalyzer.KobArgvInfo("-f",
                        KobArgvAnalyzer.STRING));

            KobArgvAnalyzer.KobArgvData argvData = argvAnalyzer.getArgv(args, mapArgvInfo);

            //  設定ファイルの名前
            String strProperties = argvData.getString("-f");

            //  プロパティファイル
            KobProperties properties = new KobProperties();

            // The file is loaded before SetLog runs, so this line and any load error are logged
            // with the all-levels setting from the start of main.
            KobLog.Logput(KobLog.LEVEL_INFO, "Load " + strProperties);
            properties.load(new FileInputStream(strProperties));

            //  LOGの設定
            SetLog(properties);

            //  DNSの設定
            SetDns(properties);

            //  FTP
            KobLog.Logput(KobLog.LEVEL_INFO, "Start KobFiFtp");

            PropertiesData objFtpServerData=PropertiesData.analyzeProperties(properties);

            String strPasvServer="localhost";
            // The passive address is resolved here only for the start-up log line. A resolution
            // failure does not stop start-up; it only marks the address with " on error".
            // InetAddress.toString gives the host name and the literal address joined by a slash.
            try {
                //  Accept に使用するサーバーアドレスの解析 サーバか IPアドレスか判定するため
                //	InetAddress.get～を使用している。解決できない場合はエラー表記にする
                InetAddress inetAddress=InetAddress.getByName(objFtpServerData.getPasvServerAddress());
                strPasvServer=inetAddress.toString();
            }catch(Exception e){
                strPasvServer=objFtpServerData.getPasvServerAddress()+" on error";
            }

             KobLog.Logput(KobLog.LEVEL_INFO, "Start Ftp Server : "+objFtpServerData.getPort()
                    +" : Pasv Server : "+strPasvServer);
            // Lists at most the first ten passive ports, each followed by " / ". For example,
            // ports 50000 and 50001 log as "50000 / 50001 / ...".
            String strPort="";
            PasvServer objPasvServer=null;
            List<PasvServer>listPasvServer=objFtpServerData.getPasvServer();
            for(int i=0;i<listPasvServer.size()&&i<10;i++){
                objPasvServer=listPasvServer.get(i);
                strPort+=objPasvServer.getPort()+" / ";
            }

            KobLog.Logput(KobLog.LEVEL_INFO, "Pasv Server Port : "+strPort+"...");


            try{
                // If initialize or the constructor throws, m_ftpServer stays null and the finally
                // block has nothing to end.
                FtpServer.initialize(objFtpServerData.getCsrPath(),objFtpServerData.getCsrPass());

                m_ftpServer=new FtpServer(objFtpServerData);


                // myJoin blocks main until the server finishes; if startFtp returns false, main
                // goes straight to the finally block.
                if(m_ftpServer.startFtp()){
                    m_ftpServer.myJoin();
                }
            }finally{
                // Nulling the field after end makes the shutdown hook skip a second end call.
                if(null!=m_ftpServer){
                    m_ftpServer.end();
                    m_ftpServer=null;
                }
            }



        }catch(Exception e){
            KobLog.LogputException(e, "MAIN ERROR");
        }finally{
            KobLog.Logput(KobLog.LEVEL_INFO, "End KobFiFtpd");
        }
    }		//  public static void main


    /********************************************************************
     *
     * DNS の設定
     *
     *******************************************************************/
    static void SetDns(KobProperties properties){


        //  DNSサーバの設定
        List<String>listDns =
                properties.getPropertyArray("system.dns");

        // Valid IPv4 entries are joined here. strBuf is empty before the first entry and ", "
        // after it, so the result has no leading separator.
        StringBuilder strBuilder=new StringBuilder();

        String strBuf="";
        for(int i=0;i<listDns.size();i++){
            String strServer=listDns.get(i);
            String []arrayStringServer=strServer.split(",");

            for(int j=0;j<arrayStringServer.length;j++){
                //  IPアドレスで判定
                try{
                    //  IPアドレス
                    String []arrayStringIP=arrayStringServer[j].split("\\.");
                    // Only parts with exactly four dot-separated fields are treated as addresses;
                    // any other part, such as a host name, is skipped without a log line.
                    if(arrayStringIP.length==4){
                        //  ドットで４分割されているのでIPとして扱う
                        //  0から255の範囲じゃない場合はエラーとする
                        int iIP[]=new int[4];

                        iIP[0]=Integer.parseInt(arrayStringIP[0].trim());
                        iIP[1]=Integer.parseInt(arrayStringIP[1].trim());
                        iIP[2]=Integer.parseInt(arrayStringIP[2].trim());
                        iIP[3]=Integer.parseInt(arrayStringIP[3].trim());
                        if(iIP[0]<0||iIP[0]>255||
                            iIP[1]<0||iIP[1]>255||
                            iIP[2]<0||iIP[2]>255||
                            iIP[3]<0||iIP[3]>255){
                            //  プロパティの設定ミス
                            KobLog.Logput(KobLog.LEVEL_WARNING,
                                    "Properties Error [pasv.dns]["+arrayStringServer[j]+"]");
                        }else{
                            strBuilder.append(String.format("%s%d.%d.%d.%d",
                            strBuf,
                            iIP[0],iIP[1],iIP[2],iIP[3]));
                            strBuf=", ";
                        }
                    }
                }catch(Exception e){
                    KobLog.LogputException(e,"Properties Error [pasv.dns]["+arrayStringServer[j]+"]");
                }
            }
        }
        // The nameservers property is set only when at least one address passed the checks, so an
        // empty or all-invalid list leaves it untouched.
        if(!"".equals(strBuilder.toString())){
            KobLog.Logput(KobLog.LEVEL_TRACE,
                    "Set System Property  : "+"sun.net.spi.nameservice.nameservers : "+strBuilder.toString());
            System.setProperty("sun.net.spi.nameservice.nameservers", strBuilder.toString());
        }

        //  sun.net.spi.nameservice.provider.
        List<String>listDnsProvider =
                properties.getPropertyArray("system.dns.provider");

        // Providers are numbered from 1 in list order: the first entry sets
        // sun.net.spi.nameservice.provider.1, the second .2.
        for(int i=0;i<listDnsProvider.size();i++){
            String strValue=listDnsProvider.get(i);
            String strKey="sun.net.spi.nameservice.provider."+(i+1);
            KobLog.Logput(KobLog.LEVEL_TRACE,
                    "Set System Property  : "+strKey+" : "+strValue);
            System.setProperty(strKey, strValue);
        }

    }


    /**
     * Reads the comma-separated log.disp and log.file level lists and applies each on top of its
     * start value: LEVEL_NONE for display, the preset mask for the file. It then passes both masks
     * and log.file.path, given ./KobFiFtpd.log as the default, to KobLog in one call.
     */
    static void SetLog(KobProperties properties){

        int iLogDispLevel=KobLog.LEVEL_NONE;
        int iLogFileLevel=62735;
        String strLogFile="./KobFiFtp.log";
        List<String>listBuf=null;
        listBuf = properties.getPropertyArray("log.disp",",");
        iLogDispLevel=SetLog(listBuf,iLogDispLevel);

        listBuf = properties.getPropertyArray("log.file",",");
        iLogFileLevel=SetLog(listBuf,iLogFileLevel);

        strLogFile = properties.getProperty("log.file.path",
                "./KobFiFtpd.log");

        // The file level comes first and the display level second here, the reverse of the order
        // they are read above.
        KobLog.Setloglevel(iLogFileLevel,iLogDispLevel,strLogFile);
    }

    /**
     * Applies the entries to the starting mask in list order and returns the result. Plain names
     * OR their bit in, names with "!" flip their bit with XOR, and names are matched ignoring
     * case, with unknown names ignored. For example, "none,error" yields LEVEL_NONE with the error
     * bit set, and "all,!debug" yields LEVEL_ALL with the debug bit flipped.
     */
    static int SetLog(List<String>listBuf,int iLogLevel){

        for(int i=0;i<listBuf.size();i++){
            String strBuf=listBuf.get(i);
                    // "none" and "!all" reset the mask to LEVEL_NONE, and "all" and "!none" reset
                    // it to LEVEL_ALL, so entries before any of them have no effect.
                    if("none".equalsIgnoreCase(strBuf)){
                        iLogLevel=KobLog.LEVEL_NONE;
                    }else if("falta".equalsIgnoreCase(strBuf)){
                iLogLevel|=KobLog.LEVEL_FALTA;
            }else if("error".equalsIgnoreCase(strBuf)){
                iLogLevel|=KobLog.LEVEL_ERROR;
            }else if("warning".equalsIgnoreCase(strBuf)){
                iLogLevel|=KobLog.LEVEL_WARNING;
            }else if("info".equalsIgnoreCase(strBuf)){
                iLogLevel|=KobLog.LEVEL_INFO;
            }else if("trace".equalsIgnoreCase(strBuf)){
                iLogLevel|=KobLog.LEVEL_TRACE;
            }else if("fstart".equalsIgnoreCase(strBuf)){
                iLogLevel|=KobLog.LEVEL_FUNCTION_START;
            }else if("fendt".equalsIgnoreCase(strBuf)){
                iLogLevel|=KobLog.LEVEL_FUNCTION_END_TRUE;
            }else if("fende".equalsIgnoreCase(strBuf)){
                iLogLevel|=KobLog.LEVEL_FUNCTION_END_FALSE;
            }else if("exception".equalsIgnoreCase(strBuf)){
                iLogLevel|=KobLog.LEVEL_EXCEPTION;
            }else if("mem".equalsIgnoreCase(strBuf)){
                iLogLevel|=KobLog.LEVEL_MEMORY;
            }else if("note".equalsIgnoreCase(strBuf)){
                iLogLevel|=KobLog.LEVEL_NOTE;
            }else if("debug".equalsIgnoreCase(strBuf)){
                iLogLevel|=KobLog.LEVEL_DEBUG;
            }else if("all".equalsIgnoreCase(strBuf)){
                iLogLevel=KobLog.LEVEL_ALL;
            }else if("!none".equalsIgnoreCase(strBuf)){
                iLogLevel=KobLog.LEVEL_ALL;
            }else if("!falta".equalsIgnoreCase(strBuf)){
                iLogLevel^=KobLog.LEVEL_FALTA;
            }else if("!error".equalsIgnoreCase(strBuf)){
                iLogLevel^=KobLog.LEVEL_ERROR;
            }else if("!warning".equalsIgnoreCase(strBuf)){
                iLogLevel^=KobLog.LEVEL_WARNING;
            }else if("!info".equalsIgnoreCase(strBuf)){
                iLogLevel^=KobLog.LEVEL_INFO;
            }else if("!trace".equalsIgnoreCase(strBuf)){
                iLogLevel^=KobLog.LEVEL_TRACE;
            }else if("!fstart".equalsIgnoreCase(strBuf)){
                iLogLevel^=KobLog.LEVEL_FUNCTION_START;
            }else if("!fendt".equalsIgnoreCase(strBuf)){
                iLogLevel^=KobLog.LEVEL_FUNCTION_END_TRUE;
            }else if("!fende".equalsIgnoreCase(strBuf)){
                iLogLevel^=KobLog.LEVEL_FUNCTION_END_FALSE;
            }else if("!exception".equalsIgnoreCase(strBuf)){
                iLogLevel^=KobLog.LEVEL_EXCEPTION;
            }else if("!mem".equalsIgnoreCase(strBuf)){
                iLogLevel^=KobLog.LEVEL_MEMORY;
            }else if("!note".equalsIgnoreCase(strBuf)){
                iLogLevel^=KobLog.LEVEL_NOTE;
            }else if("!debug".equalsIgnoreCase(strBuf)){
                iLogLevel^=KobLog.LEVEL_DEBUG;
            }else if("!all".equalsIgnoreCase(strBuf)){
                iLogLevel=KobLog.LEVEL_NONE;
            }
        }

        return iLogLevel;
    }
}
