package uz.neuraai.shell;

public final class R {
    public static final class style {
        public static final int Ilova = 2130968576;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }
    public static final class drawable {
        public static final int ic_stat = 2130837504;
    }
    public static final class attr {}
}
