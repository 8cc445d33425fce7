/*
 * Shows or hides the call activity's screen from proximity readings: a positive reading shows the
 * first content child and clears fullscreen, while zero or a null event hides it and sets
 * fullscreen.
 */
package app.call.proximity

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity
import com.sabur.k69119.R
import logging.Logger2

class ProximityScreenListener(@JvmField val activity: CallFrameGUIActivity) : SensorEventListener {
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Logger2.logger.log("onAccuracyChanged called with $sensor")
    }

    override fun onSensorChanged(event: SensorEvent?) {
        Logger2.logger.log("onSensorChanged: ${event?.sensor?.name}")
        val window = activity.window
        val params = activity.window.attributes
        val view = window.decorView.findViewById<View>(R.id.content)
        // Requires the content view to be a ViewGroup with a child at index 0.
        val content = (view as ViewGroup).getChildAt(0)

        // Something close to the sensor (or no reading): hide the call screen and go fullscreen
        if (event != null && event.values[0] > 0) {
            // values[0] is the proximity reading; for example, 5.0 lands here, and masking with
            // the inverse clears only FLAG_FULLSCREEN, keeping other flags.
            params.flags = params.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            content.visibility = View.VISIBLE
        } else {
            params.flags = params.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            content.visibility = View.INVISIBLE
        }
        // Writing the edited attributes back is what makes the window apply the flag change.
        window.attributes = params
    }
}
