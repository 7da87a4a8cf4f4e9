// Stand-in for the outside event-update value handed to EventReceiver.onUpdate.
package events

class EventUpdate(val data: Map<String, Any?>)
