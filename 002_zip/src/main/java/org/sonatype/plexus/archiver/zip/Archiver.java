/*
 * Declares two operations, packing a source into a zip archive and unpacking one into a directory,
 * both throwing IOException.
 */
package org.sonatype.plexus.archiver.zip;

import java.io.File;
import java.io.IOException;

public interface Archiver
{
    public void zip( File source, File destination )
        throws IOException;
    
    public void unzip( File zipFile, File targetDirectory )
        throws IOException;
}
