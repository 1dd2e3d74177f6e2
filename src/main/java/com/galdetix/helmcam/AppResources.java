/*
 * Holds the app's integer resource ids, with one nested holder class for each resource type, so
 * code can name a resource such as StringRes.app_name instead of writing its raw number. Nothing
 * here is computed: each field is a static int set once when its holder class loads, and no holder
 * refers to another. The fields are not final, so Java does not treat them as compile-time
 * constants: the compiler does not inline them, and they cannot serve as case labels in a switch.
 * Code that branches on one of these ids has to compare it with if/else. The same simple name can
 * appear in more than one holder with a different value, so the holder class in front of the name
 * decides which resource is meant.
 */
package com.galdetix.helmcam;

/**
 * Resource ids of the app, grouped by resource type.
 */
public final class AppResources {

    /**
     * Ids of the two array resources, numbered one after the other.
     */
    public static final class ArrayRes {
        public static int settingEncodingpresets = 0x7f030000;
        public static int settingSampleifaces = 0x7f030001;
    }

    /**
     * Color ids in two parallel sets of thirty, md_theme_dark_* and md_theme_light_*, plus seed.
     * Every dark entry has a light entry with the same suffix, and both sets list the suffixes in
     * the same order. Within each set the ids rise by one per entry. If a role is added to one
     * set, add it to the other as well, or the two sets stop pairing up name for name.
     */
    public static final class ColorRes {
        public static int md_theme_dark_background = 0x7f0602b6;
        public static int md_theme_dark_error = 0x7f0602b7;
        public static int md_theme_dark_errorContainer = 0x7f0602b8;
        public static int md_theme_dark_inverseOnSurface = 0x7f0602b9;
        public static int md_theme_dark_inversePrimary = 0x7f0602ba;
        public static int md_theme_dark_inverseSurface = 0x7f0602bb;
        public static int md_theme_dark_onBackground = 0x7f0602bc;
        public static int md_theme_dark_onError = 0x7f0602bd;
        public static int md_theme_dark_onErrorContainer = 0x7f0602be;
        public static int md_theme_dark_onPrimary = 0x7f0602bf;
        public static int md_theme_dark_onPrimaryContainer = 0x7f0602c0;
        public static int md_theme_dark_onSecondary = 0x7f0602c1;
        public static int md_theme_dark_onSecondaryContainer = 0x7f0602c2;
        public static int md_theme_dark_onSurface = 0x7f0602c3;
        public static int md_theme_dark_onSurfaceVariant = 0x7f0602c4;
        public static int md_theme_dark_onTertiary = 0x7f0602c5;
        public static int md_theme_dark_onTertiaryContainer = 0x7f0602c6;
        public static int md_theme_dark_outline = 0x7f0602c7;
        public static int md_theme_dark_outlineVariant = 0x7f0602c8;
        public static int md_theme_dark_primary = 0x7f0602c9;
        public static int md_theme_dark_primaryContainer = 0x7f0602ca;
        public static int md_theme_dark_scrim = 0x7f0602cb;
        public static int md_theme_dark_secondary = 0x7f0602cc;
        public static int md_theme_dark_secondaryContainer = 0x7f0602cd;
        public static int md_theme_dark_shadow = 0x7f0602ce;
        public static int md_theme_dark_surface = 0x7f0602cf;
        public static int md_theme_dark_surfaceTint = 0x7f0602d0;
        public static int md_theme_dark_surfaceVariant = 0x7f0602d1;
        public static int md_theme_dark_tertiary = 0x7f0602d2;
        public static int md_theme_dark_tertiaryContainer = 0x7f0602d3;
        public static int md_theme_light_background = 0x7f0602d4;
        public static int md_theme_light_error = 0x7f0602d5;
        public static int md_theme_light_errorContainer = 0x7f0602d6;
        public static int md_theme_light_inverseOnSurface = 0x7f0602d7;
        public static int md_theme_light_inversePrimary = 0x7f0602d8;
        public static int md_theme_light_inverseSurface = 0x7f0602d9;
        public static int md_theme_light_onBackground = 0x7f0602da;
        public static int md_theme_light_onError = 0x7f0602db;
        public static int md_theme_light_onErrorContainer = 0x7f0602dc;
        public static int md_theme_light_onPrimary = 0x7f0602dd;
        public static int md_theme_light_onPrimaryContainer = 0x7f0602de;
        public static int md_theme_light_onSecondary = 0x7f0602df;
        public static int md_theme_light_onSecondaryContainer = 0x7f0602e0;
        public static int md_theme_light_onSurface = 0x7f0602e1;
        public static int md_theme_light_onSurfaceVariant = 0x7f0602e2;
        public static int md_theme_light_onTertiary = 0x7f0602e3;
        public static int md_theme_light_onTertiaryContainer = 0x7f0602e4;
        public static int md_theme_light_outline = 0x7f0602e5;
        public static int md_theme_light_outlineVariant = 0x7f0602e6;
        public static int md_theme_light_primary = 0x7f0602e7;
        public static int md_theme_light_primaryContainer = 0x7f0602e8;
        public static int md_theme_light_scrim = 0x7f0602e9;
        public static int md_theme_light_secondary = 0x7f0602ea;
        public static int md_theme_light_secondaryContainer = 0x7f0602eb;
        public static int md_theme_light_shadow = 0x7f0602ec;
        public static int md_theme_light_surface = 0x7f0602ed;
        public static int md_theme_light_surfaceTint = 0x7f0602ee;
        public static int md_theme_light_surfaceVariant = 0x7f0602ef;
        public static int md_theme_light_tertiary = 0x7f0602f0;
        public static int md_theme_light_tertiaryContainer = 0x7f0602f1;
        /**
         * seed stands outside both md_theme sets, and its id lies well above both blocks.
         */
        public static int seed = 0x7f060339;
    }

    /**
     * Drawable ids, nine in all. Most come in on/off pairs: streaming and notstreaming, usb and
     * nousb, padlock and padlockunlocked. There are also two launcher icons, plus border_rounded.
     */
    public static final class DrawableRes {
        public static int border_rounded = 0x7f080079;
        public static int ic_launcher = 0x7f080091;
        public static int ic_launcher_streaming = 0x7f080092;
        public static int notstreaming = 0x7f0800e4;
        public static int nousb = 0x7f0800e5;
        public static int padlock = 0x7f0800e6;
        public static int padlockunlocked = 0x7f0800e7;
        public static int streaming = 0x7f0800e8;
        public static int usb = 0x7f0800ec;
    }

    /**
     * View ids. Most carry an mgr or settings prefix, and their ids run in alphabetical order
     * within each prefix. CameraView, about and userManual sit outside those two groups. The about
     * id here (0x7f090010) differs from StringRes.about (0x7f10001b), so passing the wrong one
     * looks up an unrelated resource.
     */
    public static final class IdRes {
        public static int CameraView = 0x7f090004;
        public static int about = 0x7f090010;
        public static int groupFormat = 0x7f0900d3;
        public static int mgrBtnAuto = 0x7f090114;
        public static int mgrBtnEditConf = 0x7f090115;
        public static int mgrBtnManual = 0x7f090116;
        public static int mgrBtnStart = 0x7f090117;
        public static int mgrBtnStop = 0x7f090118;
        public static int mgrImageAttach = 0x7f090119;
        public static int mgrImageConnect = 0x7f09011a;
        public static int mgrImageStreaming = 0x7f09011b;
        public static int mgrTextConfig = 0x7f09011c;
        public static int mgrTextStatus = 0x7f09011d;
        public static int settingsBtnCancel = 0x7f090199;
        public static int settingsBtnFormatRTSP = 0x7f09019a;
        public static int settingsBtnFormatRTSPS = 0x7f09019b;
        public static int settingsBtnFormatUDP = 0x7f09019c;
        public static int settingsBtnPortAuto = 0x7f09019d;
        public static int settingsBtnPortManual = 0x7f09019e;
        public static int settingsBtnSave = 0x7f09019f;
        public static int settingsBtnTTL = 0x7f0901a0;
        public static int settingsBtnTTLDefault = 0x7f0901a1;
        public static int settingsCheckboxMCastUseNetmon = 0x7f0901a2;
        public static int settingsFieldAlias = 0x7f0901a3;
        public static int settingsFieldIP = 0x7f0901a4;
        public static int settingsFieldPath = 0x7f0901a5;
        public static int settingsFieldPort = 0x7f0901a6;
        public static int settingsFieldTTL = 0x7f0901a7;
        public static int settingsPathDisabled = 0x7f0901a8;
        public static int settingsPortControls = 0x7f0901a9;
        public static int settingsSpinnerEncoding = 0x7f0901aa;
        public static int settingsSpinnerMcastIfaces = 0x7f0901ab;
        public static int settingsTTLControls = 0x7f0901ac;
        public static int settingsTextviewMcastNotEnabled = 0x7f0901ad;
        public static int settingsTextviewTTLNotEnabled = 0x7f0901ae;
        public static int userManual = 0x7f09020d;
    }

    /**
     * Layout ids, one for each of the three activity_ names.
     */
    public static final class LayoutRes {
        public static int activity_helmcammanager = 0x7f0c001c;
        public static int activity_settings = 0x7f0c001d;
        public static int activity_visualtest = 0x7f0c001e;
    }

    /**
     * The single raw resource id. Its name is kept as it stands.
     */
    public static final class RawRes {
        public static int ww15mgh = 0x7f0f0000;
    }

    /**
     * String ids, grouped by prefix: err for validation messages, mgr for manager text, setting
     * and settings for the settings form, and svc for service status and errors. A few names fall
     * outside these groups, such as about, app_name, distro_statement and user_manual.
     * mgrMangedByNetmon is spelled as shown, and code that refers to it must use that exact
     * spelling.
     */
    public static final class StringRes {
        public static int about = 0x7f10001b;
        public static int app_name = 0x7f10001d;
        public static int distro_statement = 0x7f100031;
        public static int errInvalidEncodingSettings = 0x7f100032;
        public static int errInvalidIPHost = 0x7f100033;
        public static int errInvalidPort = 0x7f100034;
        public static int errInvalidTTL = 0x7f100035;
        public static int mgrAlias = 0x7f100064;
        public static int mgrAutoStreamWhenAttached = 0x7f100065;
        public static int mgrCamPermissionNeeded = 0x7f100066;
        public static int mgrCameraPermission = 0x7f100067;
        public static int mgrConfigurationSummary = 0x7f100068;
        public static int mgrDefault = 0x7f100069;
        public static int mgrDestination = 0x7f10006a;
        public static int mgrEditConfiguration = 0x7f10006b;
        public static int mgrEncoding = 0x7f10006c;
        public static int mgrHCStatus = 0x7f10006d;
        public static int mgrInitializing = 0x7f10006e;
        public static int mgrInterface = 0x7f10006f;
        public static int mgrMangedByNetmon = 0x7f100070;
        public static int mgrManualControl = 0x7f100071;
        public static int mgrNetworkStream = 0x7f100072;
        public static int mgrPath = 0x7f100073;
        public static int mgrPort = 0x7f100074;
        public static int mgrStartStreaming = 0x7f100075;
        public static int mgrStopStreaming = 0x7f100076;
        public static int mgrStreamControls = 0x7f100077;
        public static int mgrTSoverUDP = 0x7f100078;
        public static int mgrTTL = 0x7f100079;
        public static int mgrUSBConnection = 0x7f10007a;
        public static int mgrUnknown = 0x7f10007b;
        public static int settingAliasLabel = 0x7f1000c6;
        public static int settingAutoPort = 0x7f1000c7;
        public static int settingCancel = 0x7f1000c8;
        public static int settingEncodingConfigLabel = 0x7f1000c9;
        public static int settingFormatRTSP = 0x7f1000ca;
        public static int settingFormatRTSPS = 0x7f1000cb;
        public static int settingFormatUDP = 0x7f1000cc;
        public static int settingIPorHostLabel = 0x7f1000cd;
        public static int settingMulticastInterfaceLabel = 0x7f1000ce;
        public static int settingMulticastTTLLabel = 0x7f1000cf;
        public static int settingMulticastUseNetworkMonitor = 0x7f1000d0;
        public static int settingPathLabel = 0x7f1000d1;
        public static int settingPortLabel = 0x7f1000d2;
        public static int settingProtocolLabel = 0x7f1000d3;
        public static int settingRTSPOnly = 0x7f1000d4;
        public static int settingSaveConfiguration = 0x7f1000d5;
        public static int settingStreamDestLabel = 0x7f1000d6;
        public static int settingSystemDefault = 0x7f1000d7;
        public static int settingUDPOnly = 0x7f1000d8;
        public static int settingsConfigSaved = 0x7f1000d9;
        public static int svcCamService = 0x7f1000dd;
        public static int svcCamServiceOperationStatus = 0x7f1000de;
        public static int svcErrCameraNotSupported = 0x7f1000df;
        public static int svcErrCameraSetupFailed = 0x7f1000e0;
        public static int svcErrGraphics = 0x7f1000e1;
        public static int svcErrNetRetry = 0x7f1000e2;
        public static int svcStatusConnectedStreaming = 0x7f1000e3;
        public static int svcStatusConnectedWaiting = 0x7f1000e4;
        public static int svcStatusInitializing = 0x7f1000e5;
        public static int svcStatusPermission = 0x7f1000e6;
        public static int svcStatusRunning = 0x7f1000e7;
        public static int svcStatusSeconds = 0x7f1000e8;
        public static int svcStatusSetupErrRetry = 0x7f1000e9;
        public static int user_manual = 0x7f1000ea;
    }

    /**
     * Ids of the three styles, two of them prefixed HC and one app theme.
     */
    public static final class StyleRes {
        public static int HCRadioButton = 0x7f110122;
        public static int HCText = 0x7f110123;
        public static int Theme_Helmcam = 0x7f110229;
    }

    /**
     * Ids of the two XML resources, provider_paths and usbdevfilter.
     */
    public static final class XmlRes {
        public static int provider_paths = 0x7f130001;
        public static int usbdevfilter = 0x7f130002;
    }

}
