// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): a registration token made once per installation; no push server.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The token kept in <files dir>/firebase-messaging-token, made on first use. */
    public synchronized Task<String> getToken() {
        File file = new File(StandInContext.get().getFilesDir(), "firebase-messaging-token");
        try {
            if (file.isFile()) {
                BufferedReader in = new BufferedReader(new FileReader(file));
                try {
                    return Tasks.forResult(in.readLine());
                } finally {
                    in.close();
                }
            }
            // Unlike Firebase, which gets the token from its servers and may change it, this stub
            // makes a random UUID once and the task is already complete.
            String token = UUID.randomUUID().toString();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(token.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            return Tasks.forResult(token);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
