package com.quavaren.push;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.push.model.Message;

import java.util.Map;

/**
 * Receives FCM's data messages and tokens and hands them to Jacapush.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A message without an id keeps EventWorker's "no id" value, so no event is reported.
        String id = data.get("id");
        // A non-numeric id makes parseInt throw, so that message is not passed on to Jacapush.
        Message message = new Message(id != null ? Integer.parseInt(id) : -1,
                data.get("body"), data.get("link_url"), data.get("media_url"));
        Jacapush.getInstance().onMessageReceived(this, message);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // FCM calls this for each new token, so registering here keeps the push API's copy of it
        // current.
        Jacapush.getInstance().registerDevice(token);
    }
}
