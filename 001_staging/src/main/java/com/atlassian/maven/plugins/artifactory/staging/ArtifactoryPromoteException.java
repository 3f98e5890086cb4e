/*
 * Unchecked exception that carries promotion failures out of the staging listener so they end the
 * build.
 */
package com.atlassian.maven.plugins.artifactory.staging;

public class ArtifactoryPromoteException extends RuntimeException
{
    public ArtifactoryPromoteException(String message)
    {
        super(message);
    }

    public ArtifactoryPromoteException(Throwable e)
    {
        super(e);
    }
}
