/*
 * Returns a random UUID kept in a file in the app's files directory, writing it on the first call
 * and reading it back on every later one. It is synchronized so that two first callers can't each
 * write a different id; IOException reaches the caller.
 */
package com.quavaren.push;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * This install's device id: made once, then kept in a file across launches.
 */
final class InstanceId {

    private InstanceId() {
    }

    static synchronized String get(Context context) throws IOException {
        File file = new File(context.getFilesDir(), "com.quavaren.push.INSTANCE_ID");
        if (!file.exists()) {
            Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
