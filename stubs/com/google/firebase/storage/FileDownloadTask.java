// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage): a download into a local file (getFile).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}
