/*
 * Drives HeadSetConnectivityReceiver directly with headset-plug and Bluetooth ACL intents, then
 * checks the AudioManager state it leaves behind under Robolectric. Every broadcast goes through
 * one helper, which also drains the main looper, so anything the receiver posts has run before the
 * assertions.
 */
package co.valmera.app.live

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import co.valmera.app.R
import co.valmera.app.ui.antmedia.ui.session.receiver.HeadSetConnectivityReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The audio route follows headset and Bluetooth broadcasts, delivered to the receiver as the system delivers them. */
@RunWith(RobolectricTestRunner::class)
class HeadSetConnectivityReceiverTest {
    private val context = RuntimeEnvironment.getApplication() as Context
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Each call builds a new receiver. The fallback to the plugged headset in the second test
     * therefore cannot come from instance fields of an earlier receiver.
     */
    private fun broadcast(intent: Intent) {
        HeadSetConnectivityReceiver().onReceive(context, intent)
        // Runs whatever the receiver posted to the main looper, so the assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * ACTION_HEADSET_PLUG carries the plug state in its "state" extra: 1 means plugged and 0 means
     * unplugged.
     */
    private fun headset(state: Int) = Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state)

    @Test
    fun wiredHeadsetTakesTheRouteFromTheSpeakerAndGivesItBack() {
        broadcast(headset(1))
        assertFalse(audio.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)

        broadcast(headset(0))
        assertTrue(audio.isSpeakerphoneOn)
    }

    @Test
    fun bluetoothConnectsToScoAndOnDisconnectFallsBackToThePluggedHeadset() {
        broadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED))
        assertTrue(audio.isBluetoothScoOn)
        assertEquals(context.getString(R.string.bluetooth_connected), ShadowToast.getTextOfLatestToast())
        // Plugs in a wired headset while Bluetooth is connected, so the disconnect below has a
        // headset to fall back to and the speaker stays off.
        broadcast(headset(1))

        broadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED))
        assertFalse(audio.isBluetoothScoOn)
        assertFalse(audio.isSpeakerphoneOn)
        assertEquals(context.getString(R.string.bluetooth_disconnected), ShadowToast.getTextOfLatestToast())
        broadcast(headset(0))
    }
}
