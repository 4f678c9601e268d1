/*
 * Abstracts playing a haptic effect on a View, chosen by an integer constant.
 */
package calroro.sdk.haptic.view;

import android.view.View;

interface HapticFeedbackProvider {
    boolean performHapticFeedback(View view, int feedbackConstant);
}
