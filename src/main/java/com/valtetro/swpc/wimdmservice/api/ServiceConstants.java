/*
 * Holds the values the client classes share with the WiMDM service: intent action strings, integer
 * Message.what codes, Bundle keys, and storage paths and type names. Request codes are even and
 * each response is the next odd number, such as 120 and 121 for power mode, while client register
 * and unregister use 1 and 2. PowerPolicyManager uses the power mode codes, the register codes and
 * two Bundle keys. WiMDMServiceInit uses INTENT_WIMDM_SERVICE to resolve the service. The class is
 * never instantiated.
 */
package com.valtetro.swpc.wimdmservice.api;

import android.os.Build;

public final class ServiceConstants {

    // Msg token definition

    public final static String INTENT_WIMDM_SERVICE      = "android.intent.action.WIMDM_SERVICE";
    /**
     * Like the other fields here that are assigned plain literals, this is a compile-time
     * constant, so each user copies the value when it is compiled and must be rebuilt if it
     * changes.
     */
    public final static String INTENT_WIMDM_BACKUPORRESTOREFILE_SUCCESS
            = "android.intent.action.BACKUPORRESTOREFILE_SUCCESS";
    /**
     * Plain int values, not action strings, despite the INTENT prefix.
     */
    public final static int INTENT_WIMDM_BACKUP = 3;
    public final static int INTENT_WIMDM_RESTORE = 4;

    // handler msg
    public final static int MSG_REGISTER_CLIENT = 1;
    /**
     * These go in Message.what with replyTo set, so they must match the numbers the service
     * checks; PowerPolicyManager sends 1 before each request and 2 after its wait.
     */
    public final static int MSG_UNREGISTER_CLIENT = 2;

    /**
     * Follows the request and response rule: 110 asks and 111 answers.
     */
    public final static int MSG_REGISTER_LMS_REQUEST = 110;
    public final static int MSG_REGISTER_LMS_RESPONSE = 111;

    public final static int MSG_GET_INSTALL_LIST_REQUEST = 100;
    public final static int MSG_GET_INSTALL_LIST_RESPONSE = 101;
    public final static int MSG_UPDATE_IMG_REQUEST = 130;
    public final static int MSG_UPDATE_IMG_RESPONSE = 131;
    public final static int MSG_UPDATE_APP_REQUEST = 132;
    public final static int MSG_UPDATE_APP_RESPONSE = 133;
    public final static int MSG_APP_UPDATE_ENABLE_REQUEST = 134;
    public final static int MSG_APP_UPDATE_ENABLE_RESPONSE = 135;
    public final static int MSG_IMG_UPDATE_ENABLE_REQUEST = 136;
    public final static int MSG_IMG_UPDATE_ENABLE_RESPONSE = 137;
    public final static int MSG_IMG_UPDATE_BATTER_LEVEL_REQUEST = 138;
    public final static int MSG_IMG_UPDATE_BATTER_LEVEL_RESPONSE = 139;

    /**
     * The network codes 140 to 145 form three pairs, for get, set and add.
     */
    public final static int MSG_GET_NETWOK_REQUEST = 140;
    public final static int MSG_GET_NETWOK_RESPONSE = 141;
    public final static int MSG_SET_NETWOK_REQUEST = 142;
    public final static int MSG_SET_NETWOK_RESPONSE = 143;
    public final static int MSG_ADD_NETWOK_REQUEST = 144;
    public final static int MSG_ADD_NETWOK_RESPONSE = 145;

    /**
     * The logcat and monitor pairs, 510/511 and 610/611, keep the even request and odd response
     * pattern in higher ranges.
     */
    public final static int MSG_LOGCAT_REQUEST = 510;
    public final static int MSG_LOGCAT_RESPONSE = 511;

    public final static int MSG_MONITOR_REQUEST = 610;
    public final static int MSG_MONITOR_RESPONSE = 611;

    // PowerPolicyManager's MSG
    public final static int MSG_POWER_MODE_REQUEST = 120;
    /**
     * A reply must carry 121 in what for PowerPolicyManager's handler to read its list.
     */
    public final static int MSG_POWER_MODE_RESPONSE = 121;

    public final static int MSG_GET_APP_PATH_REQUEST = 200;
    public final static int MSG_GET_APP_PATH_RESPONSE = 201;
    public final static int MSG_GET_BASIC_MATERIALS_PATH_REQUEST = 210;
    public final static int MSG_GET_BASIC_MATERIALS_PATH_RESPONSE = 211;
    public final static int MSG_GET_GENERAL_MATERIALS_PATH_REQUEST = 220;
    public final static int MSG_GET_GENERAL_MATERIALS_PATH_RESPONSE = 221;
    public final static int MSG_GET_HOMEWORK_PATH_REQUEST = 230;
    public final static int MSG_GET_HOMEWORK_PATH_RESPONSE = 231;
    public final static int MSG_GET_EXAM_PATH_REQUEST = 240;
    public final static int MSG_GET_EXAM_PATH_RESPONSE = 241;
    public final static int MSG_GET_OTA_IMAGE_PATH_REQUEST = 250;
    public final static int MSG_GET_OTA_IMAGE_PATH_RESPONSE = 251;
    public final static int MSG_GET_CONFIG_PATH_REQUEST = 260;
    public final static int MSG_GET_CONFIG_PATH_RESPONSE = 261;
    public final static int MSG_SUPPORT_OTA_REQUEST = 270;
    public final static int MSG_SUPPORT_OTA_RESPONSE = 271;
    public final static int MSG_SUPPORT_HAMI_REQUEST = 280;
    public final static int MSG_SUPPORT_HAMI_RESPONSE = 281;
    public final static int MSG_GET_SIGNATURE_PATH_REQUEST = 290;
    public final static int MSG_GET_SIGNATURE_PATH_RESPONSE = 291;
    public final static int MSG_LOCK_SCREEN_REQUEST = 300;
    public final static int MSG_LOCK_SCREEN_RESPONSE = 301;
    public final static int MSG_WIPE_DATA_REQUEST = 310;
    public final static int MSG_WIPE_DATA_RESPONSE = 311;
    public final static int MSG_BACKUPFILE_REQUEST = 400;
    public final static int MSG_BACKUPFILE_RESPONSE = 401;
    public final static int MSG_RESTOREFILE_REQUEST = 410;
    public final static int MSG_RESTOREFILE_RESPONSE = 411;
    public final static int MSG_UPDATEPROFILE_REQUEST = 420;
    public final static int MSG_UPDATEPROFILE_RESPONSE = 421;

    /**
     * Four action strings, each next to a key named with a current_ prefix; every action string
     * starts with the service package name.
     */
    public static final String DATA_ACTION = "com.valtetro.swpc.wimdmservice.data";
    public static final String CURRENT_DATA = "current_data";
    public static final String TEMPERATURE_ACTION = "com.valtetro.swpc.wimdmservice.temperature";
    public static final String CURRENT_TEMPERATURE = "current_temperature";
    public static final String CPU_ACTION = "com.valtetro.swpc.wimdmservice.cpu";
    public static final String CURRENT_CPU = "current_cpu";
    public static final String SDCARD_ACTION = "com.valtetro.swpc.wimdmservice.sdcard";
    public static final String CURRENT_SDCARD = "current_sdcard";

    // Bundle key definition
    public final static String BUNDLE_POWER_MODE_KEY = "power_mode";
    public final static String BUNDLE_NETWOK_KEY = "network_ssid";
    public final static String BUNDLE_STUDENT_REGISTER_ACTION_KEY
            = "student_register_action";
    public final static String BUNDLE_STUDENT_REGISTER_URL_KEY
            = "student_register_url";
    public final static String BUNDLE_STUDENT_REGISTER_DATA_KEY
            = "student_register_data";
    public final static String APP_URI = "app_uri";
    public final static String BACKUPORRESTORE = "backupOrRestore";

    /**
     * Key of the string list in a response Bundle, read with getStringArrayList; after a set
     * request PowerPolicyManager reads a one-entry list as a brightness.
     */
    public final static String BUNDLE_SERVICE_KEY = "bundle_service_key";

    /**
     * The paths sit under two top folders; GENERAL_MATERIALS_PATH and HOMEWORK_PATH are the only
     * ones under /s-space, so the two materials paths end in the same segment under different
     * tops.
     */
    public final static String APP_PATH = "/t-space/app";
    public final static String BASIC_MATERIALS_PATH = "/t-space/materials";
    public final static String GENERAL_MATERIALS_PATH = "/s-space/materials";
    public final static String HOMEWORK_PATH = "/s-space/homework";
    public final static String EXAM_PATH = "/t-space/exam";
    public final static String OTA_IMAGE_PATH = "/t-space/image";
    public final static String CONFIG_PATH = "/t-space/config";
    public final static String SIGNATURE_PATH = "/t-space/signatures";
    /**
     * Not a compile-time constant, because Build.MODEL is read when the class is initialized; a
     * model of "X1" gives "config_X1.xml", and any spaces in the model stay in the name.
     */
    public final static String CONFIG_NAME = "config_" + Build.MODEL + ".xml";
    /**
     * Unlike the paths above, this is a bare file name with no leading slash.
     */
    public final static String UPDATE_PROFILE_PATH = "updateProfile.zip";
    /**
     * The type names do not all match the final segment of their paths; TYPE_BASIC_MATERIALS is
     * "basic_materials" while its path ends in "materials".
     */
    public final static String TYPE_APP = "app";
    public final static String TYPE_BASIC_MATERIALS = "basic_materials";
    public final static String TYPE_GENERAL_MATERIALS = "general_materials";
    public final static String TYPE_HOMEWORK = "homework";
    public final static String TYPE_EXAM = "exam";
    public final static String TYPE_IMAGE = "image";
    public final static String TYPE_CONFIG = "config";
    public final static String TYPE_SIGNATURE = "signature";

    /**
     * A private constructor, so only the static fields are used and no instance is ever made.
     */
    private ServiceConstants() {
    }

}
