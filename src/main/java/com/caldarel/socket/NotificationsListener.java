/*
 * Handles the list of conference maps the user bought, fetched after authentication. Each map that
 * passes the shared check with the current login gets its own notification request. In each
 * answer, the first broadcast-type entry with a positive counter has its id passed to the owning
 * SocketHandler's notifyBroadcasts.
 */
package com.caldarel.socket;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSNotification;
import com.caldarel.statics.access.CommonAuxiliary;

import java.util.List;

class NotificationsListener extends RestJsonCall.SimpleCommunicationListener {

    /**
     * Owning handler: its service supplies the login for every per-map request, and it receives
     * the broadcast notification id that is found.
     */
    final SocketHandler _handler;

    NotificationsListener(SocketHandler handler) {
        super();
        this._handler = handler;
    }

    @Override
    public void onSuccess(Object response) {
        super.onSuccess(response);
        // The response is cast straight to a map array, so this listener fits only calls that
        // answer with WSMap._Data[]. An empty array starts no requests.
        WSMap._Data[] maps = (WSMap._Data[]) response;
        for (WSMap._Data map : maps) {
            if (CommonAuxiliary.$(_handler.service.login,map)) {
                WSNotification.get(_handler.service.login.getUserId(), _handler.service.login.getToken(), map.id, new RestJsonCall.SimpleCommunicationListener() {
                    public void onSuccess(Object response) {
                        super.onSuccess(response);
                        List<WSNotification._Data> res = (List<WSNotification._Data>) response;
                        // A list that fails the shared check ends this answer with no callback.
                        if (!CommonAuxiliary.$(res))
                            return;
                        //Only the first pending broadcast notification is handled
                        for (WSNotification._Data notif : res) {
                            if (!CommonAuxiliary.$(notif) || !CommonAuxiliary.$(notif.type))
                                continue;

                            if (notif.type == WSNotification.NOTIFICATION_TYPE.broadcast)
                                if (notif.counter > 0) {
                                    _handler.notifyBroadcasts(notif.notifID);
                                    return;
                                }
                        }
                    }
                });
            }
        }
    }
}
