package pl.melraro.multilevellistview;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0f0038;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] MultiLevelListView = {
            0x7f04002b, 0x7f040112, 0x7f040128
        };
        public static final int MultiLevelListView_alwaysExtended = 0;
        public static final int MultiLevelListView_list = 1;
        public static final int MultiLevelListView_nestType = 2;
    }

    public static final class id {
        private id() {}

        public static final int multiple = 0x7f0900cf;
        public static final int single = 0x7f090119;
    }

    public static final class attr {
        private attr() {}

        public static final int alwaysExtended = 0x7f04002b;
        public static final int list = 0x7f040112;
        public static final int nestType = 0x7f040128;
    }
}
