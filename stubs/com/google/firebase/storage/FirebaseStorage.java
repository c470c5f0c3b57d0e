// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage): buckets are folders under the app's files dir.
package com.google.firebase.storage;

public class FirebaseStorage {

    private final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    /** url is the bucket's address, e.g. "gs://my-bucket". */
    public static FirebaseStorage getInstance(String url) {
        String bucket = url.replace("gs://", "");
        if (bucket.endsWith("/")) {
            bucket = bucket.substring(0, bucket.length() - 1);
        }
        return new FirebaseStorage(bucket);
    }

    public StorageReference getReference() {
        return new StorageReference(bucket, "");
    }
}
