/*
 * Checks ArtifactoryStagingMojo. For a release version with a deploy goal, it points the project's
 * distribution URL at the staging repository, adding the target repository and uuid as matrix
 * parameters. It also records the staging settings as project properties, the same ones the
 * listener test sets up. mojo() prepares the shared project, makes the session mock return the
 * given goals, and injects the mojo's parameters by reflection. A snapshot version, skipStaging,
 * or goals without deploy must leave the URL and properties untouched; a blank uuid must fail the
 * build.
 */
package com.atlassian.maven.plugins.artifactory.staging;

import static org.codehaus.plexus.util.ReflectionUtils.setVariableValueInObject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Arrays;

import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.artifact.repository.MavenArtifactRepository;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Test;

public class ArtifactoryStagingMojoTest
{
    /**
     * The release repository URL before the mojo runs; cases that must change nothing compare
     * against it.
     */
    private static final String RELEASE_URL = "http://localhost/artifactory/release";

    private final MavenSession session = mock(MavenSession.class);

    /**
     * One project is shared by every call to mojo(); properties set by one run would stay for the
     * next, so the three cases in assertLeftAlone also check that none of them set the enabled
     * flag.
     */
    private final MavenProject project = new MavenProject();

    /**
     * Each call resets version, artifact, release repository and uuid on the shared project; the
     * goals are what session.getGoals returns.
     */
    private ArtifactoryStagingMojo mojo(String version, boolean skipStaging, String... goals) throws Exception
    {
        project.setVersion(version);
        project.setArtifact(new DefaultArtifact("com.example", "app", version, null, "jar", null, new DefaultArtifactHandler("jar")));
        project.setReleaseArtifactRepository(new MavenArtifactRepository("artifactory", RELEASE_URL, null, null, null));
        project.getProperties().setProperty(Constants.ARTIFACTORY_STAGING_UUID, "the-uuid");
        when(session.getGoals()).thenReturn(Arrays.asList(goals));

        ArtifactoryStagingMojo mojo = new ArtifactoryStagingMojo();
        setVariableValueInObject(mojo, "skipStaging", skipStaging);
        setVariableValueInObject(mojo, "stagingRepository", "staging");
        setVariableValueInObject(mojo, "artifactoryUrl", "http://localhost/artifactory");
        setVariableValueInObject(mojo, "targetRepository", "release");
        setVariableValueInObject(mojo, "serverId", "artifactory");
        setVariableValueInObject(mojo, "session", session);
        setVariableValueInObject(mojo, "project", project);
        return mojo;
    }

    @Test
    public void releaseDeployGoesToStagingRepositoryTaggedWithTargetAndUuid() throws Exception
    {
        mojo("1.0", false, "clean", "deploy").execute();

        assertEquals("http://localhost/artifactory/staging;artifactory.staging.targetRepository=release;artifactory.staging.uuid=the-uuid",
            project.getDistributionManagementArtifactRepository().getUrl());
        assertEquals("true", project.getProperties().getProperty(Constants.ARTIFACTORY_STAGING_ENABLED));
        assertEquals("release", project.getProperties().getProperty(Constants.ARTIFACTORY_TARGET_REPOSITORY));
        assertEquals("staging", project.getProperties().getProperty(Constants.ARTIFACTORY_STAGING_REPOSITORY));
        assertEquals("http://localhost/artifactory", project.getProperties().getProperty(Constants.ARTIFACTORY_STAGING_ARTIFACTORY_URL));
        assertEquals("artifactory", project.getProperties().getProperty(Constants.ARTIFACTORY_STAGING_SERVER_ID));
    }

    @Test
    public void snapshotSkipStagingAndBuildsWithoutDeployLeaveTheUrlAlone() throws Exception
    {
        // A snapshot version, skipStaging set to true, and a build whose only goal is install.
        assertLeftAlone(mojo("1.0-SNAPSHOT", false, "deploy"));
        assertLeftAlone(mojo("1.0", true, "deploy"));
        assertLeftAlone(mojo("1.0", false, "install"));
    }

    private void assertLeftAlone(ArtifactoryStagingMojo mojo) throws Exception
    {
        mojo.execute();

        // In the snapshot case this still reads the release repository, because MavenProject falls
        // back to it when no snapshot repository is set.
        assertEquals(RELEASE_URL, project.getDistributionManagementArtifactRepository().getUrl());
        assertNull(project.getProperties().getProperty(Constants.ARTIFACTORY_STAGING_ENABLED));
    }

    @Test(expected = MojoExecutionException.class)
    public void blankUuidFailsTheBuild() throws Exception
    {
        ArtifactoryStagingMojo mojo = mojo("1.0", false, "deploy");
        // Overwrites the uuid that mojo() set with whitespace only, which must count as blank.
        project.getProperties().setProperty(Constants.ARTIFACTORY_STAGING_UUID, " ");

        mojo.execute();
    }
}
