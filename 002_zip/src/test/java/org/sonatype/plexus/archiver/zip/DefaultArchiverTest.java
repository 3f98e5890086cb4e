/*
 * Round-trip and refusal tests for DefaultArchiver, run in a JUnit temporary folder that is
 * removed after each test. The first zips a tree holding a text file and a binary file in a
 * subfolder, unzips it, and compares bytes at the same relative paths. The second builds a zip by
 * hand with the entry "../up.txt" and expects unzip to throw. The third expects unzipping a
 * missing file to throw.
 */
package org.sonatype.plexus.archiver.zip;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultArchiverTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Archiver archiver = new DefaultArchiver();

    @Test
    public void zipThenUnzipKeepsPathsAndBytes()
        throws IOException
    {
        File source = tmp.newFolder( "source" );
        Files.write( new File( source, "a.txt" ).toPath(), "alpha".getBytes( "UTF-8" ) );
        new File( source, "sub" ).mkdir();
        // The -1 byte checks that values above 127 come through unchanged.
        Files.write( new File( source, "sub/b.bin" ).toPath(), new byte[] { 0, 1, 2, -1 } );
        File zip = new File( tmp.getRoot(), "out.zip" );
        File target = tmp.newFolder( "target" );

        archiver.zip( source, zip );
        archiver.unzip( zip, target );

        assertArrayEquals( "alpha".getBytes( "UTF-8" ), Files.readAllBytes( new File( target, "a.txt" ).toPath() ) );
        assertArrayEquals( new byte[] { 0, 1, 2, -1 }, Files.readAllBytes( new File( target, "sub/b.bin" ).toPath() ) );
    }

    @Test( expected = IOException.class )
    public void unzipRefusesEntryOutsideTarget()
        throws IOException
    {
        File zip = new File( tmp.getRoot(), "up.zip" );
        try ( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( zip ) ) )
        {
            // Written with ZipOutputStream directly, because DefaultArchiver.zip only makes names
            // inside the source tree.
            out.putNextEntry( new ZipEntry( "../up.txt" ) );
            out.closeEntry();
        }
        archiver.unzip( zip, tmp.newFolder( "target" ) );
    }

    @Test( expected = IOException.class )
    public void unzipOfMissingFileThrows()
        throws IOException
    {
        // Opening the missing file throws FileNotFoundException, which is an IOException.
        archiver.unzip( new File( tmp.getRoot(), "missing.zip" ), tmp.newFolder( "target" ) );
    }
}
