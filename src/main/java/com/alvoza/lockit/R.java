package com.alvoza.lockit;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int button_text=0x7f040009;
        public static final int card_shadow=0x7f040002;
        public static final int card_white=0x7f040001;
        public static final int lightPurple=0x7f04000c;
        public static final int light_blue=0x7f040005;
        public static final int light_gray=0x7f040004;
        public static final int light_red=0x7f04000b;
        public static final int lighter_blue=0x7f040006;
        public static final int nyupurple=0x7f04000d;
        public static final int polychangreen=0x7f04000e;
        public static final int polygreen=0x7f04000f;
        public static final int red=0x7f04000a;
        public static final int second_grey=0x7f040000;
        public static final int see_thru_light_blue=0x7f040007;
        public static final int see_thru_lighter_blue=0x7f040008;
        public static final int yellow=0x7f040003;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
        public static final int dialog_title_margin=0x7f050002;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int background_pressed=0x7f020001;
        public static final int big_card=0x7f020002;
        public static final int blank=0x7f020003;
        public static final int gradient=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int list_item_selector=0x7f020006;
        public static final int lock=0x7f020007;
        public static final int unlocked=0x7f020008;
    }
    public static final class id {
        public static final int action_settings=0x7f09000f;
        public static final int confirmDecrypt=0x7f090003;
        public static final int confirmEncrypt=0x7f090005;
        public static final int confirmPassword=0x7f090004;
        public static final int content=0x7f09000a;
        public static final int docList=0x7f09000e;
        public static final int docSnippet=0x7f090008;
        public static final int docTitle=0x7f090007;
        public static final int encryptButton=0x7f09000c;
        public static final int lockIcon=0x7f090006;
        public static final int noDocuments=0x7f09000d;
        public static final int password=0x7f090002;
        public static final int saveButton=0x7f09000b;
        public static final int textView1=0x7f090001;
        public static final int title=0x7f090009;
        public static final int viewpager=0x7f090000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int dialog_decrypt=0x7f030001;
        public static final int dialog_encrypt=0x7f030002;
        public static final int documentlist_row=0x7f030003;
        public static final int fragment_createdocument=0x7f030004;
        public static final int fragment_documentlist=0x7f030005;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int confirmPasswordBox=0x7f060012;
        public static final int contentHint=0x7f060008;
        public static final int decrypt=0x7f06000b;
        public static final int decryptDialogTitle=0x7f060014;
        public static final int decryptionFailed=0x7f060015;
        public static final int deleteConfirm=0x7f060003;
        public static final int dialogTitle=0x7f060010;
        public static final int documentDeleted=0x7f060004;
        public static final int documentSaved=0x7f06000c;
        public static final int encrypt=0x7f06000a;
        public static final int encrypted=0x7f06000d;
        public static final int encrypted_snippet=0x7f060005;
        public static final int hashMismatch=0x7f060016;
        public static final int nodocs=0x7f060002;
        public static final int passwordBox=0x7f060011;
        public static final int passwordsDontMatch=0x7f060013;
        public static final int removeEncryption=0x7f06000e;
        public static final int removedEncryption=0x7f06000f;
        public static final int save=0x7f060009;
        public static final int shareMessage=0x7f060017;
        public static final int titleHint=0x7f060007;
        public static final int untitled=0x7f060006;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
