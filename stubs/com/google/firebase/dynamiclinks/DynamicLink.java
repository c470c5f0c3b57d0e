// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks): a link and its builder; short links are made in the app.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DynamicLink {

    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    /** The long link: <domain prefix>?link=<deep link>&apn=...&ibi=...&st=... */
    public Uri getUri() {
        return uri;
    }

    public static class Builder {

        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;
        private SocialMetaTagParameters socialMetaTagParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            this.iosParameters = iosParameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) {
            this.socialMetaTagParameters = socialMetaTagParameters;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            Uri.Builder b = Uri.parse(domainUriPrefix).buildUpon()
                    .appendQueryParameter("link", link.toString());
            if (androidParameters != null) {
                b.appendQueryParameter("apn", androidParameters.packageName)
                        .appendQueryParameter("amv", String.valueOf(androidParameters.minimumVersion));
            }
            if (iosParameters != null) {
                b.appendQueryParameter("ibi", iosParameters.bundleId)
                        .appendQueryParameter("imv", iosParameters.minimumVersion);
            }
            if (socialMetaTagParameters != null) {
                b.appendQueryParameter("st", socialMetaTagParameters.title)
                        .appendQueryParameter("sd", socialMetaTagParameters.description)
                        .appendQueryParameter("si", String.valueOf(socialMetaTagParameters.imageUrl));
            }
            return new DynamicLink(b.build());
        }

        /**
         * <domain prefix>/<code>, the code derived from the long link, so the same long link
         * always gives the same short link. FirebaseDynamicLinks.getDynamicLink resolves it to
         * the deep link (setLink) within this process.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            String longLink = buildDynamicLink().getUri().toString();
            // The code is the first 12 hex digits of a name-based UUID of the long link, whereas
            // Firebase takes the short link's path from its service.
            String code = UUID.nameUUIDFromBytes(longLink.getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "").substring(0, 12);
            Uri shortLink = Uri.parse(domainUriPrefix).buildUpon().appendPath(code).build();
            FirebaseDynamicLinks.remember(shortLink, link);
            // The task is already complete and cannot fail, as no request is made; Firebase
            // shortens links with a server call that can fail.
            return Tasks.forResult(new ShortDynamicLink(shortLink));
        }
    }

    public static class AndroidParameters {

        final String packageName;
        final int minimumVersion;

        AndroidParameters(String packageName, int minimumVersion) {
            this.packageName = packageName;
            this.minimumVersion = minimumVersion;
        }

        public static class Builder {

            private final String packageName;
            private int minimumVersion;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName, minimumVersion);
            }
        }
    }

    public static class IosParameters {

        final String bundleId;
        final String minimumVersion;

        IosParameters(String bundleId, String minimumVersion) {
            this.bundleId = bundleId;
            this.minimumVersion = minimumVersion;
        }

        public static class Builder {

            private final String bundleId;
            private String minimumVersion;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public Builder setMinimumVersion(String minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public IosParameters build() {
                return new IosParameters(bundleId, minimumVersion);
            }
        }
    }

    public static class SocialMetaTagParameters {

        final String title;
        final String description;
        final Uri imageUrl;

        SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static class Builder {

            private String title;
            private String description;
            private Uri imageUrl;

            public Builder() {
            }

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description, imageUrl);
            }
        }
    }
}
