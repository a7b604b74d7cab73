/*
 * Routes call audio between a wired headset, a Bluetooth SCO headset and the loudspeaker in
 * response to headset-plug, Bluetooth link and phone-state broadcasts. onReceive records which
 * accessories are present in companion flags, applies a route at once, and on a phone-state
 * broadcast registers one shared call-state listener. That listener reuses updateAudioRoute to
 * rebuild the route from the flags when a call goes idle or off-hook, and forces the speaker while
 * ringing. Every route sets MODE_IN_COMMUNICATION.
 */
package co.valmera.app.ui.antmedia.ui.session.receiver

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.Toast

import co.valmera.app.ValmeraApplication
import co.valmera.app.R

class HeadSetConnectivityReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Kept in the companion so the state survives between onReceive calls, whichever receiver
         * instance handles them.
         */
        private var isHeadsetPlugged:Boolean = false
        private var isBluetoothConnected:Boolean = false
        /**
         * Assigned at the start of each onReceive; updateAudioRoute and the listener read it, so a
         * broadcast must have set it first.
         */
        lateinit var mAudioManager : AudioManager
        private val callStateListener by lazy { CallStateListener() }

        /**
         * Priority is wired headset, then Bluetooth, then speaker: with both isHeadsetPlugged and
         * isBluetoothConnected true, the first branch wins and SCO is stopped, so audio stays on
         * the wire.
         */
        public fun updateAudioRoute(){
            if(isHeadsetPlugged){
                mAudioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                mAudioManager.stopBluetoothSco()
                mAudioManager.isBluetoothScoOn = false
                mAudioManager.isSpeakerphoneOn = false
            }else if(isBluetoothConnected){
                mAudioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                mAudioManager.startBluetoothSco()
                mAudioManager.isSpeakerphoneOn = false
                mAudioManager.isBluetoothScoOn = true
            }else{
                mAudioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                mAudioManager.stopBluetoothSco()
                mAudioManager.isBluetoothScoOn = false
                mAudioManager.isSpeakerphoneOn = true
            }
        }
    }
    /**
     * Nested rather than inner, so it holds no receiver reference and reaches the companion's
     * state and updateAudioRoute directly.
     */
    class CallStateListener : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            when(state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                   updateAudioRoute()
                    Log.d("Broadcast","CALL_STATE_IDLE")
                }
                TelephonyManager.CALL_STATE_OFFHOOK->{
                    Log.d("Broadcast","CALL_STATE_OFFHOOK")
                    updateAudioRoute()

                }
                // Ringing ignores the accessory flags and forces the loudspeaker; a following IDLE
                // or OFFHOOK restores the route through updateAudioRoute.
                TelephonyManager.CALL_STATE_RINGING->{
                    Log.d("Broadcast","CALL_STATE_RINGING")
                    mAudioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    mAudioManager.stopBluetoothSco()
                    mAudioManager.isBluetoothScoOn = false
                    mAudioManager.isSpeakerphoneOn = true
                }
            }
        }
    }
    override fun onReceive(context: Context?, intent: Intent?) {
       mAudioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if(intent!!.action.equals(AudioManager.ACTION_HEADSET_PLUG)) {
            // The extra is 0 for unplugged and 1 for plugged; the -1 default and any other value
            // fall through with nothing changed.
            when (intent.getIntExtra("state", -1)) {
                // Routes to the loudspeaker directly rather than through updateAudioRoute;
                // isBluetoothConnected is not consulted here.
                0 -> {
                    isHeadsetPlugged = false
                    mAudioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    mAudioManager.stopBluetoothSco()
                    mAudioManager.isBluetoothScoOn = false
                    mAudioManager.isSpeakerphoneOn = true
                }
                1 -> {
                    isHeadsetPlugged = true
                    mAudioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    mAudioManager.stopBluetoothSco()
                    mAudioManager.isBluetoothScoOn = false
                    mAudioManager.isSpeakerphoneOn = false

                }
            }
        }else if(intent.action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
          // Set before the check below so a later updateAudioRoute call, such as when a call goes
          // idle, selects SCO whenever no wired headset is plugged.
          isBluetoothConnected = true
            Toast.makeText(context,context!!.getString(R.string.bluetooth_connected),Toast.LENGTH_LONG).show()
            // As in updateAudioRoute, this switches to SCO only when no wired headset is plugged.
            if(!isHeadsetPlugged){
                mAudioManager.isBluetoothScoOn = true
                mAudioManager.startBluetoothSco()
                mAudioManager.isSpeakerphoneOn = false
                mAudioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            }
        }else if(intent.action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
            isBluetoothConnected = false
            Toast.makeText(context,context!!.getString(R.string.bluetooth_disconnected),Toast.LENGTH_LONG).show() // 1=> LengthLong
            // A plugged wired headset keeps the route on the wire; otherwise it falls back to the
            // speaker, the same result updateAudioRoute gives now that isBluetoothConnected is
            // false.
            if(isHeadsetPlugged){
                mAudioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                mAudioManager.stopBluetoothSco()
                mAudioManager.isBluetoothScoOn = false
                mAudioManager.isSpeakerphoneOn = false
            }else{
                mAudioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                mAudioManager.stopBluetoothSco()
                mAudioManager.isBluetoothScoOn = false
                mAudioManager.isSpeakerphoneOn = true
            }
        }else if(intent.action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
            // Call-state handling starts only once the first phone-state broadcast reaches this
            // branch.
            val telephonyManager = ValmeraApplication.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // One listener for the process: listening again with it replaces its registration.
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        }
    }
}
