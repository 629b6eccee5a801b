package cn.melmevio.leadeepAI;

public final class R$string {
    /**
     * Each value is the hex in its name: 0x7f0d0094 is 2131558548.
     */
    public static int string_7f0d0094 = 2131558548;
    public static int string_7f0d0095 = 2131558549;
    public static int string_7f0d0096 = 2131558550;
    public static int string_7f0d0097 = 2131558551;
    public static int string_7f0d00bf = 2131558591;
    public static int string_7f0d00c0 = 2131558592;
}
