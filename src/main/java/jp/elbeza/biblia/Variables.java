package jp.elbeza.biblia;

public class Variables {

    /**
     * ビルドのフェーズ ("R": 本番)
     */
    public static final String PHASE = "R";
}
