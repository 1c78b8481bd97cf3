/*
 * A File subclass whose constructors pass straight to File. It adds a split of the last path
 * component at its last dot into a name part and an extension. Only getName() is used, so
 * directory names in the path never affect either part.
 */
package jp.renmeza.kob.lib;

import java.io.File;
import java.net.URI;

/**
 * Fileクラスの機能性を補強したクラス<br>
 *
 */
public class KobFile extends File {
    /** シリアルID */
    private static final long serialVersionUID = 1L;

    public KobFile(String pathname) {
        super(pathname);
    }

    public KobFile(URI uri) {
        super(uri);
    }

    public KobFile(String parent, String child) {
        super(parent, child);
    }

    public KobFile(File parent, String child) {
        super(parent, child);
    }

    /**
     * ファイルパスから名称部取得
     * @return  名称部(.より前の部分)。null=エラー、""（nullではない空文字列）=名称部なし
     */
    public String getNamePart() {
        String      str = getName();
        if (str == null) {
            return null;
        }
        if ("".equals(str)) {
            return "";
        }

        /** 拡張子部分の取得 */
        int             iPoint = str.lastIndexOf(".");

        /** ドットがなければ、名称部そのもの */
        if (iPoint < 0) {
            // Without a dot the whole name is the name part ("README" -> "README"). With dots,
            // only the last one splits: "archive.tar.gz" -> "archive.tar", and ".bashrc" -> "".
            return str;
        }

        /** ドットまでの部分が名称部 */
        return str.substring(0,iPoint);
    }

    /**
     * ファイルパスから拡張子部分を取得<br>
     * 拡張子とは最後のドットの後方<br>
     * 拡張子部分がなければ「空文字列（nullではない）」となる。
     * @return  拡張子部分。null=エラー
     */
    public String getExtensionPart() {
        String          str = getName();
        if (str == null) {
            return null;
        }
        if ("".equals(str)) {
            return "";
        }

        /** 拡張子部分の取得 */
        int             iPoint = str.lastIndexOf(".");      // ファイル拡張子部分の取得
        // なんもなければからを戻す
        if (iPoint < 0) {
            // With no dot the extension is "". Otherwise it is everything after the last dot:
            // "archive.tar.gz" -> "gz", "file." -> "".
            return "";
        }

        // 拡張子部分をセットする
        // 最後のドットより後方はすべて拡張子とみなす
        return str.substring(iPoint+1);
    }
}
