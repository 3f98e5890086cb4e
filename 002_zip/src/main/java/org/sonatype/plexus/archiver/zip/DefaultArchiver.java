/*
 * Writes a file or a directory tree into a zip and extracts a zip into a directory. zip walks
 * directories recursively and names each entry by its path under source, with "/" separators. It
 * writes only file entries, so empty directories are not kept. unzip skips directory entries,
 * creates parent folders for each file, and rejects any entry whose canonical path leaves the
 * target. Both directions stream bytes through copy with an 8 KB buffer.
 */
package org.sonatype.plexus.archiver.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class DefaultArchiver
    implements Archiver
{
    public void zip( File source, File destination )
        throws IOException
    {
        // Checked first, so a missing source fails before the FileOutputStream below creates or
        // truncates the destination.
        if ( !source.exists() )
        {
            throw new IOException( "No such file: " + source );
        }
        try ( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( destination ) ) )
        {
            if ( source.isDirectory() )
            {
                // A directory's contents go in at the zip root without the directory's own name,
                // e.g. source/sub/b.bin becomes "sub/b.bin"; a single file is stored under its own
                // name.
                addDirectory( out, source, "" );
            }
            else
            {
                addFile( out, source, source.getName() );
            }
        }
    }

    private void addDirectory( ZipOutputStream out, File directory, String prefix )
        throws IOException
    {
        // Subdirectories recurse with their name and "/" added to the prefix; only plain files
        // become entries.
        for ( File file : directory.listFiles() )
        {
            if ( file.isDirectory() )
            {
                addDirectory( out, file, prefix + file.getName() + "/" );
            }
            else
            {
                addFile( out, file, prefix + file.getName() );
            }
        }
    }

    private void addFile( ZipOutputStream out, File file, String name )
        throws IOException
    {
        // One entry per file; its bytes are written between putNextEntry and closeEntry.
        out.putNextEntry( new ZipEntry( name ) );
        try ( InputStream in = new FileInputStream( file ) )
        {
            copy( in, out );
        }
        out.closeEntry();
    }

    public void unzip( File zipFile, File targetDirectory )
        throws IOException
    {
        // Canonical form resolves "..", so each entry's canonical path can be compared with it;
        // Path.startsWith matches whole name elements, so a sibling folder such as target2 does
        // not count as inside target.
        Path target = targetDirectory.getCanonicalFile().toPath();
        try ( ZipInputStream in = new ZipInputStream( new FileInputStream( zipFile ) ) )
        {
            for ( ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry() )
            {
                // Folders come from each file's parent below, so directory entries need no
                // handling.
                if ( entry.isDirectory() )
                {
                    continue;
                }
                File file = new File( targetDirectory, entry.getName() );
                // For example, "../up.txt" resolves to the target's parent folder, fails this
                // check and stops the whole extraction.
                if ( !file.getCanonicalFile().toPath().startsWith( target ) )
                {
                    throw new IOException( "Entry outside the target directory: " + entry.getName() );
                }
                // Creates any missing folders on the way; a folder that already exists is fine.
                file.getParentFile().mkdirs();
                try ( OutputStream out = new FileOutputStream( file ) )
                {
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // only this entry's bytes are copied.
                    copy( in, out );
                }
            }
        }
    }

    private static void copy( InputStream in, OutputStream out )
        throws IOException
    {
        byte[] buffer = new byte[8192];
        // read gives -1 at end of input, and n may be less than the buffer size, so only the first
        // n bytes are written each time.
        for ( int n = in.read( buffer ); n != -1; n = in.read( buffer ) )
        {
            out.write( buffer, 0, n );
        }
    }
}
