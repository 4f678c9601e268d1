/*
 * Declares only constants, with no state or behavior: ten integer method codes and three string
 * keys.
 */
package calroro.appcompat.app.floatingactivity.multiapp;

public class MethodCodeHelper {
    /**
     * The codes run 1 through 10 with no gaps or repeats, so a new code needs an unused value to
     * stay distinct.
     */
    public static final int METHOD_ON_DRAG_START = 1;
    public static final int METHOD_ON_DRAG_END = 2;
    public static final int METHOD_ON_FINISH_ALL = 3;
    public static final int METHOD_ON_FINISH = 4;
    public static final int METHOD_ON_HIDE_BEHIND_PAGE = 5;
    public static final int METHOD_GET_PAGE_COUNT = 6;
    public static final int METHOD_STASH_SNAPSHOT = 7;
    public static final int METHOD_PUSH_SNAPSHOT = 8;
    public static final int METHOD_CHECK_ABOVE_ACTIVITY_FINISHING = 9;
    public static final int METHOD_EXECUTE_PREVIOUS_ACTIVITY_SLIDE = 10;

    /**
     * These string keys are fixed literals, separate from the integer codes.
     */
    public static final String KEY_REQUEST_IDENTITY = "key_request_identity";
    public static final String METHOD_RESULT_CHECK_FINISHNING = "check_finishing";
    public static final String METHOD_EXECUTE_SLIDE = "execute_slide";
}
