// Stand-in for FirebaseUI's Glide loader (com.firebase.ui.storage.images): lets Glide load a StorageReference, reading it from the Storage stand-in.
package com.firebase.ui.storage.images;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.Executor;

public class FirebaseImageLoader implements ModelLoader<StorageReference, InputStream> {

    @Override
    public LoadData<InputStream> buildLoadData(StorageReference reference, int width, int height, Options options) {
        // The cache key is the reference object itself, through ObjectKey, while FirebaseUI keys
        // its cache on the reference's path.
        return new LoadData<>(new ObjectKey(reference), new Fetcher(reference));
    }

    @Override
    public boolean handles(StorageReference reference) {
        return true;
    }

    public static class Factory implements ModelLoaderFactory<StorageReference, InputStream> {

        @Override
        public ModelLoader<StorageReference, InputStream> build(MultiModelLoaderFactory factory) {
            return new FirebaseImageLoader();
        }

        @Override
        public void teardown() {
        }
    }

    private static class Fetcher implements DataFetcher<InputStream> {

        /** Runs the listener on the thread that completes the task, so Glide's thread is not needed. */
        private static final Executor DIRECT = new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };

        private final StorageReference reference;

        Fetcher(StorageReference reference) {
            this.reference = reference;
        }

        @Override
        public void loadData(Priority priority, final DataCallback<? super InputStream> callback) {
            // Reads the whole object into memory with getBytes and no size cap, where FirebaseUI's
            // fetcher streams it with getStream.
            reference.getBytes(Long.MAX_VALUE).addOnCompleteListener(DIRECT, new OnCompleteListener<byte[]>() {
                @Override
                public void onComplete(Task<byte[]> task) {
                    if (task.isSuccessful()) {
                        callback.onDataReady(new ByteArrayInputStream(task.getResult()));
                    } else {
                        callback.onLoadFailed(task.getException());
                    }
                }
            });
        }

        @Override
        public void cleanup() {
        }

        /**
         * Does nothing, so a load Glide cancels still runs to its callback; FirebaseUI's fetcher
         * cancels its download task here.
         */
        @Override
        public void cancel() {
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }
}
