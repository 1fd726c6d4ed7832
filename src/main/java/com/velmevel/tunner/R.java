package com.velmevel.tunner;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background=0x7f050042;
        private color() {}
    }
    public static final class dimen {
        public static int padding_large=0x7f060072;
        public static int padding_medium=0x7f060073;
        public static int padding_small=0x7f060074;
        private dimen() {}
    }
    public static final class drawable {
        public static int buybtn=0x7f07005a;
        public static int ic_action_search=0x7f070070;
        public static int ic_launcher=0x7f070071;
        public static int ic_launcher_round=0x7f070072;
        private drawable() {}
    }
    public static final class id {
        public static int banner_adview=0x7f080041;
        public static int buybtn=0x7f08004b;
        public static int info_text1=0x7f080069;
        public static int info_text2=0x7f08006a;
        public static int mainview=0x7f080072;
        public static int menu_about=0x7f080073;
        public static int menu_moreapps=0x7f080074;
        public static int menu_removeads=0x7f080075;
        public static int popupweb=0x7f080085;
        public static int pricetext=0x7f080086;
        public static int proinfo_text0=0x7f080089;
        public static int proinfo_text1=0x7f08008a;
        public static int proinfo_text2=0x7f08008b;
        public static int proresultlayout=0x7f08008c;
        public static int resultlayout=0x7f08008e;
        public static int scrollV=0x7f080094;
        public static int tunner=0x7f0800c6;
        private id() {}
    }
    public static final class layout {
        public static int about=0x7f0b001c;
        public static int gopro=0x7f0b0021;
        public static int listitem=0x7f0b0022;
        public static int main_tunner=0x7f0b0023;
        public static int popup=0x7f0b002b;
        private layout() {}
    }
    public static final class menu {
        public static int main=0x7f0c0000;
        private menu() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0d0000;
        public static int ic_launcher_foreground=0x7f0d0001;
        public static int ic_launcher_round=0x7f0d0002;
        private mipmap() {}
    }
    public static final class raw {
        public static int about1=0x7f0e0000;
        public static int about1pro=0x7f0e0001;
        public static int about2=0x7f0e0002;
        public static int gopro0=0x7f0e0005;
        public static int gopro1=0x7f0e0006;
        public static int gopro2=0x7f0e0007;
        public static int pk=0x7f0e0008;
        private raw() {}
    }
    public static final class string {
        public static int about=0x7f0f001b;
        public static int abouttitle=0x7f0f001c;
        public static int app_name=0x7f0f001e;
        public static int moreapps=0x7f0f0035;
        public static int removeads=0x7f0f0044;
        public static int title_activity_tunner=0x7f0f004e;
        private string() {}
    }
    public static final class style {
        public static int AppTheme=0x7f100005;
        public static int FullHeightDialog=0x7f1000a2;
        private style() {}
    }
}
