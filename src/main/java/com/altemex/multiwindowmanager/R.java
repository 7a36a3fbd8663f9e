package com.altemex.multiwindowmanager;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int back_restore_array=0x7f060002;
        public static final int detect_install=0x7f060004;
        public static final int detect_install_values=0x7f060005;
        public static final int icon_size=0x7f060000;
        public static final int icon_size_values=0x7f060001;
        public static final int install_dialog_array=0x7f060003;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int bookmark=0x7f020000;
        public static final int header=0x7f020001;
        public static final int header_dark=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int save=0x7f020004;
        public static final int settings=0x7f020005;
        public static final int shadow=0x7f020006;
    }
    public static final class id {
        public static final int DisabledLayout=0x7f080014;
        public static final int EnabledLayout=0x7f08001a;
        public static final int ImageView01=0x7f080019;
        public static final int MainLayout=0x7f080013;
        public static final int TextView01=0x7f080002;
        public static final int TextView03=0x7f080015;
        public static final int TextViewDisableAll=0x7f080016;
        public static final int TextViewEnableAll=0x7f08001b;
        public static final int checkBox1=0x7f08000f;
        public static final int checkBox2=0x7f08000d;
        public static final int custom_dimensions_layout=0x7f08000e;
        public static final int disabled=0x7f080017;
        public static final int editText1=0x7f080001;
        public static final int editText2=0x7f08000c;
        public static final int enabled=0x7f080003;
        public static final int imageView1=0x7f080004;
        public static final int imageView2=0x7f080018;
        public static final int item1=0x7f08001e;
        public static final int item2=0x7f08001c;
        public static final int item3=0x7f08001d;
        public static final int itemDescription=0x7f080012;
        public static final int name=0x7f080011;
        public static final int photo=0x7f080010;
        public static final int seekBar1=0x7f080007;
        public static final int seekBar2=0x7f08000a;
        public static final int textView1=0x7f080000;
        public static final int textView2=0x7f08000b;
        public static final int textView3=0x7f080005;
        public static final int textView4=0x7f080008;
        public static final int tvHeightValue=0x7f080006;
        public static final int tvWidthValue=0x7f080009;
    }
    public static final class layout {
        public static final int backup_dialog=0x7f030000;
        public static final int createshortcut=0x7f030001;
        public static final int customwindowsize=0x7f030002;
        public static final int internet_shortcut=0x7f030003;
        public static final int item_details_view=0x7f030004;
        public static final int main2=0x7f030005;
        public static final int shortcut=0x7f030006;
    }
    public static final class menu {
        public static final int main_menu=0x7f070000;
    }
    public static final class string {
        public static final int about_title=0x7f050060;
        public static final int always_on_top=0x7f05006c;
        public static final int app_name=0x7f050000;
        public static final int apps_loading_msg=0x7f05000d;
        public static final int are_you_sure=0x7f050046;
        public static final int backup_deleted=0x7f050047;
        public static final int backup_deleted_failed=0x7f050048;
        public static final int backup_failed=0x7f050041;
        public static final int backup_name=0x7f05004f;
        public static final int backup_restore_pro_title=0x7f05002e;
        public static final int backup_restore_title=0x7f05002d;
        public static final int backup_saved_to=0x7f050040;
        public static final int backup_title=0x7f05003e;
        public static final int cancel_buton=0x7f05000c;
        public static final int changelog_pref_title=0x7f050064;
        public static final int changelog_summary=0x7f050065;
        public static final int changelog_title=0x7f050015;
        public static final int choose_action=0x7f05003d;
        public static final int choose_backup_delete=0x7f050044;
        public static final int choose_backup_restore=0x7f050042;
        public static final int choose_device=0x7f050022;
        public static final int choose_package=0x7f05004d;
        public static final int create_backup=0x7f05003f;
        public static final int create_shortcut_button=0x7f05000b;
        public static final int create_shortcut_title=0x7f050027;
        public static final int custom_window_dimensions=0x7f05006d;
        public static final int darktheme_title=0x7f05005a;
        public static final int default_custom_window_dimensions=0x7f05006e;
        public static final int delete_backup=0x7f050045;
        public static final int detectinstall_summary=0x7f050053;
        public static final int detectinstall_title=0x7f050054;
        public static final int disable_all=0x7f05002b;
        public static final int disable_all_msg=0x7f05002c;
        public static final int disabled_packages=0x7f050049;
        public static final int donate_summary=0x7f050066;
        public static final int donate_title=0x7f050067;
        public static final int enable_all=0x7f050028;
        public static final int enable_all_msg=0x7f050029;
        public static final int enabled_packages=0x7f05004a;
        public static final int fastreboot_summary=0x7f050051;
        public static final int fastreboot_title=0x7f050052;
        public static final int features=0x7f050030;
        public static final int features_line1=0x7f050031;
        public static final int features_line2=0x7f050032;
        public static final int features_line3=0x7f050033;
        public static final int features_line4=0x7f050034;
        public static final int features_line5=0x7f050035;
        public static final int feedback_summary=0x7f050068;
        public static final int feedback_title=0x7f050069;
        public static final int get_pro_title=0x7f05002f;
        public static final int go_pro_button=0x7f050036;
        public static final int gopro_summary=0x7f050058;
        public static final int gopro_title=0x7f050059;
        public static final int iconsize_title=0x7f050057;
        public static final int install_dialog_title=0x7f05000f;
        public static final int later=0x7f05001a;
        public static final int multipletasks_summary=0x7f050055;
        public static final int multipletasks_title=0x7f050056;
        public static final int never=0x7f050024;
        public static final int no=0x7f050004;
        public static final int no_change_till_save=0x7f05002a;
        public static final int no_thanks=0x7f050037;
        public static final int not_compatible_msg=0x7f05000e;
        public static final int ok_button=0x7f050009;
        public static final int patch_applied=0x7f050025;
        public static final int patch_applied_msg=0x7f050026;
        public static final int patch_needed=0x7f05001e;
        public static final int patch_needed_msg_line1=0x7f05001f;
        public static final int patch_needed_msg_line2=0x7f050020;
        public static final int patch_needed_msg_line3=0x7f050021;
        public static final int portraitsidebyside_summary=0x7f05005c;
        public static final int portraitsidebyside_title=0x7f05005b;
        public static final int pro_version_only_gopro_button=0x7f050008;
        public static final int pro_version_only_msg=0x7f050007;
        public static final int pro_version_only_parenthesis=0x7f050010;
        public static final int proversiononlytitle=0x7f050006;
        public static final int quit=0x7f050001;
        public static final int rate_summary=0x7f050062;
        public static final int rate_title=0x7f050063;
        public static final int really_quit=0x7f050002;
        public static final int remove_patch=0x7f05001b;
        public static final int restart_now=0x7f050019;
        public static final int restart_required_msg=0x7f05001d;
        public static final int restart_required_title=0x7f05001c;
        public static final int restartservice=0x7f050005;
        public static final int restore_complete=0x7f050017;
        public static final int restore_complete_msg=0x7f050018;
        public static final int restore_failed=0x7f050043;
        public static final int restore_system_dialog_msg=0x7f050014;
        public static final int restore_system_msg_line1=0x7f050012;
        public static final int restore_system_msg_line2=0x7f050013;
        public static final int restore_system_title=0x7f050011;
        public static final int save_button=0x7f05006f;
        public static final int save_msg_line1=0x7f050039;
        public static final int save_msg_line1_phone=0x7f05003b;
        public static final int save_msg_line2=0x7f05003a;
        public static final int save_msg_line2_phone=0x7f05003c;
        public static final int saved_title=0x7f050038;
        public static final int send_mail=0x7f050016;
        public static final int settings_title=0x7f05005f;
        public static final int shortcut_label=0x7f05004b;
        public static final int shortcut_url=0x7f05004c;
        public static final int undopatch_summary=0x7f05005d;
        public static final int undopatch_title=0x7f05005e;
        public static final int version_title=0x7f050061;
        public static final int wait_patch=0x7f050023;
        public static final int window_height=0x7f05006a;
        public static final int window_width=0x7f05006b;
        public static final int windowed_application=0x7f05004e;
        public static final int windowed_bookmark=0x7f050050;
        public static final int windowed_bookmark_title=0x7f05000a;
        public static final int yes=0x7f050003;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}
