/*
 * Stand-in for the working directory of an app's process on Android, "/", where the served Nordic
 * DFU library's ArchiveInputStream names each file of a firmware ZIP by its canonical path from the
 * working directory without the leading "/", that is by the file's own name ("application.bin").
 * Robolectric, the host here, runs the app in the build's directory, which would end up in front
 * of every name; the names are made from "/" as on Android, with the library's own check.
 */
package com.melmelio.standin.dfu;

import java.io.File;
import java.io.IOException;

import no.nordicsemi.android.dfu.internal.ArchiveInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ArchiveInputStream.class, isInAndroidSdk = false)
public class ShadowArchiveInputStream {

    @Implementation
    protected String validateFilename(String filename, String intendedDir) throws IOException {
        File directory = new File("/", intendedDir);
        String canonicalPath = new File(directory, filename).getCanonicalPath();
        if (canonicalPath.startsWith(directory.getCanonicalPath())) {
            return canonicalPath.substring(1);
        }
        throw new IllegalStateException("File is outside extraction target directory.");
    }
}
