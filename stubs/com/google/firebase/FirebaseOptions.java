// Stands in for Firebase (com.google.firebase), Google's cloud service, unreachable here: see README.
package com.google.firebase;

/** The settings of a Firebase app, read from the app's google-services strings. */
public final class FirebaseOptions {
    private final String projectId;

    FirebaseOptions(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectId() {
        return projectId;
    }
}
