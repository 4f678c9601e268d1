package lib.linktop.carering.api

/** 电池充电状态 - 放电 **/
const val BATTERY_STATE_DISCHARGING = 0

/** 电池充电状态 - 充电中 **/
const val BATTERY_STATE_CHARGING = 1

/** 充电方式 - 磁吸 **/
const val CHARGING_TYPE_MAGNETIC_WITH_BATTERY_COMPARTMENT = 0

/** 充电方式 - 无线 **/
const val CHARGING_TYPE_WIRELESS = 1

/** 充电方式 - NFC无线 **/
const val CHARGING_TYPE_NFC_WIRELESS = 2

/** 充电方式 - 无托块磁吸 **/
const val CHARGING_TYPE_MAGNETIC_WITHOUT_STAND = 3

/** 充电方式 - USB磁吸 **/
const val CHARGING_TYPE_USB_MAGNETIC = 4

/** 颜色 - 流沙金 **/
const val PRODUCT_COLOR_GOLDEN = 2

/** 颜色 - 玫瑰金 **/
const val PRODUCT_COLOR_ROSE_GOLD = 3

/** 颜色 - 宇航银 **/
const val PRODUCT_COLOR_SLIVER = 1

/** 颜色 - 深空黑 **/
const val PRODUCT_COLOR_DEEP_BLACK = 0

/** 芯片模式 - 14531 00 **/
const val CHIP_MODE_14531_00 = 0

/** 芯片模式 - 14531 01 **/
const val CHIP_MODE_14531_01 = 1

/** oem启动认证 **/
const val OEM_CERTIFICATION_START = 1

/** oem启动认证成功 **/
const val OEM_CERTIFICATION_SUCCESSFUL = 2

/** 获取oem认证开关状态出错 **/
const val OEM_CERTIFICATION_GET_ENABLE_STATE_ERROR = -4

/**r2校验出错 **/
const val OEM_CERTIFICATION_FAILED_FOR_CHECK_R2 = -3

/**解码出错 **/
const val OEM_CERTIFICATION_FAILED_FOR_DECRYPT = -2

/**sn是null **/
const val OEM_CERTIFICATION_FAILED_FOR_SN_NULL = -1

/** 通讯错误 **/
const val UPGRADE_ERROR_COMMUNICATION = 0xFFFF

/** 找不到升级服务错误 **/
const val UPGRADE_ERROR_SERVICE_NOT_FOUND = 0xFFFE

/** 强制退出升级服务 **/
const val UPGRADE_ERROR_FORCE_EXIT_OF_UPGRADE_SERVICE = 3

/** 外部存储器错误 **/
const val UPGRADE_ERROR_EXTERNAL_MEMORY_ERROR = 6

/** 内部存储器错误 **/
const val UPGRADE_ERROR_INTERNAL_MEMORY_ERROR = 7

/** 无效存储器设备 **/
const val UPGRADE_ERROR_INVALID_MEMORY_DEVICE = 8

/** 应用程序错误 **/
const val UPGRADE_ERROR_APPLICATION_ERROR = 9

/** 路径数据长度不匹配 **/
const val UPGRADE_ERROR_PATH_LENGTH_MISMATCH = 5

/** 相同镜像错误 **/
const val UPGRADE_ERROR_SAME_IMAGE = 21

/** 无效的产品头信息错误  **/
const val UPGRADE_ERROR_INVALID_PRODUCT_HEADER = 20

/** 无效的镜像大小错误  **/
const val UPGRADE_ERROR_INVALID_IMAGE_SIZE = 19

/** 无效的镜像头部错误  **/
const val UPGRADE_ERROR_INVALID_IMAGE_HEADER = 18

/** 无效的镜像bank错误  **/
const val UPGRADE_ERROR_INVALID_IMAGE_BANK = 17

/** 路径数据CRC不匹配 **/
const val UPGRADE_ERROR_PATH_DATA_CRC_MISMATCH = 4

/** 读取外部存储器设备失败 **/
const val UPGRADE_ERROR_READ_EXTERNAL_MEMORY_DEVICE_FAILED = 22

/** 开始升级 **/
const val UPGRADE_STATE_STARTED = 1

/** 升级失败 **/
const val UPGRADE_STATE_ERROR = -1

/** 升级中 **/
const val UPGRADE_STATE_PROGRESSING = 2

/** 升级成功 **/
const val UPGRADE_STATE_SUCCESS = 3
