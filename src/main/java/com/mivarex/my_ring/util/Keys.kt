/*
 * Shared constants: preference keys, bundle or argument keys, and integer codes for sections,
 * goals, colors, genders, intensities, sport types, training, upgrade and sleep states.
 */
package com.mivarex.my_ring.util

/*preferences*/
const val SP_KEY_AGREE_APP = "key_agree_app"
/**
 * Keys used as preference names; changing a string value means earlier stored values are no longer
 * found under it.
 */
const val SP_KEY_LANGUAGE = "key_language"
const val SP_KEY_1ST_USE_APP = "key_first_use_app"
const val SP_KEY_SIGN_IN_ACCOUNT = "key_sign_in_account"
const val SP_KEY_SIGN_IN_PASSWORD = "key_sign_in_password"
const val SP_KEY_SIGN_IN_TOKEN = "key_sign_in_token"


/*String Type*/
const val KEY_CALENDAR = "key_calendar"
const val KEY_URL = "url"
/**
 * Account type codes; email is 0 and mobile is 1.
 */
const val ACCOUNT_TYPE_EMAIL = 0
const val ACCOUNT_TYPE_MOBILE = 1


// master state section
const val SECTION_DAILY = 0
/**
 * The section codes 0 to 2 reuse the same numbers as the sleep goal codes below, so each number
 * means something only within its own group.
 */
const val SECTION_WEEKLY = 1
const val SECTION_MONTHLY = 2
const val SECTION_SLEEP_GOAL = 0
const val SECTION_QUALITY_SLEEP_GOAL = 1
const val SECTION_DEEP_SLEEP_GOAL = 2


/**
 * Daily value type codes: heart rate is 0 and temperature is 2; no code 1 is defined here.
 */
const val DAILY_VALUE_TYPE_HR = 0
const val RING_COLOR_BLACK = 0
const val RING_COLOR_SILVER = 1
const val RING_COLOR_GOLD = 2

const val KEY_BLUETOOTH_DISABLED = "bluetooth_disabled"

const val CONFIG_VERIFICATION_COUNT_DOWN = 180
const val ACTION_GO_BACK = 0
const val ACTION_GO_MAIN_PAGE = 100
const val KEY_SETUP_NEW_RING = "setup_new_ring"

const val KEY_START_DESTINATION_ID = "key_start_destination_id"
/**
 * Gender codes: female is 0 and male is 1.
 */
const val GENDER_FEMALE = 0
const val GENDER_MALE = 1
const val KEY_ACCOUNT_TEXT = "key_account_text"
const val RESULT_CODE_SIGN_UP_OK = 66666
const val KEY_GO_FORGET = "key_go_forget"
const val DAILY_VALUE_TYPE_TEMP = 2
const val KEY_DAILY_CALENDAR = "KEY_DAILY_CALENDAR"
const val KEY_DAILY_VALUE_TYPE = "KEY_DAILY_VALUE"
const val INTENSITY_EASY = 0
const val INTENSITY_MODERATE = 1
const val INTENSITY_HARD = 2
const val SPORT_TYPE_RUNNING = 0
const val SPORT_TYPE_WALKING = 1
/**
 * Training results use 0 for completed and negative numbers for the two interrupted states.
 */
const val TRAINING_DISCONNECTED = -1
const val TRAINING_COMPLETED = 0
const val TRAINING_CHARGING = -2
const val KEY_WORKOUT_DATA = "key_workout_data"
/**
 * Upgrade state codes are large numbers, so they do not collide with the small codes used
 * elsewhere in this file.
 */
const val UPGRADE_STATE_RECONNECTING = 100001
const val UPGRADE_STATE_COMPLETED = 100002

const val KEY_UPGRADE_PARAM = "key_upgrade_param"

/**
 * Heart rate dip levels rise from 0 (low) to 3 (athlete).
 */
const val HR_DIP_LEVEL_LOW = 0
const val HR_DIP_LEVEL_REDUCE = 1
const val HR_DIP_LEVEL_NORMAL = 2
const val HR_DIP_LEVEL_ATHLETE = 3

/**
 * The sign shows which goal button is disabled: -1 for the minimum, 1 for the maximum, and 0 when
 * both are enabled.
 */
const val GOAL_ADJUST_BUTTONS_ALL_ENABLED = 0
const val GOAL_ADJUST_BUTTONS_MIN_DISABLED = -1
const val GOAL_ADJUST_BUTTONS_MAX_DISABLED = 1

/**
 * Sleep stages are coded from 0 to 4, with nap as its own code.
 */
const val SLEEP_STATE_WAKE = 0
const val SLEEP_STATE_REM = 1
const val SLEEP_STATE_LIGHT = 2
const val SLEEP_STATE_DEEP = 3
const val SLEEP_STATE_NAP = 4

const val KEY_BUNDLE_CALENDAR = "key_bundle_calendar"
const val STATE_SAVE_SUCCESS = 1
