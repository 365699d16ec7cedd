/*
 * Command-line entry point that hands the first argument, as a file, to an Extractor and prints
 * its result.
 */
package com.welrovan.injectorextractor;

import java.io.File;

public final class ExtractorCli {

    public static void main(String[] args) {
        final Extractor extractor = new Extractor();
        final File apkFile = new File(args[0]);
        try {
            System.out.println(extractor.extract(apkFile));
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from extract prints an empty line instead of a result.
            System.out.println();
        }
    }
}
