package com.nortatra.mandalaresonator;

public final class R {

    private R() {
    }

    public static final class color {
        public static int onpresslist = 2131035045;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg = 2131165305;
        public static int bg_grid_normal = 2131165306;
        public static int bg_grid_selected = 2131165307;
        public static int bgpopup = 2131165308;
        public static int bgwindows = 2131165309;
        public static int blueicon = 2131165310;
        public static int buttonshape = 2131165319;
        public static int forlisticon = 2131165344;
        public static int ic_launcher_background = 2131165359;
        public static int iconadd = 2131165369;
        public static int iconapp = 2131165370;
        public static int iconback = 2131165371;
        public static int icondial = 2131165372;
        public static int iconenergytransfer = 2131165373;
        public static int iconharmo = 2131165374;
        public static int iconmeridian = 2131165375;
        public static int iconpreset = 2131165376;
        public static int iconrefresh = 2131165377;
        public static int iconright = 2131165378;
        public static int iconsave = 2131165379;
        public static int iconscan = 2131165380;
        public static int iconscang = 2131165381;
        public static int iconsetting = 2131165382;
        public static int iconupload = 2131165383;
        public static int icopreset = 2131165384;
        public static int items = 2131165385;
        public static int listselecthilight = 2131165386;
        public static int loadingww = 2131165387;
        public static int mscannotice = 2131165410;
        public static int resized_icon = 2131165462;
        public static int scngifblue = 2131165463;
        public static int scngifgreen = 2131165464;
        public static int scngifred = 2131165465;

        private drawable() {
        }
    }

    public static final class font {
        public static int rubiklight = 2131230720;
        public static int rubikregular = 2131230721;

        private font() {
        }
    }

    public static final class id {
        public static int addfreq = 2131296327;
        public static int addnewbtn = 2131296328;
        public static int backbtn = 2131296357;
        public static int bleaddrv = 2131296363;
        public static int bledevice = 2131296364;
        public static int bledevices = 2131296365;
        public static int blenamev = 2131296366;
        public static int btn_close_popup = 2131296374;
        public static int btn_upload_popup = 2131296375;
        public static int descriptiontxt = 2131296424;
        public static int editHex = 2131296453;
        public static int fab = 2131296467;
        public static int fabsetting = 2131296468;
        public static int gifImageView = 2131296488;
        public static int gridLayout = 2131296493;
        public static int heading = 2131296498;
        public static int headlay = 2131296499;
        public static int icon = 2131296509;
        public static int iconlist = 2131296512;
        public static int intepurt = 2131296522;
        public static int itemTitle = 2131296527;
        public static int item_checkbox = 2131296528;
        public static int item_text = 2131296529;
        public static int list = 2131296543;
        public static int listview = 2131296546;
        public static int loadingGif = 2131296547;
        public static int loadingversion = 2131296548;
        public static int name = 2131296610;
        public static int num = 2131296632;
        public static int plasma = 2131296667;
        public static int popup_desitem = 2131296669;
        public static int popup_scannotice = 2131296670;
        public static int popupheading = 2131296671;
        public static int popupicon = 2131296672;
        public static int predate = 2131296675;
        public static int prename = 2131296676;
        public static int presetView = 2131296677;
        public static int presetnameshow = 2131296678;
        public static int refreshbtnbt = 2131296685;
        public static int returnbtn = 2131296688;
        public static int savebtn = 2131296699;
        public static int scanbtn = 2131296702;
        public static int seekB = 2131296719;
        public static int seekG = 2131296720;
        public static int seekR = 2131296721;
        public static int textBVal = 2131296783;
        public static int textGVal = 2131296785;
        public static int textRVal = 2131296786;
        public static int timscn = 2131296801;
        public static int uploadbtn = 2131296826;
        public static int viewColorPreview = 2131296829;
        public static int vol_show = 2131296840;
        public static int volbar = 2131296841;
        public static int whattopair = 2131296843;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_bluetoothsearch = 2131492892;
        public static int activity_main = 2131492893;
        public static int activity_preset = 2131492894;
        public static int activity_presetcreate = 2131492895;
        public static int activity_scanning = 2131492896;
        public static int activity_scanresult = 2131492897;
        public static int activity_splashscreen = 2131492898;
        public static int activity_uploadpreset = 2131492899;
        public static int dialog_color_picker = 2131492916;
        public static int grid_item = 2131492917;
        public static int item_dialogfreqdescription = 2131492920;
        public static int item_dialogloading = 2131492921;
        public static int item_scannotice = 2131492922;
        public static int item_showdescription = 2131492923;
        public static int itemlist_bluetoothsearch = 2131492924;
        public static int itemlist_iconfrequency = 2131492925;
        public static int itemlist_iconpreset = 2131492926;
        public static int itemlist_menu = 2131492927;
        public static int itemlistpopup_checkbox = 2131492928;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int succs = 2131755008;

        private raw() {
        }
    }

    public static final class string {
        public static int addselected = 2131820571;
        public static int app_name = 2131820575;
        public static int arabic = 2131820577;
        public static int blue = 2131820578;
        public static int bluetoothenable = 2131820579;
        public static int canc = 2131820592;
        public static int cannotopenapkdownload = 2131820593;
        public static int changename = 2131820594;
        public static int checkapkdownload = 2131820598;
        public static int clockmeridian = 2131820600;
        public static int cnsim = 2131820603;
        public static int cntrd = 2131820604;
        public static int conf = 2131820623;
        public static int createpre = 2131820624;
        public static int customfreq = 2131820625;
        public static int delete = 2131820628;
        public static int deletepreset = 2131820629;
        public static int des = 2131820630;
        public static int downloadapk = 2131820631;
        public static int dutch = 2131820633;
        public static int editpreset = 2131820634;
        public static int energyclearance = 2131820635;
        public static int energydes = 2131820636;
        public static int english = 2131820637;
        public static int failtoconnectdevice = 2131820643;
        public static int french = 2131820644;
        public static int freq = 2131820645;
        public static int freqlibrary = 2131820646;
        public static int german = 2131820647;
        public static int green = 2131820648;
        public static int harmo = 2131820649;
        public static int harmodes = 2131820650;
        public static int hungarian = 2131820652;
        public static int ignore = 2131820654;
        public static int init = 2131820657;
        public static int inputinrange = 2131820658;
        public static int insertprename = 2131820659;
        public static int invalidinput = 2131820660;
        public static int japanese = 2131820662;
        public static int lang = 2131820663;
        public static int listempty = 2131820664;
        public static int locationrequest = 2131820665;
        public static int meridiandes = 2131820771;
        public static int newblue = 2131820841;
        public static int newblues = 2131820842;
        public static int newupdateavailable = 2131820843;
        public static int next = 2131820844;
        public static int nopermission = 2131820845;
        public static int ok = 2131820847;
        public static int operationfail = 2131820848;
        public static int preset = 2131820854;
        public static int presetdes = 2131820855;
        public static int presetempty = 2131820856;
        public static int red = 2131820859;
        public static int removeop = 2131820860;
        public static int results = 2131820861;
        public static int russian = 2131820862;
        public static int scanning = 2131820863;
        public static int scnoption = 2131820864;
        public static int selectcolor = 2131820869;
        public static int setting = 2131820871;
        public static int smartscn = 2131820874;
        public static int subname = 2131820880;
        public static int thai = 2131820884;
        public static int times = 2131820885;
        public static int torsion = 2131820888;
        public static int totalscn = 2131820889;
        public static int turnon = 2131820890;
        public static int turnonmscan = 2131820891;
        public static int update = 2131820892;
        public static int uploadbtn = 2131820893;
        public static int uploaddone = 2131820894;
        public static int version = 2131820895;
        public static int volumns = 2131820896;
        public static int wait = 2131820897;

        private string() {
        }
    }

    public static final class style {
        public static int AlertDialogCustom = 2131886082;
        public static int AppTheme = 2131886092;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}
