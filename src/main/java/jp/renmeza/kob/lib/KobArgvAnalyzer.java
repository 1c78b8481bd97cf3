/*
 * Turns a command-line argument array into a map from key to a list of string values, using a map
 * of option definitions. getArgv walks the arguments once. Each argument is looked up in the
 * definitions: a SINGLE option records "true", and a STRING option takes the next argument as its
 * value. KobArgvData, the result, is a HashMap with typed getters that return "", 0 or false for
 * missing or malformed values instead of null or an exception.
 */
package jp.renmeza.kob.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * コマンドライン引数解析用クラス<br>
 */
public class KobArgvAnalyzer {
    /*-********************************************************************
     *  定数定義
     *-********************************************************************/

    /** プロパティータイプ：単一 */
    public static final int            SINGLE  = 0;

    /** プロパティータイプ：文字列 */
    public static final int            STRING  = 1;

    /** 単一文字列 */
    private static final String        SINGLE_DATA = "true";

    /*-********************************************************************
     *  内部クラス定義
     *-********************************************************************/

    /**
     * プロパティー定義用クラス<br>
     */
    public static class KobArgvInfo {
        /** キー文字列 */
        private String      m_strKey = null;

        /** プロパティーモード */
        private int         m_iMode  = SINGLE;

        /**
         * コンストラクタ
         * @param   strKey          キーとなる文字列
         * @param   iMode           プロパティーモード(KobArgvAnalyzer.SINGLE または KobArgvAnalyzer.STRING)
         */
        public KobArgvInfo(String strKey, int iMode) {
            m_strKey = strKey;
            m_iMode = iMode;
        }

        /**
         * キーを取得
         * @return  キーとなる文字列
         */
        public String getKey() {
            return m_strKey;
        }

        /**
         * モードを取得
         * @return  プロパティーモード(KobArgvAnalyzer.SINGLE または KobArgvAnalyzer.STRING)
         */
        public int getMode() {
            return m_iMode;
        }
    }

    /**
     * コマンドライン引数格納用クラス<br>
     */
    public static class KobArgvData extends HashMap<String,List<String>> {
        private static final long serialVersionUID = 1L;

        /**
         * 文字列X項目を取得
         * @param   strKey          キーとなる文字列
         * @return  設定されている値。複数ある場合は最初の項目。設定されていない場合は空文字列("")
         */
        public String getString(String strKey) {
            // Goes through getStringArray, so a missing key gives an empty list here and "" is
            // returned, not null. For "-f a -f b" with -f as a STRING option, the stored list is
            // ["a","b"] and only "a" is returned.
            List<String>    l = getStringArray(strKey);
            if (l.size() <= 0) {
                return "";
            }
            return l.get(0);
        }

        /**
         * 文字列X配列を取得
         * @param   strKey          キーとなる文字列
         * @return  設定されている値。複数の設定値が存在するので要素数は0以上となる
         */
        public List<String> getStringArray(String strKey) {
            // A present key returns the list held in the map itself. An absent key gets a new
            // empty list that is never stored, so adding to it leaves the map unchanged.
            List<String>    l = super.get(strKey);
            if (l == null) {
                return new ArrayList<String>();
            }
            return l;
        }

        /**
         * 整数型X項目を取得
         * @param   strKey          キーとなる文字列
         * @return  設定されている値を整数値化して返却。複数ある場合は最初の項目。
         * <ul>
         *  <li>設定されていない場合は 0 </li>
         *  <li>整数化できない場合も 0 </li>
         * </ul>
         */
        public int getInteger(String strKey) {
            // Stays 0 when parseInt throws. That covers an absent key (getString gives "") as well
            // as text such as "abc"; "12" gives 12.
            int iResult = 0;
            try {
                String          str = getString(strKey);
                iResult = Integer.parseInt(str);
            } catch (Exception e) {}
            return iResult;
        }

        /**
         * 整数型X配列を取得
         * @param   strKey          キーとなる文字列
         * @return  設定されている値を整数値にした配列。複数の設定値が存在するので要素数は0以上となる
         * <ul>
         *  <li>設定されていない場合は 0 </li>
         *  <li>整数化できない場合も 0 </li>
         * </ul>
         */
        public List<Integer> getIntegerArray(String strKey) {
            List<Integer>   listResult = new ArrayList<Integer>();

            List<String>    l = getStringArray(strKey);
            // Each value is parsed on its own, and a failure puts 0 at that position. The result
            // therefore has one entry per stored value: ["3","x"] gives [3,0].
            for (int i=0; i<l.size(); i++) {
                int                 iResult = 0;
                try {
                    String          str = l.get(i);
                    iResult = Integer.parseInt(str);
                } catch (Exception e) {}
                listResult.add(iResult);
            }
            return listResult;
        }

        /**
         * 真偽型X項目を取得
         * @param   strKey          キーとなる文字列
         * @return  設定されている値。複数ある場合は最初の項目。設定されていない場合は false
         */
        public boolean getBoolean(String strKey) {
            String  str = getString(strKey);
            // Only the exact text "true" counts. Every SINGLE flag is stored as that text, so a
            // flag that is present reads true. "TRUE", "yes" or an absent key read false.
            return SINGLE_DATA.equals(str);
        }

        /**
         * 真偽型X配列を取得
         * @param   strKey          キーとなる文字列
         * @return  設定されている値。複数の設定値が存在するので要素数は0以上となる。設定されていない場合は false
         */
        public List<Boolean> getBooleanArray(String strKey) {
            List<Boolean>       listResult = new ArrayList<Boolean>();

            List<String>        l = getStringArray(strKey);
            for (int i=0; i<l.size(); i++) {
                // Same exact-match rule as getBoolean, applied to each stored value in order.
                listResult.add(SINGLE_DATA.equals(l.get(i)));
            }
            return listResult;
        }
    }

    /*-********************************************************************
     *  メソッド定義
     *-********************************************************************/

    /**
     * コマンドライン引数取得メソッド
     * @param   args            コマンドラインから与えられた引数の配列
     * @param   listProperties  プロパティー定義配列
     * @return  コマンドラインから与えられた引数を解析した結果
     */
    public KobArgvData getArgv(String[] args, Map<String,KobArgvInfo> listProperties) {
        KobArgvData propertiesResult = new KobArgvData();

        for (int i=0; i<args.length; i++) {
            // The lookup uses the raw argument text. Arguments with no definition, including plain
            // file names, become their own SINGLE keys.
            KobArgvInfo propertyInfo = listProperties.get(args[i]);
            if (propertyInfo == null) {
                propertyInfo = new KobArgvInfo(args[i], SINGLE);
            }
            // Values are stored under the definition's key, not the argument text. Two spellings
            // such as "-v" and "--verbose" whose definitions share one key therefore add to one
            // list.
            List<String> listBuf = propertiesResult.get(propertyInfo.getKey());
            // The list is created and stored before the value is known, so each repeat of an
            // argument appends to it in order.
            if (listBuf == null) {
                listBuf = new ArrayList<String>();
                propertiesResult.put(propertyInfo.getKey(), listBuf);
            }

            String strBuf = SINGLE_DATA;

            if (propertyInfo.getMode() == STRING) {
                // Takes the next argument as the value and skips it in the loop, even if it looks
                // like an option: with -o as STRING, {"-o","-v"} gives -o -> ["-v"].
                i++;
                strBuf = "";
                // A STRING option given last still records "" so that its key exists in the
                // result.
                if (i < args.length) {
                    strBuf = args[i];
                }
            }
            listBuf.add(strBuf);
        }
        return propertiesResult;
    }
}
