// Stand-in for the outside event payload handed to EventReceiver.onPayload.
package payloads

class EventPayload(val data: Map<String, Any?>)
