// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which needs Google's servers and Play
// services. It hands out this process's registration token, made here; the Task is the real
// play-services-tasks one.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /**
     * Fresh each process; real FCM tokens persist.
     */
    private final String token = "fcm-" + UUID.randomUUID();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
