/*
 * Writes log lines of the form "timestamp LEVEL location message" to standard output, to a file,
 * or to both. Levels are bit flags, and each instance holds a display mask, a file mask and a
 * file-name pattern that can contain date and time placeholders. The static helpers all go through
 * one lazily created shared instance from GetInstance. Each of them calls Logput(int,String,int),
 * which adds the caller's file, line, class and method from the stack, then calls the instance
 * Logput, which filters, formats and writes. Setloglevel reconfigures that shared instance.
 */
package jp.renmeza.kob.lib;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class KobLog {
    /** エラーレベル名称 エラーレベル：強制エラー                 */  static final String   ERROR_LEVEL_STRING_EXCEPTION = "EXCEPTION";
    /** エラーレベル名称 エラーレベル：ポカミスエラー             */  static final String   ERROR_LEVEL_STRING_FALTA = "FALTA";
    /** エラーレベル名称 エラーレベル：エラー（致命）             */  static final String   ERROR_LEVEL_STRING_ERROR = "ERROR";
    /** エラーレベル名称 エラーレベル：ワーニング（注意）         */  static final String   ERROR_LEVEL_STRING_WARNING = "WARNING";
    /** エラーレベル名称 エラーレベル：インフォメーション         */  static final String   ERROR_LEVEL_STRING_INFO = "INFO";
    /** エラーレベル名称 エラーレベル：トレース（詳細情報）       */  static final String   ERROR_LEVEL_STRING_TRACE = "TRACE";
    /** エラーレベル名称 エラーレベル：ノート（覚え書き）         */  static final String   ERROR_LEVEL_STRING_NOTE = "NOTE";
    /** エラーレベル名称 エラーレベル：デバグ（デバグ情報情報）   */  static final String   ERROR_LEVEL_STRING_DEBUG = "DEBUG";
    /** エラーレベル名称 エラーレベル：メモリー（メモリー情報）   */  static final String   ERROR_LEVEL_STRING_MEMORY = "MEMORY";
    /** エラーレベル名称 エラーレベル：ファンクション              */  static final String   ERROR_LEVEL_STRING_FUNCTION_START = "FUNCTION START";
    /** エラーレベル名称 エラーレベル：ファンクション              */  static final String   ERROR_LEVEL_STRING_FUNCTION_END_TRUE = "FUNCTION END";
    /** エラーレベル名称 エラーレベル：ファンクション              */  static final String   ERROR_LEVEL_STRING_FUNCTION_END_FALSE = "FUNCTION ERROR END";

    /** エラーレベル：指定なし                 */  public static final int   LEVEL_NONE   = 0x0000;
    /** エラーレベル：ポカミスエラー             */  public static final int   LEVEL_FALTA   = 0x0001;
    /** エラーレベル：エラー（致命）             */  public static final int   LEVEL_ERROR   = 0x0002;
    /** エラーレベル：ワーニング（注意）         */  public static final int   LEVEL_WARNING = 0x0004;
    /** エラーレベル：インフォメーション         */  public static final int   LEVEL_INFO    = 0x0008;
    /** エラーレベル：トレース（詳細情報）       */  public static final int   LEVEL_TRACE   = 0x0010;
    /** エラーレベル：ファンクション             */  public static final int   LEVEL_FUNCTION_START     = 0x0020;
    /** エラーレベル：ファンクション             */  public static final int   LEVEL_FUNCTION_END_TRUE  = 0x0040;
    /** エラーレベル：ファンクション             */  public static final int   LEVEL_FUNCTION_END_FALSE = 0x0080;
    /** エラーレベル：強制エラー                 */  public static final int   LEVEL_EXCEPTION   = 0x0100;
    /** エラーレベル：デバグ（メモリー情報）     */  public static final int   LEVEL_MEMORY  = 0x0200;
    /** エラーレベル：ノート（覚え書き）         */  public static final int   LEVEL_NOTE    = 0x0400;
    /** エラーレベル：デバグ（デバグ情報）       */  public static final int   LEVEL_DEBUG   = 0x0800;
    /** エラーレベル：すべてのエラー             */  public static final int   LEVEL_ALL    = 0xFFFF;

    /** エラーレベル文字列 */
    static final Map<Integer,String>  m_mapErrorLevelString = new HashMap<Integer,String>()
            {
        private static final long serialVersionUID = 1L;
        {
            // Only the single-bit levels are mapped. LEVEL_NONE, LEVEL_ALL and combined masks have
            // no entry and are printed as "?????".
            super.put(LEVEL_FALTA,ERROR_LEVEL_STRING_FALTA);
            super.put(LEVEL_ERROR,ERROR_LEVEL_STRING_ERROR);
            super.put(LEVEL_WARNING,ERROR_LEVEL_STRING_WARNING);
            super.put(LEVEL_INFO,ERROR_LEVEL_STRING_INFO);
            super.put(LEVEL_TRACE,ERROR_LEVEL_STRING_TRACE);
            super.put(LEVEL_FUNCTION_START,ERROR_LEVEL_STRING_FUNCTION_START);
            super.put(LEVEL_FUNCTION_END_TRUE,ERROR_LEVEL_STRING_FUNCTION_END_TRUE);
            super.put(LEVEL_FUNCTION_END_FALSE,ERROR_LEVEL_STRING_FUNCTION_END_FALSE);
            super.put(LEVEL_EXCEPTION,ERROR_LEVEL_STRING_EXCEPTION);
            super.put(LEVEL_MEMORY,ERROR_LEVEL_STRING_MEMORY);
            super.put(LEVEL_NOTE,ERROR_LEVEL_STRING_NOTE);
            super.put(LEVEL_DEBUG,ERROR_LEVEL_STRING_DEBUG);
        }
    };

    /** サイズ表示フォーマット */
    static final DecimalFormat m_exFormat1 = new DecimalFormat("###,###");
    static final DecimalFormat m_exFormat2 = new DecimalFormat("###,###.###");

    /** 各ログ情報は下のレベルに指定されたレベルと比較されて特定条件において出力を抑制（ＢｉｔＡＮＤが0） */
    int     m_iLogLevel = (LEVEL_FALTA | LEVEL_ERROR | LEVEL_WARNING | LEVEL_INFO);

    /** 各ログ情報は下のレベルに指定されたレベルと比較されて特定条件において出力を抑制（ＢｉｔＡＮＤが0） */
    int     m_iDisplayLevel = LEVEL_NONE;

    /** ログファイル定義 */
    String  m_strLogFile = null;

    /**
     * 初期化・コンストラクタ
     *
     * @param  iDisplayLevel   ＢｉｔＡＮＤが0でなければ「System.out」に出力
     *
     */
    public KobLog(int iDisplayLevel) {
        set(LEVEL_NONE, iDisplayLevel, null);
    }

    /**
     * Both constructors call this, so the field initializers above are always overwritten. A
     * pattern of only spaces is trimmed to "", which Logput treats the same as null.
     */
    public void set(int iLogLevel, int iDisplayLevel, String strLogFile) {
        m_iLogLevel = iLogLevel;
        m_iDisplayLevel = iDisplayLevel;
        if (strLogFile != null) {
            m_strLogFile = strLogFile.trim();
        } else {
            m_strLogFile = null;
        }
        if ("".equals(strLogFile)) {
            m_strLogFile = null;
        }
    }


    /**
     * 初期化・コンストラクタ
     *
     * @param  iLogLevel       ログファイル出力レベル（ＢｉｔＡＮＤが0でなければ出力）
     * @param  iDisplayLevel   ＢｉｔＡＮＤが0でなければ「System.out」に出力
     * @param  strLogFile      ログファイル出力定義（フォーマット文字列） nullの場合はファイル出力なし
     *
     */
    public KobLog(int iLogLevel, int iDisplayLevel, String strLogFile) {
        set(iLogLevel, iDisplayLevel, strLogFile);
    }


    /**
     * 
     *  ログ出力
     *
     * @param   iOutLevel      エラーレベル
     * @param   strCode        発生場所（ファイル名：行数・クラス名.メソッド名）
     * @param   strMessage     メッセージ
     *
     * @return  無し
     *
     */
    synchronized public void Logput(int iOutLevel,String strCode,String strMessage) {

        /** 出力しないレベル */
        if ((iOutLevel & m_iDisplayLevel) == LEVEL_NONE) {
            // Messages that are not displayed return early when there is no file pattern. The
            // numeric comparison below is only a shortcut. With a file mask of 0x000F, DEBUG
            // (0x0800) returns here. EXCEPTION (0x0100) under a mask of 0x080F passes, but the bit
            // test before the file write then drops it.
            if (m_strLogFile == null || "".equals(m_strLogFile)) {
                return;
            }
            if (iOutLevel > m_iLogLevel) {
                return;
            }
        }

        /** ログ生成時間の生成          */
        SimpleDateFormat    simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // One Calendar reading supplies both the line's timestamp and the file-name placeholders,
        // so a line lands in the file named for its own time.
        Calendar            calNow = Calendar.getInstance();
        Date                dateNow = calNow.getTime();

        /** エラーレベルの文字列表現作成            */
        String  strErrorLevel = m_mapErrorLevelString.get(iOutLevel);
        if (strErrorLevel == null) {
            strErrorLevel = "?????";
        }

        /** ログ文字列作成 */
        String              strOut = simpleDateFormat.format(dateNow);   // 日付の設定
        strOut += " ";            // セパレータ
        strOut += strErrorLevel;  // エラーレベルをセット
        strOut += " ";            // セパレータ

        strOut += strCode;

        strOut += " ";            // セパレータ
        strOut += strMessage;

        strOut += "\n";

        /** print的に書き込み */
        if ((iOutLevel & m_iDisplayLevel) > LEVEL_NONE) {
            System.out.print(strOut);
        }

        /** ファイルへ出力 */
        if ((iOutLevel & m_iLogLevel) > LEVEL_NONE && m_strLogFile != null && !"".equals(m_strLogFile)) {

            int             year = calNow.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, so 1 is added before zero-padding: the third month
            // becomes "03".
            int             month = calNow.get(Calendar.MONTH) + 1;
            int             day = calNow.get(Calendar.DAY_OF_MONTH);
            int             hour = calNow.get(Calendar.HOUR_OF_DAY);
            int             minute = calNow.get(Calendar.MINUTE);
            int             second = calNow.get(Calendar.SECOND);
            String          strBuf = m_strLogFile;
            //日付/時間により出力対象のファイル名が変わります。
            strBuf = strBuf.replace("[[[YEAR]]]", String.format("%04d", year));
            strBuf = strBuf.replace("[[[MONTH]]]", String.format("%02d", month));
            strBuf = strBuf.replace("[[[DAY]]]", String.format("%02d", day));
            strBuf = strBuf.replace("[[[HOUR]]]", String.format("%02d", hour));
            strBuf = strBuf.replace("[[[MIN]]]", String.format("%02d", minute));
            strBuf = strBuf.replace("[[[SEC]]]", String.format("%02d", second));


            FileWriter  fw = null;
            try {
                // The file is opened in append mode and closed again for every message. Errors are
                // swallowed, so logging never throws to the caller.
                fw = new FileWriter(strBuf,true);
                fw.write(strOut);
            } catch (Exception e) {
            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    }
                    catch(IOException e) {}
                }
            }
        }
    }

    private static KobLog ms_kobLog = null;
    public static synchronized KobLog GetInstance(int iLogLevel, int iDisplayLevel, String strLogFile) {
        // Only the first call creates the instance, and later arguments are ignored. Use
        // Setloglevel to change the settings afterwards.
        if (ms_kobLog == null) {
            ms_kobLog = new KobLog(iLogLevel, iDisplayLevel, strLogFile);
        }
        return ms_kobLog;
    }

    public static synchronized KobLog GetInstance() {
        // These defaults set no display and no file, so Logput returns early and nothing is output
        // until Setloglevel provides a display mask or a file.
        return GetInstance(LEVEL_FALTA | LEVEL_ERROR | LEVEL_WARNING | LEVEL_INFO | LEVEL_EXCEPTION, (LEVEL_NONE), null);
    }

    public static void Setloglevel(int iLogLevel, int iDisplayLevel, String strLogFile) {
        KobLog   kobLog = GetInstance();
        // Replaces all three settings at once. Creates the default instance first if none exists
        // yet.
        kobLog.set(iLogLevel, iDisplayLevel, strLogFile);
    }

    public static void LogputFunction() {
        // Depth 3 points past the frames for getStackTrace, Logput(int,String,int) and this
        // helper, reaching the helper's caller. Any new helper must call the three-argument Logput
        // directly for this depth to stay right.
        Logput(LEVEL_FUNCTION_START, "----- Start", 3);
    }

    public static void LogputFunction(boolean bEnd) {
        // A true end gives "End  -----" with two spaces. A false end gives "End ERROR -----" at
        // the error-end level.
        Logput((bEnd)?LEVEL_FUNCTION_END_TRUE : LEVEL_FUNCTION_END_FALSE, "End " + ((bEnd)?"" : "ERROR") + " -----", 3);
    }

    public static synchronized String getSize(long iSize) {
        String          strMax = "Byte";
        double          dSize = iSize;

        // Thresholds are strictly greater than 1024, and M is the largest unit. So 1024 gives
        // "1,024Byte", 1536 is 1.5K and rounds to "2K", and 5 GiB gives "5,120M".
        if (dSize > 1024) {
            dSize = dSize / 1024;
            strMax = "K";
            if (dSize > 1024) {
                dSize = dSize / 1024;
                strMax = "M";
            }
        }

        if ("Byte".equals(strMax)) {
            // Byte counts are whole numbers, so m_exFormat2's decimals never appear here. 500
            // gives "500Byte".
            return m_exFormat2.format(dSize) + strMax;
        }
        return m_exFormat1.format(dSize) + strMax;
    }

    public static void LogputMemory() {
        long            max = Runtime.getRuntime().maxMemory();
        long            total = Runtime.getRuntime().totalMemory();
        long            free = Runtime.getRuntime().freeMemory();
        // Heap currently reserved minus its free part, which is what the USER figure shows.
        long            used = total - free;
        String          strMessage = "";
        strMessage += "MAX:" + getSize(max);
        strMessage += " / TOTAL:" + getSize(total);
        strMessage += " / FREE:" + getSize(free);
        strMessage += " / USER:" + getSize(used);
        Logput(LEVEL_MEMORY, strMessage, 3);
    }

    public static void Logput(int iOutLevel,String strMessage) {
        Logput(iOutLevel,strMessage,3);
    }

    public static void LogputException(Exception e, String strMessage) {
        /** スタックトレース出力用 */
        StringWriter    sw = null;
        PrintWriter     pw = null;
        String          trace = "";
        // Renders the full stack trace into a string. If that fails, the exception's message is
        // used instead and the trace goes to standard error.
        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            trace = sw.toString();
            trace = trace.trim();
        } catch (Exception ex) {
            trace = e.getLocalizedMessage();
            e.printStackTrace();
        } finally {
            if (sw != null) {
                try {
                    sw.close();
                } catch (IOException e1) {}
            }
            if (pw != null) {
                pw.close();
            }
        }
        // The trace is framed by dashed lines so that its multi-line text stands apart from the
        // message in the log.
        strMessage += "\n----------\n" + trace + "\n----------\n";
        Logput(LEVEL_EXCEPTION, strMessage, 3);
    }


    /**
     * 呼び出し元の位置を付けてログ出力
     * @param   i   呼び出し元を示すスタックトレースの位置
     */
    public static void Logput(int iOutLevel, String strMessage, int i) {
        KobLog  kobLog = GetInstance();

        StackTraceElement[]     stack = Thread.currentThread().getStackTrace();
        String      strPoint = "??????.java:???(????.???)";
        // If the stack is too short for depth i, the fixed placeholder location is used.
        if (stack.length > i) {
            strPoint = stack[i].getFileName();
            strPoint += ":";
            strPoint += stack[i].getLineNumber();

            strPoint += "(";

            String  strBuf = stack[i].getClassName();
            int     iPoint = strBuf.lastIndexOf(".");
            if (iPoint <= 0) {
                strPoint += stack[i].getClassName();
            } else {
                strPoint += strBuf.substring(iPoint+1);
            }
            strPoint += ".";
            strPoint += stack[i].getMethodName();
            strPoint += ")";
        }
        // The built location is passed as strCode to the instance method.
        kobLog.Logput(iOutLevel, strPoint, strMessage);
    }
}
