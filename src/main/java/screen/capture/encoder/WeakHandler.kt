/*
 * Delivers messages on the given Looper to a listener held only weakly, so the handler never keeps
 * it alive; after collection, messages are silently dropped.
 */
package screen.capture.encoder

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference

class WeakHandler(looper: Looper, listener: MessageListener) : Handler(looper) {

    interface MessageListener {
        fun handleMessage(msg: Message)
    }

    private val listener = WeakReference<MessageListener>(listener)

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        listener.get()?.handleMessage(msg)
    }
}
