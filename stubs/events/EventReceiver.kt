// Stand-in for the outside receiver that TaskRunnable kinds 4 and 5 forward events to.
package events

import payloads.EventPayload

interface EventReceiver {
    fun onPayload(id: Int, payload: EventPayload)
    fun onUpdate(id: Int, update: EventUpdate)
}
