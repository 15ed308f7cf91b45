// Stand-in for io.realm.RealmConfiguration of Realm Java: the real library's native core cannot load
// on this JVM, so this in-memory replacement serves the app (see Realm.java). A configuration names
// one store by its file path; the same path always gives the same objects while the process lives.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    static final String DEFAULT_NAME = "default.realm";
    private final File directory;
    private final String name;

    private RealmConfiguration(File directory, String name) {
        this.directory = directory;
        this.name = name;
    }

    public String getPath() {
        return new File(directory, name).getAbsolutePath();
    }

    public static class Builder {
        private File directory;
        private String name = DEFAULT_NAME;

        /**
         * Like the real builder, this needs Realm.init to have run: the directory defaults to the
         * app's files directory.
         */
        public Builder() {
            directory = Realm.filesDirectory();
        }

        public Builder directory(File directory) {
            if (directory == null) {
                throw new IllegalArgumentException("Non-null 'directory' required.");
            }
            this.directory = directory;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            // The in-memory store has no schema versions to migrate.
            return this;
        }

        public Builder compactOnLaunch(CompactOnLaunchCallback callback) {
            // Nothing on disk to compact.
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(directory, name);
        }
    }
}
