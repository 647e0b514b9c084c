/*
 * Stand-in for io.realm.RealmConfiguration (Realm Java 0.88), with the members the app calls. The
 * stand-in Realm keeps its objects in memory under the configuration's path (the app's files
 * directory and the realm's name, where the real one keeps its file). Its objects are those of the
 * app's classes, so a schema never needs migrating.
 */
package io.realm;

import android.content.Context;

import java.io.File;

public final class RealmConfiguration {

    private final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    String getPath() {
        return path;
    }

    public static class Builder {

        private final File directory;
        private String fileName = "default.realm";

        public Builder(Context context) {
            this.directory = context.getFilesDir();
        }

        public Builder name(String filename) {
            this.fileName = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, fileName).getAbsolutePath());
        }
    }
}
