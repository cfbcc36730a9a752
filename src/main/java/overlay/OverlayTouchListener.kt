package overlay

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

/**
 * Moves the overlay window with the finger: the window follows the finger's raw movement since
 * ACTION_DOWN.
 */
class OverlayTouchListener(
        private val params: WindowManager.LayoutParams,
        private val windowManager: WindowManager) : View.OnTouchListener {

    private var downX = 0F
    private var downY = 0F
    private var startX = 0
    private var startY = 0

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                startX = params.x
                startY = params.y
                // True so that the moves that follow reach this listener.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                params.x = startX + (event.rawX - downX).toInt()
                params.y = startY + (event.rawY - downY).toInt()
                windowManager.updateViewLayout(view, params)
                return true
            }
        }
        return false
    }
}
