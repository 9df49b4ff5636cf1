/*
 * Holds shared constants: top-level direction letters plus nested interfaces whose companions
 * carry values grouped by feature, such as request and event codes, bundle keys, template limits,
 * poster layout, element and animation type names, payment codes and analytics names. Most members
 * are compile-time constants; the rest are evaluated when their companion is first used, which for
 * RESOURCE_PATH initializes StorageConstants and for Subtitle and NotchScreen calls
 * ViewUtils.dip2px. Some members carry state: the title getter reads the clock on every access,
 * POSTER_ITEM_POSITION.DIRECTION is a shared var that selects which coordinates its getters
 * return, and Orientation.value can be reassigned.
 */
package com.jalvetec.laihuabase.constants

import android.graphics.Color
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.time.DateTools

/**
 * @Description: 方向
 */
const val DIRECTION_RIGHT = "w"//右
/**
 * Each side is stored as a one-letter string; compare against these constants, since the letters
 * are the values themselves.
 */
const val DIRECTION_LEFT = "e"//左
const val DIRECTION_BOTTOM = "n"//下
const val DIRECTION_TOP = "s"//上


interface ValueOf {
    companion object {
        /**
         * A getter, not a stored value: each read appends the current time, formatted by
         * DateTools.formatTimeDayHours, to 未命名, so two reads can differ.
         * TemplateDefault.defaultTitleStart holds the same prefix.
         */
        val title: String
            get() = "未命名" + DateTools.formatTimeDayHours(System.currentTimeMillis())
    }

    interface SUPPORT_FILE_TYPE {
        companion object {
            /**
             * Suffixes keep their leading dot and are lower case; VIDEO_SUFFIX_TYPE has a single
             * entry. They are ArrayLists, so a change made by any caller is seen by all.
             */
            val VIDEO_SUFFIX_TYPE = arrayListOf(".mp4")
            val IMAGE_SUFFIX_TYPE = arrayListOf(".jpg", ".jpeg", ".png", ".webp")
            val AUDIO_SUFFIX_TYPE = arrayListOf(".mp3", ".ogg", ".wav", ".flac", ".aac", ".m4a")

            /**
             * File headers written as upper-case hex text, each 6 or 8 characters long.
             */
            private const val IMAGE_JPEG_HEAD = "FFD8FF"
            private const val IMAGE_PNG_HEAD = "89504E47"
            /**
             * Same string as AUDIO_WAV_HEAD, so a header matching it is found in both
             * IMAGE_MINE_HEAD_LIST and AUDIO_MINE_HEAD_LIST; the header alone does not settle
             * image versus audio.
             */
            private const val IMAGE_WEBP_HEAD = "52494646"

            /**
             * Public and absent from both lists below, so a GIF header is checked on its own.
             */
            const val GIF_HEAD = "47494638"

            private const val AUDIO_MP3_HEAD = "494433"
            private const val AUDIO_WAV_HEAD = "52494646"
            private const val AUDIO_AAC_HEAD = "FFF95080"

            private const val AUDIO_MP3_DETACH_HEAD = "00000018"

            /**
             * Mutable lists built once from the private heads: three image entries and four audio
             * entries, including AUDIO_MP3_DETACH_HEAD.
             */
            val IMAGE_MINE_HEAD_LIST = mutableListOf(IMAGE_JPEG_HEAD, IMAGE_PNG_HEAD, IMAGE_WEBP_HEAD)
            val AUDIO_MINE_HEAD_LIST = mutableListOf(AUDIO_MP3_HEAD, AUDIO_WAV_HEAD, AUDIO_AAC_HEAD, AUDIO_MP3_DETACH_HEAD)
        }
    }


    interface Common {
        companion object {
            const val JALVETEC_ANIM_PACKAGE_NAME = "com.jalvetec.standard"

            /**
             * Each value is the exact key text; VIEW_FROM is upper case while TYPE, ID and DATA
             * are lower case.
             */
            const val VIEW_FROM = "VIEW_FROM"
            const val TYPE = "type"

            const val ID = "id"          // 栏目id

            const val PAGE_ID = "pageId"    //栏目页面id
            const val PAGE_NAME = "pageName" //栏目页面名字
            const val DATA = "data"
            const val KEY_INTO_TYPE = "KEY_INTO_TYPE"

            //定制化工具id
            const val TOOLS_ID = "TOOLS_ID"
            const val TOOLS_TITLE = "TOOLS_TITLE" //定制化教程页面的标题
        }
    }

    interface CreationOperation {
        companion object {
            const val CREATION_ID = "creation_id"
            const val MODIFY_COVER = "modify_cover"
            const val MODIFY_TITLE = "modify_title"
            const val DELETE_CREATION = "delete_creation"

            // 草稿类型：网页版
            const val WEB_SIMPLE_DRAFT = 1
            /**
             * Equals WEB_SIMPLE_DRAFT at 1. Draft types are 1 for web, 2 for app and 3 for team.
             */
            const val WEB_PLATFORM = 1

            //草稿类型: 原生版
            const val APP_SIMPLE_DRAFT = 2

            //草稿类型：团队版
            const val TEAM_SIMPLE_DRAFT = 3

            /**
             * A numeric request code, 0x111 = 273, kept beside the string keys of this group.
             */
            const val TEAM_RESOURCE_SELECTED = 0x111

            //web 项目id
            const val WEB_PROJECT_ID = "web_project_id"

            //草稿类型
            const val SIMPLE_DRAFT_TYPE = "simple_draft_type"


            //是否是第一次打开创作详情
            const val CREATION_FIRST_OPEN = "creation_first_open"

            //团队草稿更新id
            const val TEAM_DRAFT_UPDATE_ID = "team_draft_update_id"

            /**
             * 0x700 is 1792, one below CloseFlag.GO_DISCOVERY at 0x701.
             */
            const val SIMPLE_EDIT_NEED_EXIT = 0x700

        }
    }

    interface PayProgram {
        companion object {
            const val KEY_PAY_PROGRAM_TYPE = "PAY_PROGRAM_TYPE"
            const val KEY_PAY_PROGRAM_VIP_LEVEL_NAME = "KEY_PAY_PROGRAM_VIP_LEVEL_NAME"
            const val KEY_PAY_PROGRAM_PRICE = "KEY_PAY_PROGRAM_PRICE"
            const val KEY_PAY_PROGRAM_VIP_MONTH = "KEY_PAY_PROGRAM_VIP_MONTH"

            /**
             * Program types are 1, 4 and 5, with no 2 or 3.
             */
            const val PAY_PROGRAM_TYPE_PERSON_VIP = 1   //普通会员服务
            const val PAY_PROGRAM_TYPE_EDUCATION_VIP = 4    //教育会员服务
            const val PAY_PROGRAM_TYPE_RECHARGE_COIN = 5    //充值-来画币

            /**
             * History types 1 and 7 are a separate set from the program types, so
             * PAY_HISTORY_TYPE_BUY sharing the value 1 with PAY_PROGRAM_TYPE_PERSON_VIP links
             * nothing.
             */
            const val PAY_HISTORY_TYPE_BUY = 1
            const val PAY_HISTORY_TYPE_RECHARGE = 7
        }
    }

    interface Splash {
        companion object {
            /**
             * String keys; the splash start time, end time and duration each get their own key.
             */
            const val KEY_AGREE_PRIVACY = "KEY_AGREE_PRIVACY"
            const val KEY_SHOW_GUIDE = "KEY_SHOW_GUIDE"
            const val KEY_SPLASH_VERSION_CODE = "KEY_SPLASH_VERSION_CODE"
            const val KEY_SPLASH_CONFIG_DURATION = "KEY_SPLASH_CONFIG_DURATION"
            const val KEY_SPLASH_CONFIG_START_TIME = "KEY_SPLASH_CONFIG_START_TIME"
            const val KEY_SPLASH_CONFIG_END_TIME = "KEY_SPLASH_CONFIG_END_TIME"
            const val KEY_SPLASH_CONFIG_TYPE = "KEY_SPLASH_CONFIG_TYPE"
            const val KEY_LAST_CONFIG_URL = "KEY_LAST_CONFIG_URL"
        }
    }

    interface ThumbType {
        companion object {
            /**
             * Plain vals, not const. Codes 1 to 4 do not follow FileType ordinals (IMAGE is
             * ordinal 3 there, code 1 here), so convert between them by name, not by number.
             */
            val IMAGE = 1
            val LOTTIE = 2
            val GIF = 3
            val VIDEO = 4
        }
    }

    interface Subtitle {
        companion object {
            /**
             * Pixel sizes from ViewUtils.dip2px, computed once when this companion is first used
             * and then kept.
             */
            val PADDING_WIDTH = ViewUtils.dip2px(10f)
            val PADDING_HEIGHT = ViewUtils.dip2px(0f)
            val PADDING_TEXT_BG_W = ViewUtils.dip2px(5f)
            /**
             * A plain 0, unlike PADDING_HEIGHT, which goes through dip2px.
             */
            const val PADDING_TEXT_BG_H = 0
            val PADDING_TIPS_W = ViewUtils.dip2px(6f)
            val PADDING_TIPS_H = ViewUtils.dip2px(4f)
            val TIPS_BG_HEIGHT = ViewUtils.dip2px(25f)
            val TIPS_BG_WIDTH = ViewUtils.dip2px(82f)
            /**
             * 37.5 lies between MIN_TEXT_SIZE 6 and MAX_TEXT_SIZE 150; it is a Float val, not
             * const.
             */
            val DEFAULT_TEXT_SIZE = 37.5f


            const val MIN_TEXT_SIZE = 6f
            const val MAX_TEXT_SIZE = 150f

            const val STROKE_WIDTH = 3f
        }
    }

    interface PPTTranslate {
        companion object {
            /**
             * Key strings for a draft id and the time a translation started.
             */
            const val KEY_DRAFT_ID = "key_draft_id"
            const val KEY_START_TRANSLATE_TIME = "key_start_translate_time"
        }
    }

    interface WEIXIN {
        companion object {
            val MINI_PROGRAM_ID = "YOUR_MINI_PROGRAM_ID"
            /**
             * A page path with no leading slash.
             */
            val MINI_PROGRAM_PATH = "pages/share/main"
        }
    }

    interface VideoEdit {
        companion object {
            /**
             * 0x801 and 0x802 are the same numbers as AccountFlag.REQUEST_FLASH_SESSION and
             * CHANGE_LOGIN_STATE, so a receiver must know which group a code comes from.
             * REQUEST_EXPORT 0x329 is 809.
             */
            const val REQUEST_DETACH_VIDEO = 0x801
            const val REQUEST_ADD_MUSIC = 0x802
            const val REQUEST_EXPORT = 0x329

            const val AUDIO_PATH = "AUDIO_PATH"
            const val AUDIO_NAME = "AUDIO_NAME"
        }
    }

    interface Illustrate {
        companion object {
            /**
             * REFRESH_RATE is 60; VIEW_EDIT and VIEW_PREVIEWS are two mode values, 0 and 1.
             */
            const val REFRESH_RATE = 60
            const val VIEW_EDIT = 0
            const val VIEW_PREVIEWS = 1
        }
    }


    interface TemplateDefault {
        companion object {
            const val TEMPLATE_CATEGORY = "template_category"
            const val TEMPLATE_SEARCH_KEY = "template_search_key"

            /**
             * Enter, stay and out add up to 0.5 + 2.5 + 0.5 = 3.5, well under scenesDefaultTime of
             * 10.0.
             */
            val enterAnimationTime = 0.5f
            val stayAnimationTime = 2.5f
            val outerAnimationTime = 0.5f

            /**
             * Kept as text; unlike the poster colors, which go through Color.parseColor, this one
             * is not parsed here.
             */
            val backgroundColor = "#FFFFFF"
            val version = "1.0.0"

            /**
             * Scenes count toward maxMaterialCount, so a template using all 20 scenes leaves 100 -
             * 20 = 80 for elements.
             */
            val maxScenesCount = 20//场景数
            val maxMaterialCount = 100 //最大支持100素材 包含场景+元素
            /**
             * A scene's play time ranges from scenesTimeLess 1.0 to scenesTimeMax 20.0, and
             * scenesDefaultTime 10.0 falls inside that range.
             */
            val scenesTimeMax = 20.0f            //单场景最大播放时间
            val scenesTimeLess = 1.0f            //单场景最小播放时间
            val scenesDefaultTime = 10.0f   //单场景默认播放时间

            /**
             * Int.MAX_VALUE puts no practical cap on elements per scene. The total for scenes plus
             * elements is still bounded by maxMaterialCount, which is 100.
             */
            val MAX_ELEMENT_COUNT = Int.MAX_VALUE//单场景最大元素数

            /**
             * Same prefix that the ValueOf.title getter uses.
             */
            val defaultTitleStart = "未命名"

            val VIDEO_TITLE_IN_START = false
        }
    }


    interface VideoPlay {
        companion object {
            const val VIDEO_URL = "video_play_url"
        }
    }

    interface Search {
        companion object {
            const val SEARCH_TYPE = "search_type"
        }
    }

    interface TemplateResolution {
        companion object {
            /**
             * 720 by 1280 gives 720 / 1280 = 0.5625 = 9 / 16, the same shape as
             * TemplateOptimized.RATIO_VERTICAL_9_16.
             */
            val Width = 720
            val Height = 1280
        }
    }

    interface Creative {
        companion object {
            const val BITMAP_MAXSIZE = 256
        }
    }


    interface Main {
        companion object {
            /**
             * Tab indices run 0 to 4 with no gaps.
             */
            const val TAB_INDEX_HOME = 0 //首页
            const val TAB_INDEX_TEMPLATE = 1 //模板
            const val TAB_INDEX_TOOLS = 2 //工具
            const val TAB_INDEX_CREATION = 3 //创作
            const val TAB_INDEX_MINE = 4 //我的
        }
    }

    interface ViewAlpha {
        companion object {
            /**
             * Alpha values on a 0 to 1 scale; DISABLE is 30% of NORMAL.
             */
            const val DISABLE = 0.3f
            const val NORMAL = 1.0f
        }
    }

    interface ScoreLable {
        companion object {
            /**
             * Key under which the last show time is stored.
             */
            const val LAST_SHOW_TIME = "score_dialog_last_show_time"
        }
    }

    interface NotchScreen {
        companion object {
            /**
             * dip2px(30f) evaluated once when this companion is first used.
             */
            val MARGIN_TOP = ViewUtils.dip2px(30f)
        }
    }


    interface BannerType {
        companion object {
            /**
             * Banner action codes run 1 to 8; GO_MAIN_EXTRA is a string key kept in the same
             * group.
             */
            const val H5 = 1
            const val TEMPLATE_DETAILS = 2  // 模板详情
            const val TEMPLATE_CLASSIFY = 3  // 模板分类
            const val MEMBER_PAY = 4    //进入支付页面
            const val MEMBER_CENTER = 5 //进入会员中心

            const val CURSOR_CLASSIFY = 6   //讲课工具分类页
            const val CURSOR_ONLINE_DETAILS = 7 //讲课工具线上课详情
            const val CURSOR_OFFLINE_DETAILS = 8    //讲课工具线下课详情
            const val GO_MAIN_EXTRA = "go_main_extra"
        }
    }

    interface AccountFlag {
        companion object {
            /**
             * 0x801 to 0x805 are 2049 to 2053; the first two repeat VideoEdit's request codes.
             */
            const val REQUEST_FLASH_SESSION = 0x801
            const val CHANGE_LOGIN_STATE = 0x802
            const val ACCOUNT_BAN = 0x803
            const val MULTI_DEVICE_LOGIN = 0x804
            const val REQUEST_VIP_LEVEL_SUCCESS = 0x805
        }
    }

    interface ControllViewStatus {
        companion object {
            /**
             * SHOW 0x703 and HIDE 0x704 are consecutive; ANIMATION_END 0x725 is 1829.
             */
            const val SHOW = 0x703
            const val HIDE = 0x704
            const val ANIMATION_END = 0x725
        }
    }

    interface CloseFlag {
        companion object {
            /**
             * All sixteen codes differ from one another. Most sit in 0x601 to 0x613;
             * CLOSE_CREATIVE_ACTIVITY, SHOW_GUILD, PPT_TRANSLATE_FAILURE_SUCCESS and GO_DISCOVERY
             * fall outside that range.
             */
            const val CLOSE_SYS_MSG = 0x610//关闭系统消息、强制升级等内容
            const val THIRD_LONG_SUCCESS = 0x602//第三方登录成功
            const val LOGIN_SUCCESS = 0x607//登录成功
            const val GO_TEMPLATE = 0x605//首页跳转模板tab
            const val GO_HOME = 0x601//跳到首页
            const val GO_CURSOR = 0x609
            const val GO_MINE_WORK = 0x608//跳到我的创作列表
            const val GO_MINE = 0x603//跳到点击我的时候
            const val GO_SHARE_CENTER = 0x604//跳到分享中心
            const val GO_TEMPLATE_SHOW_GUIDE = 0x606//跳到首页模板tab
            const val GO_CREATION = 0x612//跳到首页创作tab
            const val GO_CREATIVE = 0X613 //跳到创作活动

            const val CLOSE_CREATIVE_ACTIVITY = 0X668
            const val SHOW_GUILD = 0X4000

            const val PPT_TRANSLATE_FAILURE_SUCCESS = 0X699
            const val GO_DISCOVERY = 0X701
        }
    }

    interface RxBusEventCode {
        companion object {
            /**
             * Codes come in blocks: 0x6000 to 0x6004 for draft, upload and count changes, and
             * 0x5191 to 0x5195 for purchase, cloud upload and PPT steps. PUSH_MSG 0x79 equals
             * Mine.RECEIVE_MSG.
             */
            const val ILLUSTRATE_DRAFT_SAVE_REFRESH_LIST = 0x6000
            const val ILLUSTRATE_CHANGE_INDEX_FROM_ANI = 0x6001
            const val CREATION_VIDEO_UPLOAD_FINISH_REFRESH_LIST = 0x6002
            const val ILLUSTRATE_DRAFT_NUM_CHANGE = 0x6003
            const val WORKS_NUM_CHANGE = 0x6004

            const val PPT_TO_IMG_START = 0x5193
            const val PPT_TO_IMG_SUCCESS = 0x5194
            const val PPT_X_FAILURE = 0x5195

            const val TEMPLATE_PURCHASE_UPDATE = 0x5191
            const val UPLOAD_CLOUD_MATERIAL_SUCCESS = 0x5192

            const val PUSH_MSG = 0x79
        }
    }

    interface CollegeItemType {
        companion object {
            /**
             * RECOMMED is 0; the two course types and GUIDE use 1001 to 1003.
             */
            val RECOMMED = 0 //推荐
            val ONLINE_CURSOR = 1001 //在线课程
            val OFFLINE_CURSOR = 1002//线下课程
            val GUIDE = 1003 //教程
        }
    }


    interface RESOURCE_PATH {
        companion object {
            /**
             * Reading these initializes StorageConstants, which creates its folders.
             * VIDEO_TITLE_VERTICAL becomes VIDEO_CACHE_PATH + "/title_vertical.mp4"; String.format
             * with %s only joins the parts.
             */
            val VIDEO_TITLE_VERTICAL: String = String.format("%s/title_vertical.mp4", StorageConstants.VIDEO_CACHE_PATH)
            val VIDEO_TITLE_HORIZONTAL: String = String.format("%s/title_horizontal.mp4", StorageConstants.VIDEO_CACHE_PATH)
            val LOGO_WHITE: String = String.format("%s/logo_white.png", StorageConstants.IMAGE_CACHE_PATH)
        }
    }


    interface DEVELOP_KEY {
        companion object {
            /**
             * Keys for the development settings.
             */
            const val STATUS_KEY = "develop_status"
            const val VIDEO_EXP_INFO = "develop_video_export_info"
            const val ILLUSTRATE_DEBUG = "develop_illustrate_info"
            const val USE_HARDWARE_ACCELRATED = "develop_use_hardware_acceletaed"
            const val SERVER_TYPE = "develop_server_type"
        }
    }

    interface ActivityDataKey {
        companion object {
            const val SPLASH_CLICK = "splash_bg_click"
        }
    }

    interface RENDER_EXCEPTION_ID {
        companion object {
            /**
             * Negative codes from -801 to -806, with E_UNKNOW last.
             */
            const val E_ENCODE_FAILURE = -801
            const val E_PREPARE_FAILURE = -802
            const val E_INIT_FAILURE = -803
            const val E_MIXING_AUDIO_FAILURE = -804
            const val E_MERGE__AUDIO_FAILURE = -805
            const val E_UNKNOW = -806
        }
    }

    interface POSTER_ITEM_POSITION {
        companion object {

            /**
             * Shared mutable state for every reader of this group. The Y and height getters
             * re-evaluate on each read, so set DIRECTION first; if another caller changes it
             * between reads, coordinates from two layouts get mixed.
             */
            var DIRECTION = ValueOf.TemplateOptimized.Orientation.Horizontal
            //横屏还是竖屏

            //海报尺寸
            val POSTER_HEIGHT: Int
                get() = when (DIRECTION) {
                    // Orientation has three entries, so else covers only Square. Example: Vertical
                    // gives a 750 by 1334 poster and Square gives 750 by 943.
                    ValueOf.TemplateOptimized.Orientation.Horizontal -> 615
                    ValueOf.TemplateOptimized.Orientation.Vertical -> 1334
                    else -> 943
                }

            /**
             * Width is the same in every orientation. THUMB_W, TOP_MASK_WIDTH and
             * BOTTOM_MASK_WIDTH follow it; BOTTOM_BG_WIDTH is a separate literal 750.
             */
            const val POSTER_WIDTH = 750

            //背景图
            const val THUMB_X = 0f
            const val THUMB_Y = 0f
            const val THUMB_ROTATION = 0f
            const val THUMB_W = POSTER_WIDTH
            val THUMB_H: Int
                get() = when (DIRECTION) {
                    // Space left below the thumb is 615 - 449 = 166 for Horizontal, 1334 - 1197 =
                    // 137 for Vertical and 943 - 760 = 183 for Square.
                    ValueOf.TemplateOptimized.Orientation.Horizontal -> 449
                    ValueOf.TemplateOptimized.Orientation.Vertical -> 1197
                    else -> 760
                }


            //头像
            const val FACE_X = 44f
            val FACE_Y: Float
                get() = when (DIRECTION) {
                    // In every orientation FACE_Y is 7 below BOTTOM_BG_Y and 30 above USER_NAME_Y,
                    // e.g. 334, 341 and 371 for Horizontal.
                    ValueOf.TemplateOptimized.Orientation.Horizontal -> 341f
                    ValueOf.TemplateOptimized.Orientation.Vertical -> 1062f
                    else -> 669f
                }
            /**
             * The face spans x 44 to 158; the name starts further right, at USER_NAME_X 212.
             */
            const val FACE_SIZE = 114

            /**
             * 二维码
             */
            const val QR_X = 594f
            val QR_Y: Float
                get() = when (DIRECTION) {
                    // With QR_SIZE 150 the code ends at x 744, inside the 750 width, and in each
                    // orientation above the poster's bottom: 598 < 615, 1319 < 1334 and 921 < 943.
                    ValueOf.TemplateOptimized.Orientation.Horizontal -> 448f
                    ValueOf.TemplateOptimized.Orientation.Vertical -> 1169f
                    else -> 771f
                }
            const val QR_SIZE = 150

            /**
             * 播放ICON
             */
            const val PLAY_ICON_X = 289f
            val PLAY_ICON_Y: Float
                get() = when (DIRECTION) {
                    ValueOf.TemplateOptimized.Orientation.Horizontal -> 125f
                    ValueOf.TemplateOptimized.Orientation.Vertical -> 492f
                    else -> 288f
                }
            /**
             * 289 + 173 / 2 = 375.5, so the icon is centred on the 750 width to within half a
             * unit.
             */
            const val PLAY_ICON_SIZE = 173

            //文本最大值
            const val TEXT_MAX_WIDTH = 1000

            //头像下面名字
            val USER_NAME_Y: Float
                get() = when (DIRECTION) {
                    ValueOf.TemplateOptimized.Orientation.Horizontal -> 371f
                    ValueOf.TemplateOptimized.Orientation.Vertical -> 1092f
                    else -> 699f
                }
            const val USER_NAME_X = 212f
            const val NICKNAME_TEXT_SIEZ = 35f
            /**
             * Parsed once with Color.parseColor into an ARGB int.
             */
            val NICKNAME_TEXT_COLOR = Color.parseColor("#FFFFFF")

            //上下遮罩
            const val TOP_MASK_X = 0f
            const val TOP_MASK_Y = 0f
            const val TOP_MASK_WIDTH = POSTER_WIDTH
            /**
             * The top mask covers y 0 to 100 across the full width.
             */
            const val TOP_MASK_HEIGHT = 100

            const val BOTTOM_MASK_X = 0f
            val BOTTOM_MASK_Y: Float
                get() = when (DIRECTION) {
                    // BOTTOM_MASK_Y sits 12 above BOTTOM_BG_Y in every orientation, e.g. 322
                    // against 334 for Horizontal.
                    ValueOf.TemplateOptimized.Orientation.Horizontal -> 322f
                    ValueOf.TemplateOptimized.Orientation.Vertical -> 1043f
                    else -> 650f
                }
            const val BOTTOM_MASK_WIDTH = POSTER_WIDTH
            const val BOTTOM_MASK_HEIGHT = 100


            /**
             * 底部背景
             */
            const val BOTTOM_BG_WIDTH = 750
            /**
             * Horizontal gives 334 + 281 = 615 and Square gives 662 + 281 = 943, so in those
             * layouts the bottom background reaches the poster's lower edge.
             */
            const val BOTTOM_BG_HEIGHT = 281
            const val BOTTOM_BG_X = 0f
            val BOTTOM_BG_Y: Float
                get() = when (DIRECTION) {
                    ValueOf.TemplateOptimized.Orientation.Horizontal -> 334f
                    ValueOf.TemplateOptimized.Orientation.Vertical -> 1055f
                    else -> 662f
                }

            //文案
            const val TITLE_X = 44f
            /**
             * TITLE_X 44 matches FACE_X, so the title and the face share a left edge.
             */
            const val TITLE_Y = 17f
            const val TITLE_TEXT_SIZE = 40f
            val TITLE_TEXT_COLOR = Color.parseColor("#FFFFFF")
            const val IMG_ROUND = 0f
        }
    }


    interface DebugCode {
        companion object {
            /**
             * A fixed array of two ids; UPLOAD_KEY begins with a colon.
             */
            val dev_IDS = longArrayOf(90992L, 270176L)
            const val UPLOAD_KEY = ":upload"
        }
    }


    /**
     * Each entry pairs an element type code with a tab label and a material type. Type codes are
     * all different, but labels and material types repeat, e.g. the three BACKGROUND entries all
     * use 3. Codes are not ordinals and have gaps, so look an entry up by type, not by position.
     */
    enum class ElementFileType(val type: Int, val tabName: String, val materialType: Int) {
        BACKGROUND_IMG(1, "背景", 3),//ps图片
        BACKGROUND_SVG(2, "背景", 3),//svg
        BACKGROUND_VIDEO(25, "视频背景", 3),//mp4

        PROP_IMG(3, "道具", 17),
        PROP_SVG(4, "道具", 17),//svg
        PROP_LOTTIE(5, "道具", 17),//lottie

        SHAPE_IMAGE(6, "形状", 15),//ps图片
        SHAPE_SVG(7, "形状", 15),//svg
        SHAPE_LOTTIE(8, "形状", 15),//lottie
        SHAPE_JSON(9, "形状", 15),//lottie
        PERSON_LOTTIE(10, "角色", 14),//人物动画形状
        TEXT_IMG(11, "文字", 16),//静态文字
        TEXT_SVG(12, "文字", 16),//svg
        TEXT_JSON(13, "文字", 16),//lottie文字
        MUSIC(14, "音乐", 5),//音乐
        FONT(15, "文字", 6),//字体
        GESTURE_IMG(16, "手势", 7),//手势
        GESTURE_SVG(17, "手势", 7),//手势
        IMAGE_IMAGE(18, "上传", 100),//上传素材
        IMAGE_SVG(19, "上传", 100),//上传素材
        SOUND(20, "音效", 20),//音效
        PHOTO_FRAME_SVG(35, "相框", 36),//相框
        SHAPE_GIF(32, "GIF", 37),//GIF
        IMG_GIF(33, "GIF", 37),//GIF
        GIF(34, "GIF", 37),//GIF
        /**
         * VIDEO's type 100 equals IMAGE_IMAGE's materialType 100; the two fields are separate code
         * spaces.
         */
        VIDEO(100, "上传", 100),//视频
        PERSION_VIDEO(26, "上传", 3),//视频
        COLLECT(101, "收藏", 101),//收藏
        PICTURE(40, "贴图", 40),//贴图
        PICTURE_LOTTIE(44, "贴图", 40),//动态贴图
        MODELLING(43, "捏脸", 43),//捏脸
        SPECIAL_EFFECTS(41, "特效", 41),//特效
        /**
         * SCENES uses 433 for both type and materialType.
         */
        SCENES(433, "场景", 433), //场景
    }


    interface MaterialBrowseType {
        companion object {
            /**
             * Maps 21 ElementFileType.type codes to a material type. Most use the entry's own
             * materialType, but IMAGE_IMAGE (18) and IMAGE_SVG (19) map to 4, SOUND (20) maps to
             * MUSIC's 5 instead of its own 20, and VIDEO (100) maps to 1. Types not listed, such
             * as the GIF entries, TEXT_JSON or SCENES, return null from get.
             */
            val browseMap = mapOf(
                    ElementFileType.BACKGROUND_IMG.type to ElementFileType.BACKGROUND_IMG.materialType,
                    ElementFileType.BACKGROUND_SVG.type to ElementFileType.BACKGROUND_SVG.materialType,
                    ElementFileType.BACKGROUND_VIDEO.type to ElementFileType.BACKGROUND_VIDEO.materialType,
                    ElementFileType.PROP_IMG.type to ElementFileType.PROP_IMG.materialType,
                    ElementFileType.PROP_SVG.type to ElementFileType.PROP_SVG.materialType,
                    ElementFileType.PROP_LOTTIE.type to ElementFileType.PROP_LOTTIE.materialType,
                    ElementFileType.SHAPE_IMAGE.type to ElementFileType.SHAPE_IMAGE.materialType,
                    ElementFileType.SHAPE_SVG.type to ElementFileType.SHAPE_SVG.materialType,
                    ElementFileType.SHAPE_LOTTIE.type to ElementFileType.SHAPE_LOTTIE.materialType,
                    ElementFileType.SHAPE_JSON.type to ElementFileType.SHAPE_JSON.materialType,
                    ElementFileType.PERSON_LOTTIE.type to ElementFileType.PERSON_LOTTIE.materialType,
                    ElementFileType.TEXT_IMG.type to ElementFileType.TEXT_IMG.materialType,
                    ElementFileType.TEXT_SVG.type to ElementFileType.TEXT_SVG.materialType,
                    ElementFileType.MUSIC.type to ElementFileType.MUSIC.materialType,
                    ElementFileType.FONT.type to ElementFileType.FONT.materialType,
                    ElementFileType.GESTURE_IMG.type to ElementFileType.GESTURE_IMG.materialType,
                    ElementFileType.GESTURE_SVG.type to ElementFileType.GESTURE_SVG.materialType,
                    ElementFileType.IMAGE_IMAGE.type to 4,
                    ElementFileType.IMAGE_SVG.type to 4,
                    ElementFileType.SOUND.type to ElementFileType.MUSIC.materialType,
                    ElementFileType.VIDEO.type to 1
            )

        }
    }

    interface IllustrateElements {
        companion object {
            /**
             * Lower-case values, unlike ElementsType's "Video" and "Image"; string comparison is
             * case-sensitive, so values from the two groups never match.
             */
            const val VIDEO = "video"
            const val IMAGE = "image"
            const val GIF = "gif"
            const val TEXT = "text"
        }
    }


    interface RenderProgressType {
        companion object {
            /**
             * Two progress kinds, 0 and 1.
             */
            const val RENDER = 0
            const val MIX_AUDIO = 1
        }
    }

    interface Mine {
        companion object {
            /**
             * Request codes are 100, 0X75 = 117, 0X73 = 115, 0XDE = 222 and 0xC8 = 200, so
             * REQUEST_CODE_VIP is twice loginRequestCode. RECEIVE_MSG 0X79 is 121.
             */
            const val loginRequestCode = 100

            const val EDIT_USER_INFO_CODE = 0X75
            const val SHARE_WORKDS_CODE = 0X73
            const val QUIT_ACCOUNT = 0XDE
            const val ZERO_M = "0MB"
            const val IGNORE_CACHE_SIZE = 0.001f
            const val SHARE_LIST = "mine_share_list"
            const val REQUEST_CODE_VIP = 0xC8
            const val RECEIVE_MSG = 0X79
        }
    }

    interface Share {
        companion object {
            /**
             * Key strings for share data, type, bean and extra operations.
             */
            const val SHARE_DATA = "share_data"
            const val SHARE_TYPE = "share_type"
            const val SHARE_BEAN = "share_bean"
            const val MORE_OPERATE = "more_operate"
        }
    }

    interface ShareCenter {
        companion object {
            /**
             * 0X213 is 531.
             */
            const val MUTIPLE_CHOOSE_STATUS = 0X213

            const val MGR_PREVIEW_POS_KEY = "manager_preview_pos"
        }
    }

    interface Pay {
        companion object {
            /**
             * Platform codes 4 and 5 and status codes 1 to 3 are plain vals, while the callback
             * and request codes are const.
             */
            val PAY_PLATFROM_WECHAT = 4
            /**
             * The two error texts differ only in the number: LH(-1) for getting an order and
             * LH(-2) for a failed payment.
             */
            const val PAY_ERR_PAY_FAILURE = "LH(-2)"

            const val REQUEST_RECHARGE_CODE = 0X1421

            const val RX_PAY_CALLBACK = 0X92
            const val RX_WECHAT_CALLBACK = 0X901
            /**
             * 错误码
             * 1 - 支付成功
             * 2 - 支付失败
             * 3 - 支付取消
             */
            val PAY_STATUS_SUCCESS = 1
            val PAY_STATUS_FALIURE = 2
            val PAY_STATUS_CANCEL = 3


            val PAY_PLATFROM_ALIPAY = 5

            const val PAY_ERR_GET_ORDER_FAILURE = "LH(-1)"
        }
    }

    interface VipRequestCode {
        companion object {
            /**
             * Request codes 1 to 7, one for each place that can lead to the VIP flow.
             */
            const val TEMPLATE_DETAIL = 1
            const val MUSIC_LIBRARY = 2
            const val MATERIAL_LIST = 3
            const val SCENCE_TRANSITION = 4
            const val PUBLISH_VIDEO = 5
            const val CUSTOM_SHARE = 6
            const val MINE_COLLECT = 7
        }
    }

    interface JLoginEventCode {
        companion object {
            /**
             * Result codes 1 to 4, with SUCCESS being 2.
             */
            const val FALLBACK = 1
            const val SUCCESS = 2
            const val FAILURE = 3
            const val CANCEL = 4
        }
    }

    interface ComPlayCode {
        companion object {
            /**
             * 0X123 and 0X124 are 291 and 292; the VIEW_FROM values run 1 to 8, with
             * VIEW_FROM_UN_KNOW last.
             */
            const val REQUEST_LOGIN_CODE = 0X123
            const val REQUEST_VIP_CODE = 0X124  //充VIP

            const val VIEW_FROM_TEMPLATE = 1    //模板
            const val VIEW_FROM_FIND = 2    //首页进入
            const val VIEW_FROM_SIMPLE_TEMPLATE = 3 //简单模板
            const val VIEW_FROM_MINE_WORK = 4  //我的作品
            const val VIEW_FROM_SHARE_CENTER = 5    //分享中心
            const val VIEW_FROM_CREATIVE_UPLOAD = 6 //创作上传
            const val VIEW_FROM_ILLUSTRATE = 7 //产品演示动画
            const val VIEW_FROM_UN_KNOW = 8


            /**
             * 0X6141 is 24897.
             */
            const val REQUEST_TEMPLATE_BUY = 0X6141

        }
    }

    interface MediaMaterial {
        companion object {
            /**
             * Each local code is its cloud counterpart plus 4: CLOUD_MUSIC 0 and LOCAL_MUSIC 4,
             * CLOUD_IMAGE 2 and LOCAL_IMAGE 6. CLOUD_UN_KNOW -1 lies below both ranges.
             */
            const val CLOUD_MUSIC = 0   //云端音乐
            const val CLOUD_RECORD = 1  //云端语音

            const val CLOUD_IMAGE = 2   //云端图片
            const val CLOUD_VIDEO = 3   //云端视频
            const val CLOUD_UN_KNOW = -1


            const val LOCAL_MUSIC = 4   //本地音乐
            const val LOCAL_RECORD = 5  //本地录音
            const val LOCAL_IMAGE = 6   //本地图片
            const val LOCAL_VIDEO = 7   //本地视频
        }
    }

    interface MediaConfig {
        companion object {
            /**
             * Int values rising from 2000000 to 5000000 in steps of 500000, then 8000000, with
             * 20000000 last.
             */
            const val BIT_RATE_200K = 2000000
            const val BIT_RATE_250K = 2500000
            const val BIT_RATE_300K = 3000000
            const val BIT_RATE_350K = 3500000
            const val BIT_RATE_400K = 4000000
            const val BIT_RATE_450K = 4500000
            const val BIT_RATE_500K = 5000000
            const val BIT_RATE_800K = 8000000
            const val BIT_RATE_2MP = 20000000
        }
    }

    interface MediaProvider {
        companion object {
            /**
             * Key strings for the camera and file sources.
             */
            const val Provider_Camera = "provider_camera"
            const val Provider_File = "provider_file"
        }
    }

    interface Template {
        companion object {
            /**
             * Template kinds 1 and 2; MaterialType.TEMPLATE 8 belongs to a different code space.
             */
            const val COMMON_TEMPLATE_TYPE = 1
            const val SIMPLE_TEMPLATE_TYPE = 2
        }
    }

    interface MaterialType {
        companion object {
            /**
             * 8 is not the materialType of any ElementFileType entry.
             */
            const val TEMPLATE = 8   //模板
        }

    }

    interface SoundType {
        companion object {
            /**
             * Values are capitalized words; "Video" appears in SoundType, BackgroundType and
             * ElementsType alike.
             */
            val background = "Background"
            val video = "Video"
            val common = "Common"
        }
    }

    interface BackgroundType {
        companion object {
            val Image = "Image"
            val Video = "Video"
            /**
             * "Svg" is the same value as ElementsType.svg.
             */
            val SVG = "Svg"
        }
    }


    interface ElementsType {
        companion object {
            val text = "Text"
            val image = "Image"
            val svg = "Svg"
            val lottie = "Lottie"
            val chart = "Chart"
            val video = "Video"
            /**
             * The value is "ImageFrame", not the field name. MODELLING is all upper case, unlike
             * the other values.
             */
            val photoFrame = "ImageFrame"//相框
            val GIF = "Gif"
            val MODELLING = "MODELLING"//捏脸
        }
    }

    interface ElementsAniType {
        companion object {
            /**
             * In, Out and Stay are numbered 0, 1 and 2; these ints are kept out of
             * elementsAniList, which holds names only.
             */
            val TypeIn = 0
            val TypeOut = 1
            val TypeStay = 2

            /**
             * The stored string differs from the constant name for the Bottom entries: bottomIn is
             * "DownIn" and bottomOut is "DownOut". Compare against the value, not the name.
             */
            val leftIn = "LeftIn"
            val leftOut = "LeftOut"
            val rightIn = "RightIn"
            val rightOut = "RightOut"
            val upIn = "UpIn"
            val upOut = "UpOut"
            val bottomIn = "DownIn"
            val bottomOut = "DownOut"
            val none = "None"
            val write = "Write"
            val type = "Type"
            val draw = "Draw"
            val fadeIn = "FadeIn"
            val fadeOut = "FadeOut"
            /**
             * zoomIn here is "PopIn", while TransformType.zoomIn is "ZoomIn". The two groups do
             * not share values for the same name.
             */
            val zoomIn = "PopIn"
            val zoomOut = "PopOut"
            val path = "Path"
            val bounce = "Bounce"
            val sway = "Sway"
            /**
             * The whirl values contain hyphens and "App", so they cannot be built from the field
             * names.
             */
            val whirl_CW = "Whirl-App-CW"
            val whirl_CCW = "Whirl-App-CCW"
            val beating = "Beating"
            val swayTop = "SwayTop"
            val horizontalFlip = "HorizontalFlip"
            val verticalFlip = "VerticalFlip"
            val smear = "Smear"

            /**
             * All 26 names declared above, in declaration order; a name added above but not here
             * is skipped by anything that iterates the list.
             */
            val elementsAniList = arrayListOf(
                    leftIn, leftOut, rightIn, rightOut, upIn, upOut, bottomIn, bottomOut, none, write,
                    type, draw, fadeIn, fadeOut, zoomIn, zoomOut, path, bounce, sway, whirl_CW, whirl_CCW,
                    beating, swayTop, horizontalFlip, verticalFlip, smear
            )
        }
    }

    interface TransformType {
        companion object {
            /**
             * None, the four directions' in and out values, FadeIn and FadeOut are the same
             * strings as in ElementsAniType, including "DownIn" for bottomIn.
             */
            val none = "None"
            val leftIn = "LeftIn"
            val leftOut = "LeftOut"
            val rightIn = "RightIn"
            val rightOut = "RightOut"
            val upIn = "UpIn"
            val upOut = "UpOut"
            val bottomIn = "DownIn"
            val bottomOut = "DownOut"
            val fadeIn = "FadeIn"
            val fadeOut = "FadeOut"
            val zoomIn = "ZoomIn"
            val zoomOut = "ZoomOut"
            val swipe = "Swipe"
            val poof = "Poof"
            val whiteColorSmear = "WhiteColorSmear"
            val spiralz = "Spiralz"
            val roller = "Roller"
            val hands = "Hands"
            val clipboard = "Clipboard"
            val pullDown = "PullDown"


            /**
             * Holds all 21 transition names, sorted mostly alphabetically with swipe last. A name
             * added above but not here is missing from anything that iterates it.
             */
            val transformAniTypeList = arrayListOf(bottomIn, bottomOut, clipboard, fadeIn,
                    fadeOut, hands, leftIn, leftOut, none, poof, pullDown, rightIn, rightOut, roller,
                    spiralz, upIn, upOut, whiteColorSmear, zoomIn, zoomOut, swipe)
        }
    }

    interface Platform {
        companion object {
            /**
             * Matching is case-sensitive, and the values use mixed styles: "UWP", "Web", "iOS".
             */
            val UWP = "UWP"
            val web = "Web"
            val pad = "Pad"
            val android = "Android"
            val mobile = "Mobile"
            val iOS = "iOS"
        }
    }

    interface AddText {
        companion object {
            /**
             * CALL_EDIT_CHANGE is a plain code, 207, kept beside the bundle key.
             */
            const val IS_CHANGE_KEY = "change_text_bundle"
            const val CALL_EDIT_CHANGE = 207
        }
    }

    interface MimeType {
        companion object {
            /**
             * Standard MIME types for .ppt and for Office Open XML .pptx presentations.
             */
            const val PPT = "application/vnd.ms-powerpoint"
            const val PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        }
    }

    interface Font {
        companion object {
            /**
             * Lower-case alignment words.
             */
            const val ALIGN_CENTER = "center"
            const val ALIGN_LEFT = "left"
            const val ALIGN_RIGHT = "right"
        }
    }

    interface ElementTypeValue {
        companion object {
            const val TYPE_KEY = "type_key"
            const val STYLE_KEY = "style_bundle_key"
            const val SEARCH_KEYWORD_KEY = "search_keyword_key"
        }
    }

    interface TemplateOptimized {
        companion object {
            /**
             * Square, Horizontal and Vertical spell the same as Orientation's entry names, so
             * Orientation.valueOf(Horizontal) returns Orientation.Horizontal.
             */
            const val OPTIMIZED = "optimized"

            const val Square = "Square" //方景
            const val Horizontal = "Horizontal"
            const val Vertical = "Vertical"

            /**
             * Every ratio has the "H," prefix before width:height; 16:9 and 10:7 are wider than
             * tall, while 7:10 and 9:16 are taller than wide.
             */
            const val RATION_HORIZONTAL_16_9 = "H,16:9"
            const val RATION_HORIZONTAL_10_7 = "H,10:7"
            const val RATION_VERTICAL_7_10 = "H,7:10"
            const val RATIO_VERTICAL_9_16 = "H,9:16"
        }

        /**
         * value is a var, so assigning it changes that entry for every user in the process; the
         * defaults 0, 1 and 2 equal the ordinals.
         */
        enum class Orientation(var value: Int) {
            Square(0),
            Horizontal(1),
            Vertical(2)
        }
    }

    interface SensorsData {
        companion object {
            /**
             * camelCase values name actions and snake_case values name attributes; LOGIN,
             * RECOVER_PASSWORD and EDITOR_PROPS hold Chinese text instead.
             */
            const val REGISTER_LOGIN_BUTTON_CLICK = "registerLoginButtonClick"   //注册登录按钮点击
            const val PLATFORM_TYPE = "platform_type"                        //平台类型
            const val LOGIN = "登录"
            const val RECOVER_PASSWORD = "找回密码"
            const val SERVICE_TYPE = "service_type"                       //登陆服务类型
            const val IS_LOGIN = "is_login"

            const val SEARCH_CLICK = "searchClick" //（点击）搜索

            const val SEARCH_RESULT_CLICK = "searchResultClick" //(查看）搜索结果

            const val SEARCH_RESULT = "searchResult" //搜索结果

            const val SEARCH_SOURCE = "search_source"

            const val KEYWORD_TYPE = "keywordType" //推荐搜索词类型


            const val HOME_PAGE_CREATION_ENTRY_CLICK = "homePageCreationEntryClick" //（点击）首页创作入口

            /**
             * Snake case even though it names a click, unlike HOME_PAGE_CREATION_ENTRY_CLICK.
             */
            const val ENTRY_SOOM_VIDEO_CLICK = "entry_soomvideo_click"

            const val HOME_PAGE_RECOMMEND_CATEGORY = "homePageRecommendCategory" //（点击）首页推荐分类落点/（点击）首页推荐分类跳转

            const val BANNER_CLICK = "bannerClick"  //bannerClick

            const val FREELY_CREATE_VIDEO = "freelyCreateVideo" //freelyCreateVideo/（点击）自由创作视频

            const val EDITOR_PROPS = "编辑器道具栏"

            const val USE_TEMPLATE = "useTemplate"  //useTemplate/（使用）模板

            const val USE_TEMPLATE_BY_PURCHASE_VIP = "useTemplateByPurchaseVip" //(使用)购买VIP后使用模板

            const val EXPORT_VIDEO = "exportVideo" //exportVideo/（点击）导出视频

            const val SAVE_DRAFT = "saveDraft"  //saveDraft/（点击）保存草稿

            const val PAINT_BRUSH = "paintBrush"    //paintBrush/（编辑）画笔绘制内容

            const val SHARE = "share"   //share/点击分享

            const val APP_TOOL_CLICK = "appToolClick"   //工具栏（点击）

            const val APP_TOOL_EXPORT = "appToolExport" //工具栏（导出）

            const val APP_TOOL_IMPORT = "appToolImport" //工具栏（导入）

            const val APP_TOOL_USE = "appToolUse"   //工具栏（使用）

            const val USE_SOOM_VIDEO_TEMPLATE = "useSoomVideoTemplate"  //使用SoomVideo模板


            const val START_SOOM_VIDEO_SHOW = "startSoomVideoShow"  //开始SoomVideo演示

            const val RECORD_SOOM_VIDEO = "recordSoomVideo"  //（录制）SoomVideo

            const val SOOM_VIDEO_TEMPLATE_ID = "soomvideo_template_id"

            const val SOOMVIDEO_PPT_SIZE = "soomvideo_PPT_size"

            const val UPLOAD_PPT = "uploadPPT"  //上传ppt

            const val SOOMVIDEO_ENTRY_TYPE = "soomvideo_entry_type" //进入SoomVideo的入口

            const val RECHARGE_COIN = "rechargeCoin"  //充值来画币

            const val TEMPLATE_DETAIL = "templateDetail"  //模板详情（/（查看）模板结果落地页）

            const val TEMPLATE_BUY_NOW = "templateBuyNow"   //立即购买（/立即购买单个模板）

            const val VIDEO_PLAY = "videoPlay"  //(播放)视频

            const val PUSH_CLICK = "pushClick"  //（点击）推送

            const val PUSH_SHOW = "pushShow"  //（展示）推送

            const val PUSH_AUTHORIZED = "push_authorized"  //（授权）推送

            const val SOURCE = "source"  //来源

            const val JIGUANG_ID = "jpush_id"

            const val PUSH_ID = "push_id"

            const val MY_PAGE_CLICK = "myPageClick"  //myPageClick/（点击）来画我的页面

            const val VIP_TYPE = "vip_type"

            const val COMMENT = "comment"   //评论

            const val LIKE = "like"    //（点赞）

            const val COLLECT_CONTENT = "collectContent"   //收藏（内容）

            /**
             * The value "webPurchaseVip" differs from the name, as do LESSONS_VIEW's and
             * LESSONS_SIGN_UP's values; search by value, not by name.
             */
            const val BUY_VIP = "webPurchaseVip"    //（编辑器内）购买vip

            const val LESSONS_VIEW = "browseDetailsPage"    //browseDetailsPage/（查看）课程详情页面

            const val LESSONS_SIGN_UP = "registerCourse"    //registerCourse/（报名）课程

            const val SUBMIT_COURSE_ORDER = "submitCourseOrder" //(提交)课程订单

            /**
             * Closes the list; no two names in this group share a value.
             */
            const val GET_CODE = "getCode"  //发送验证码



        }
    }
}
