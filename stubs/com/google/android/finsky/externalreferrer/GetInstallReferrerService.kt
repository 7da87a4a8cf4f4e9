// Stand-in for the store's install-referrer service (a host): the binder it returns from onBind,
// answering every request with a Bundle whose install_referrer is the given text.
package com.google.android.finsky.externalreferrer

import android.os.Bundle

class GetInstallReferrerService(val referrer: String) : IGetInstallReferrerService.Stub() {
    override fun c(request: Bundle?): Bundle {
        val reply = Bundle()
        reply.putString("install_referrer", referrer)
        return reply
    }
}
